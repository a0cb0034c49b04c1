/*
 * Couples a recipient EditText with a pick-contact button. A click opens ContactsActivity in
 * phone-number pick mode, passing the number-type filter. The host activity must forward its
 * onActivityResult here. On RESULT_OK for this panel's request code, the picked URI string is
 * written into the field.
 */
package com.dalromex.easicall.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalromex.easicall.R;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

public class ContactInputPanel implements View.OnClickListener {
    /**
     * Lets onActivityResult tell this panel's results from other requests made by the same
     * activity.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 10001;

    private ImageButton mPickContactButton;
    private EditText mContactEditText;

	private Activity mActivity;

	private View mPanelView;

	/**
	 * Bitmask of ContactNumbers.REGULAR and XMPP bits; ALL sets every positive bit.
	 */
	private int mContactNumberTypesFilter = ContactNumbers.ALL;
    
    public ContactInputPanel(Activity activity, int panelId) {
        mActivity = activity;
        mPanelView = mActivity.findViewById(panelId);
        if(mPanelView == null) {
        	throw new IllegalArgumentException("Panel view with specified id not defined!");
        }
        // Both widgets are looked up on the whole activity, not inside mPanelView, so only the
        // panel id varies between instances.
        mContactEditText = (EditText) activity.findViewById(R.id.edt_recipient_number);
        mPickContactButton = (ImageButton) activity.findViewById(R.id.btn_pick_contact);
        mPickContactButton.setOnClickListener(this);
    }
    
    public ContactInputPanel(Activity activity) {
        this(activity, R.id.contact_input_panel);
    }
    
	public void setAddressInputHint(int resourceId) {
		mContactEditText.setHint(resourceId);
	}
    
    /**
     * True only for this panel's request code with RESULT_OK. A cancelled pick returns false, as
     * do other codes.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled  = false;

        switch (requestCode) {
        case REQUEST_CODE_PICK_CONTACT:
        	if(resultCode == Activity.RESULT_OK) {
        		handleContactPicked(data);
        		handled = true;
        	}
        break;
        }
        return handled;
	}

	public EditText getContactEditText() {
		return mContactEditText;
	}
	
	public void setVisible(boolean visible) {
		mPanelView.setVisibility(visible? View.VISIBLE : View.GONE);
	}

    private void handleContactPicked(Intent data) {
        // The extra is read as com.jalvatra.util.Uri, not android.net.Uri. A missing extra only
        // logs a warning.
        Uri uri = (Uri) data.getParcelableExtra("uri");
        if (uri != null) {
            mContactEditText.setText(uri.getUriString());
        } else {
        	Log.w("No uri in activity result!");
        }
	}

	@Override
	public void onClick(View view) {
        if (view == mPickContactButton) {
        	startPickContactActivity();
        }
    }

    private void startPickContactActivity() {
        Intent intent = new Intent(mActivity, ContactsActivity.class);
        ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, intent);
        // A filter of 0 leaves the extra out entirely, so the picker gets no filter.
        if(mContactNumberTypesFilter != 0) {        	
        	intent.putExtra("contact_number_types_filter", mContactNumberTypesFilter);
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);    
    }

	public void setContactNumberTypesFilter(int typeBitFilter) {
		mContactNumberTypesFilter = typeBitFilter;
	}
}
