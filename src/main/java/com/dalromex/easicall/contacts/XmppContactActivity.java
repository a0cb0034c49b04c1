/*
 * Shows, adds or edits one XMPP contact, with the mode read from an int extra in the start intent
 * and defaulting to view. onCreate binds the views, reads the mode, shows any passed contact's
 * name, and then registers as the bottom bar's handler. onSetupBottomBar finds the two bar buttons
 * and lays out the edit fields for the mode. The left button finishes with RESULT_OK and, in add
 * or edit mode, a new contact built from the fields. The right button finishes without setting a
 * result.
 */
package com.dalromex.easicall.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppUri;
import com.dalromex.easicall.widget.BottomBar;
import com.dalromex.easicall.widget.Button;
import com.jalvatra.util.Log;

public class XmppContactActivity extends VippieActivity implements
	BottomBar.BottomBarEventHandler {
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_JID = "jid";

    public static final int REQUEST_CODE_ADD = 101;
    public static final int REQUEST_CODE_EDIT = 102;
    public static final int REQUEST_CODE_VIEW = 103;

    /**
     * Button ids handed to the bottom bar through getBottomBarButtonsId; the click switch handles
     * the same two ids.
     */
    private static final int [] mBottomBarButtons = { R.id.btn_left,
	    R.id.btn_right	};

    private BottomBar mBottomBar;
    private TextView mName;
    private TableLayout mEditView;
    private EditText mJidEditText;
    private EditText mNameEditText;
    private Button mLeftButton;
    private Button mRightButton;
    /**
     * Stays in view mode until handleStartIntent reads the intent.
     */
    private int mRequestCode = REQUEST_CODE_VIEW;

    /**
     * Callers use this to pick add, edit or view mode; an intent without the extra opens in view
     * mode.
     */
    public static void setupStartIntent(Intent intent, int requestCode) {
	intent.putExtra(KEY_REQUEST_CODE, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.xmpp_contact_info);
	mName = (TextView) findViewById(R.id.contact_info_name);
	mEditView = (TableLayout) findViewById(R.id.contact_info_edit);
	mJidEditText = (EditText) findViewById(R.id.jid_edt);
	mNameEditText = (EditText) findViewById(R.id.name_edt);
	mBottomBar = (BottomBar) findViewById(R.id.contact_info_bottom_bar);
	// Runs before the handler is registered, so mRequestCode is already set when any bar callback
	// reads it.
	handleStartIntent();
	mBottomBar.setEventHandler(this);
    }

    private void handleStartIntent() {
	mRequestCode = getIntent().getIntExtra(KEY_REQUEST_CODE,
		REQUEST_CODE_VIEW);

	XmppContact contact = getContactFromIntent();
	if (contact != null) {
	    mName.setText(contact.getName());
	}
	Log.v(String.format("Activity start in mode: %d", mRequestCode));
    }

    /**
     * Ids other than the two bar buttons are ignored.
     */
    public void bottomBarButtonPressed(Button button) {
	switch (button.getId()) {
	case R.id.btn_left:
	    handleLeftButtonPressed();
	    break;
	case R.id.btn_right:
	    handleRightButtonPressed();
	    break;
	}
    }

    private void handleLeftButtonPressed() {
	Intent intent = new Intent();
	putContactIntoIntent(intent);
	setResult(Activity.RESULT_OK, intent);
	finish();
    }

    private void putContactIntoIntent(Intent intent) {
	// View mode adds nothing, so its RESULT_OK intent carries no contact extra.
	switch (mRequestCode) {
	case REQUEST_CODE_EDIT:
	case REQUEST_CODE_ADD:
	    String jidStr = mJidEditText.getText().toString();
	    XmppUri uri = XmppUri.parse(jidStr);
	    String name = mNameEditText.getText().toString();
	    XmppContact contact = new XmppContact(uri, name);
	    intent.putExtra(KEY_CONTACT, contact);
	    break;
	}
    }

    private void handleRightButtonPressed() {
	finish();
    }

    public int[] getBottomBarButtonsId() {
	return mBottomBarButtons;
    }

    public int getBottomBarLayoutId() {
	return R.layout.bottom_bar_left_right;
    }

    /**
     * Looks the buttons up through the mBottomBar field rather than the argument, so onCreate must
     * already have assigned it. setEditMode relabels these buttons, so setupViews must come after
     * the lookups.
     */
    public void onSetupBottomBar(BottomBar bar) {
	mLeftButton = (Button) mBottomBar.findViewById(R.id.btn_left);
	mRightButton = (Button) mBottomBar.findViewById(R.id.btn_right);
	setupViews(mRequestCode);
    }

    private void setupViews(int mode) {
	Log.v(String.format("Setting views for: %d", mRequestCode));
	switch (mode) {
	case REQUEST_CODE_VIEW:
	    setEditMode(false);
	    break;
	case REQUEST_CODE_ADD:
	    setEditMode(true);
	    mJidEditText.setEnabled(true);
	    break;
	case REQUEST_CODE_EDIT:
	    setEditMode(true);
	    // Edit mode locks the address as passed and leaves only the name editable.
	    mJidEditText.setEnabled(false);
	    break;
	}
    }

    private XmppContact getContactFromIntent() {
	XmppContact contact = getIntent().getParcelableExtra(KEY_CONTACT);
	return contact;
    }

    private String getJidFromIntent() {
	return getIntent().getStringExtra(KEY_JID);
    }

    /**
     * Edit mode fills the fields from the passed contact, or else puts only the KEY_JID extra into
     * the address field, as when adding a known address. Both branches label the buttons OK and
     * Cancel.
     */
    private void setEditMode(boolean flag) {
	if (flag) {
	    XmppContact contact = getContactFromIntent();
	    if (contact != null) {
		mNameEditText.setText(contact.getName());
		mJidEditText.setText(contact.getUri().getUriString());
	    } else {
		String jid = getJidFromIntent();
		mJidEditText.setText(jid);
	    }
	    mEditView.setVisibility(View.VISIBLE);
	} else {
	    mEditView.setVisibility(View.GONE);
	}
	mLeftButton.setText(R.string.button_ok);
	mRightButton.setText(R.string.button_cancel);
    }
}
