/*
 * Shows contact details as a popup using the contact_info_popup layout. The close button finishes
 * it, and the back button reopens the contact list popup with type filter 0 and the current
 * activity mode, then finishes this one.
 */
package com.dalromex.easicall.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalromex.easicall.R;

public class ContactInfoActivityPopup extends ContactInfoActivity {

	private ImageView mCloseButton;
	private ImageView mBackButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // If the layout lacks close_btn, findViewById returns null and the listener call throws.
        mCloseButton = (ImageView) findViewById(R.id.close_btn);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    	}
		});
        mBackButton = (ImageView) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
                Intent intent = new Intent(getContext(), ContactsActivityPopup.class);
                ContactsActivity.setTypeFilter(intent, 0);
				mActivityMode.setupStartIntent(intent);
                startActivityForResult(intent, 0);
                // Finishing right after the launch makes the list replace this popup instead of
                // stacking under it.
                finish();
			}
		});
    }
    
    @Override
    protected int getContentViewResId() {
    	return R.layout.contact_info_popup;
    }
}
