/*
 * Shows the contact list as a title-less popup in pick layout. Opening a contact launches
 * ContactInfoActivityPopup with the contact id, the current activity mode and a visible-panel
 * mask, then finishes this popup.
 */
package com.dalromex.easicall.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dalromex.easicall.R;
import com.jalvatra.contacts.Contact;

public class ContactsActivityPopup extends ContactsActivity {

	private ImageView mCloseButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features can only be requested before content is added, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        super.setContactsViewForPick();
        mCloseButton = (ImageView) findViewById(R.id.close_btn);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    	}
		});
	}

	@Override
    protected int getContentViewResId() {
	    return R.layout.contacts_popup;
    }

	@Override
	protected void contactDetails(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivityPopup.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		mActivityMode.setupStartIntent(intent);
		setupVisiblePanelsForCurrentActivityMode(intent);
		startActivityForResult(intent, 0);				
		finish();
	}

	@Override
	protected void contactDetailsForTransfer(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivityPopup.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		mActivityMode.setupStartIntent(intent);
		setupVisiblePanelsForCurrentActivityMode(intent);
		// Integer.MIN_VALUE stands for an absent request_code extra.
		int requestCode = getIntent().getIntExtra("request_code", Integer.MIN_VALUE);
        if (requestCode > Integer.MIN_VALUE) {
        	// With forwarding, the info popup's result goes to this activity's caller, which is
        	// needed because this activity finishes at once. Android rejects forwarding combined
        	// with startActivityForResult, so plain startActivity follows.
        	intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
		startActivity(intent);		
		finish();
	}
	
	private void setupVisiblePanelsForCurrentActivityMode(Intent intent) {
		// Transfer mode passes panel mask 16; every other mode passes 48.
		switch (mActivityMode) {
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			ContactInfoActivity.setVisiblePanelsInStartIntent(intent, 16);
			break;
		default:
			ContactInfoActivity.setVisiblePanelsInStartIntent(intent, 48);
			break;
		}
	} 
}
