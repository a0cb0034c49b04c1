/*
 * Turns address-book contacts into RlmiContact entries, keyed by a sip uri built from each
 * supported phone number and the configured SIP server. Each call to getContacts fetches every
 * contact from the repository and merges them into one map kept for the helper's lifetime.
 * Contacts that share a number therefore become one entry carrying both display names.
 */
package com.dalromex.easicall.rlmi;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.sip.PhoneNumber;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Uri;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Helper for creating RLMI contacts
 */
public class RlmiContactHelper {
	
	// phone types taken into account
	private static final int[] SUPPORTED_PHONE_TYPES = new int[] {
		2,
		3,
		4,
		-1,
	};
	
	/**
	 * Keyed by the built uri. Entries are added but never removed, so a number deleted from the
	 * address book stays in later results.
	 */
	private final HashMap<String, RlmiContact> mRlmiContacts = new HashMap<String, RlmiContact>();
	
	
	public RlmiContactHelper() {
		super();
	}

	
	/**
	 * Returns the map's live values view, which changes on later calls.
	 */
	public Collection<RlmiContact> getContacts() {
		/**
		 * Route contacts to RLMI contacts
		 */
		Contact[] contacts = VippieApplication.getContactsRepository().fetch();
		if (null != contacts) {
			for (Contact contact : contacts) {
				this.handleContact(contact);
			}
		}	
		return this.mRlmiContacts.values();
	}
	
	private void handleContact(Contact contact) {
		if (null != contact) {
			String displayName = contact.getDisplayName();
			List<Contact.Phone> phones = contact.getPhones();
			this.handlePhones(displayName, phones);
		}
	}
	
	/**
	 * Phones that are null, of an unlisted type, or that yield no uri are skipped.
	 */
	private void handlePhones(String displayName, List<Contact.Phone> phones) {
    	if(phones != null) {
    		for (Contact.Phone phone : phones) {
				if(this.isValid(phone)) {
					String contactUri = this.getNormalizedPhoneUri(phone);
					if(!StringUtils.isNullOrEmptyWhenTrimmed(contactUri)) {
						RlmiContact rlmiContact = this.requestContact(contactUri);
						rlmiContact.addDisplayName(displayName);
					}
				}
			}	
    	}
	}
	
    private String getNormalizedPhoneUri(Contact.Phone phone) {
    	String phoneUri = null;
    	Uri contactPhoneUri = phone.getUri();
        if(contactPhoneUri != null) {
            String phoneNumber = PhoneNumber.normalize(contactPhoneUri.getUser());
            
            Settings settings = VippieApplication.getSettings();
            String defaultSipServer = settings.getSipServer();
            
            phoneUri = String.format("sip:%s@%s", phoneNumber, defaultSipServer);
        }
        return phoneUri;
    }  
    
    private boolean isValid(Contact.Phone phone){
        return !(phone == null 	|| !this.isSupportedPhoneType(phone.getType()));
    }	
    private boolean isSupportedPhoneType(int candidate) {
    	boolean isSupported = false;
        for (int phoneType : SUPPORTED_PHONE_TYPES) {
            if (phoneType == candidate) {
            	isSupported = true;
            	break;
            }
        }
        return isSupported;
    }
    
    /**
     * Get-or-create, so a second phone with the same uri adds its display name to the existing
     * entry.
     */
    private RlmiContact requestContact(String contactUri) {
    	RlmiContact c = this.mRlmiContacts.get(contactUri);
    	if(c == null) {
    		c = new RlmiContact(contactUri);
    		this.mRlmiContacts.put(contactUri, c);
    	}
    	return c;
    }	
}
