/*
 * Adds package-only setters for id and display name, and a static route to the contact's phone
 * list, so code in this package can fill a Contact step by step.
 */
package com.dalromex.easicall.contacts;

import com.jalvatra.contacts.Contact;

public class AndroidContact extends Contact {
	
	AndroidContact(){
		super();
	}
	
	void setId(final long id) {
		mId = id;
	}
	
	void setDisplayName(String displayName){
		mDisplayName = displayName;
	}
	
    static void addPhone(final AndroidContact contact, final String number, final int type) {
    	contact.addPhone(number, type);
    }
}
