/*
 * Builds a contact's selectable numbers as two aligned arrays: URIs, and the labels shown for
 * them. Only phones accepted by a type bitmask are included. Static helpers count the accepted
 * phones, pick the first accepted one that is not a SIP URI, and report the type of the contact's
 * current phone. Phone types are plain ints; getPhoneTypeResorce maps each one to its label
 * string.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;

import com.dalromex.easicall.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.ArrayList;

/**
 * This class contains access to phone numbers.
 * The contact types are bit masked, one bit for one type.
 */
public class ContactNumbers {
	
	/**
	 * ALL is Integer.MAX_VALUE, so it includes the REGULAR bit.
	 */
	public static final int REGULAR = 0x1, XMPP = 0x2, ALL = Integer.MAX_VALUE;

    /**
     * -1 is listed, so phones of type -1 pass the filter and get the "other" label.
     */
    private static final int[] REGULAR_PHONE_TYPES = {1, 2, 3, 4, -1};
    private static final int[] XMPP_PHONE_TYPES = {5};

	private Uri[] mUriArray;
	private String[] mLabelArray;

	public Uri[] getUri() {
		return mUriArray;
	}
	
	public String[] getLabels() {
		return mLabelArray;
	}
	
	/**
	 * Only the REGULAR bit is tested. For example, typeBit 2 accepts nothing, while typeBit 3
	 * accepts types 1 to 4 and -1 but rejects type 5.
	 */
	private static boolean isPhoneTypeValid(int typeBit, int phoneType) {
		return (typeBit & REGULAR) != 0 && contains(REGULAR_PHONE_TYPES, phoneType); 
	}

	private static boolean contains(int[] intVals, int val) {
		for(int i : intVals) {
			if(i == val) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The getters return null until this runs. Each call replaces both arrays.
	 */
	public void init(Context context, Contact contact, int typeBit) {
		ArrayList<String> labelList = new ArrayList<String>(10);
		ArrayList<Uri> uriList = new ArrayList<Uri>(10);
		for (Contact.Phone phone : contact.getPhones()) {
			int phoneType = phone.getType();
			if(isPhoneTypeValid(typeBit, phoneType)) {
				String phoneLabel = context.getResources().getString(getPhoneTypeResorce(phone.getType()));
				Uri phoneUri = phone.getUri();
				uriList.add(phoneUri);
				// The exact label "SIP:" is replaced by a fixed text without the URI. Any other
				// label becomes label, space, then URI string, for example "<mobile label> 123".
				if (phoneLabel.equals("SIP:")) {
					labelList.add("Call for free");
				} else {
					labelList.add(phoneLabel + " " + phoneUri.getUriString());
				}
				
				Log.d("Dodany label: " + phoneLabel);
			}
		}
		// Both arrays have one entry per accepted phone in contact order, so index i of getUri
		// matches index i of getLabels.
		mUriArray = new Uri[uriList.size()];
		uriList.toArray(mUriArray);
		mLabelArray = new String[labelList.size()];
		labelList.toArray(mLabelArray);
	}

	/**
	 * Any type not handled below, including -1, maps to the "other" label.
	 */
	public static int getPhoneTypeResorce(int type) {
		switch (type) {
		case 1:
			return R.string.phone_type_sip_uri;
		case 2:
			return R.string.phone_type_home;
		case 3:
			return R.string.phone_type_mobile;
		case 4:
			return R.string.phone_type_work;
		case 5:
			return R.string.phone_type_xmpp;
		default:
			return R.string.phone_type_other;
		}
	}
	
	public static int getNumbersCount(Contact contact, int typeBit) {
		int count = 0;
		for (Contact.Phone phone : contact.getPhones()) {
			if(isPhoneTypeValid(typeBit, phone.getType())) {				
				++count;
			}
		}
		return count;
	}

	/**
	 * Returns the first accepted phone in list order that is not a SIP URI, or null when none
	 * qualifies.
	 */
	public static Uri getCurrentUri(Contact contact, int typeBit) {
		for (Contact.Phone phone : contact.getPhones()) {
			int phoneType = phone.getType();
			// the SIP URI type (1) is skipped
			if(isPhoneTypeValid(typeBit, phoneType) && 	phoneType != 1) {		
				return phone.getUri();
			}
		}
		return null;
	}


	/**
	 * -1 means either that the REGULAR bit is clear or that the contact has no current phone.
	 */
	public static int getCurrentNumberType(Contact contact, int typeBit) {
		if ((typeBit & REGULAR) != 0) {
			Contact.Phone contactPhone = contact.getCurrentPhone();
			if(contactPhone != null) {
				return contactPhone.getType();
			}
		}
		return -1; 
	}

	public static int getCurrentNumberTypeWithoutSip(Contact contact, int typeBit) {
		if ((typeBit & REGULAR) != 0) {
			Contact.Phone contactPhone = contact.getCurrentPhoneWithoutSip();
			if(contactPhone != null) {
				return contactPhone.getType();
			}
		}
		return -1; 
	}
}
