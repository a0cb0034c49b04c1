package com.dalromex.easicall.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.jalvatra.util.Log;

/**
 * Class holds all logic for adding or updating contact in phone book
 */
public class PhoneBookAddHandler {
    
	/**
	 * Holds the number between starting the picker and handling its result; a second pick before
	 * the result overwrites it.
	 */
	private String mPhone;

	/**
	 * Add or update contact in phone book
	 * 
	 * @param activity
	 * @param phone
	 * @param activityResultCode
	 */
	public void addToPhonebook(final Activity activity, final String phone, final int activityResultCode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_add_to_phonebook);
		final String [] items = {
		    activity.getResources().getString(R.string.menu_create_new_contact),
				activity.getResources().getString(R.string.menu_choose_existing_contact)
		};
		builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
				    // Item positions follow the order of the items array above.
				    switch(item) {
				    case 0: // Create new contact
				        try {
		                // Failures are only logged; the user gets no message.
		                createNewContactInPhoneBook(activity, phone);
				        } catch (Exception e) {
				            Log.w("PhoneBookAddHandler unable to create contact: " + e);
		                }
				        break;
				    case 1: // Choose existing contact
				        try {
				            chooseExistingContactFromPhoneBook(activity, phone, activityResultCode);
		            } catch (Exception e) {
		                Log.w("PhoneBookAddHandler unable to update contact: " + e);
				        }
				        break;
				    }
			    }
	    });
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Create new contact consist of single (phone) number
	 * @param context
	 * @param phone
	 */
	private void createNewContactInPhoneBook(final Context context, final String phone) {
	    Intent intent = VippieApplication.getContactsRepository().requestAddNew();
	    intent.putExtra(VippieApplication.getContactsRepository().getIntentInsertIdentifier("intent_insert_phone"), phone);
	    context.startActivity(intent);							
	}
	
	/**
	 * Choose existing contact from phone book
	 * @param activity
	 * @param phone
	 * @param activityResultCode
	 */
	private void chooseExistingContactFromPhoneBook(final Activity activity, final String phone, final int activityResultCode) {
	    // Must be stored before the picker starts, because handleContactPicked reads it when the
	    // result arrives.
	    mPhone = phone;
	    Intent intent = VippieApplication.getContactsRepository().requestPick();
	    activity.startActivityForResult(intent, activityResultCode);
	}

	/**
	 * Handle pick contact callback
	 * @param activity
	 * @param resultCode
	 * @param data
	 */
	public void handleContactPicked(final Activity activity,  int resultCode, Intent data) {
        // A cancelled pick does nothing and keeps the stored number.
        if (resultCode == Activity.RESULT_OK){
            try {
                Uri result = data.getData();
                // Opens the picked contact for editing with the stored number filled in as a new
                // phone.
                Intent intent = new Intent(Intent.ACTION_EDIT, result);
                intent.putExtra(VippieApplication.getContactsRepository().getIntentInsertIdentifier("intent_insert_phone"), mPhone);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("PhoneBookAddHandler handle picked contact error: " + e);
            }                   
        }
	}
}
