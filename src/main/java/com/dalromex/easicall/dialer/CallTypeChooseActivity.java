/*
 * Lets the user choose between a VoIP call and a call-through call to the number passed in
 * EXTRA_NUMBER, shown as a two-entry list under a title. onCreate strips the "sip:" prefix, sets
 * the title and builds the list, and a tap on an entry starts that kind of call. The activity
 * finishes whenever it is stopped, so the chooser lasts only while it is in the foreground.
 */
package com.dalromex.easicall.dialer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieListActivity;
import com.dalromex.easicall.settings.SettingsManagerImpl;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class CallTypeChooseActivity extends VippieListActivity {
	public static final String 	EXTRA_NUMBER = "EXTRA_NUMBER";
	
	private static final String FORMAT = "%s,%s";
    private String mNumber;
    private TextView mTitle;   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Without EXTRA_NUMBER there is nothing to dial, so the activity closes before any layout
        // is inflated.
        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        if (mNumber == null) {
    		finish();
        }
        else {
        //remove the sip: prefix from the uri
        	mNumber = mNumber.replace("sip:", "");
        	
        	setContentView(R.layout.native_callmode_dialog);
        	mTitle = (TextView) findViewById(R.id.dialog_title);

        	// Set dialog title 
        	Contact contact = VippieApplication.getContactsRepository().fetch(mNumber, false);
        	// "181" and "123" get fixed titles, and any other number shows the display name built
        	// from the contact fetched above and the number.
        	if(mNumber.equals("181"))
        		mTitle.setText("CSR");
        	else if(mNumber.equals("123"))
        		mTitle.setText("Top up");
        	else
        		mTitle.setText(VippieApplication.getDisplayName(contact, mNumber));
        	setListAdapter(createAdapter());
        }
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// Finishing on stop means the chooser is not shown again when the user comes back to the
    	// app.
    	finish();
    }
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions follow the order of the strings in createAdapter: 0 is the VoIP entry and 1
		// the call-through entry, and any other position does nothing.
		switch (position) {
		case 0:
			vippieCallVoip();
			break;
		case 1:
			vippieCallThru();
			break;
		}
	}

    private void vippieCallVoip() 
    {
		SipUri uri = SipUri.parse(mNumber);
		// The VoIP flag is set before handleNumber is called, and the parsed uri is recycled right
		// after, so it must not be kept past this method.
		VippieApplication.setCallVoip(true);
		VippieApplication.handleNumber(this, uri, 1);
		uri.recycle();
    }
    
    private void vippieCallThru() 
    {
    	//remove the sip: prefix from the uri
    	mNumber = mNumber.replace("sip:", "");
    	
    	//Use the callthrunumber to make the call thru
		String callthrunumber = SettingsManagerImpl.getInstance().getCallthruNumber();
		Log.d("Callthrunumber: "+callthrunumber);
		
		//If no callthrunumber in settings, show an error instead
		if(callthrunumber != null && !callthrunumber.equals("")) {
			VippieApplication.setCallThruNumber(callthrunumber);
			// For example, call-through number "5550100" and mNumber "4412345" give
			// "5550100,4412345".
			String param = String.format(FORMAT, callthrunumber, mNumber);
			VippieApplication.nativeCall(param);
		}
		else {
			//show error message
			Context sContext = this.getApplicationContext();
			Toast.makeText(sContext, sContext.getString(R.string.error_configure_call_thru), Toast.LENGTH_LONG).show();
		}
    }
    
    private ListAdapter createAdapter() {
		// The order of this array fixes the positions that onListItemClick switches on.
		String[] values = new String[] { getString(R.string.call_voip),
				getString(R.string.call_thru) };

		ListAdapter adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, values);

		return adapter;
	}
}
