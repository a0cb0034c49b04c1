/*
 * Builds RlmiContact entries from the address book in the same way as RlmiContactHelper, and keeps
 * a baseline cache so callers can learn which entries were removed or added since it was built.
 * updateContactsCache must run first; until then both update methods return an empty collection
 * and leave the caller's map untouched. Each update method fills the caller's map with its
 * changes, applies those changes to the cache and returns the cache's values view. Each fresh
 * repository fetch is stored in mLastFetchedContacts, and passing fetchFromLastCache true reuses
 * that map instead of fetching again.
 */
package com.dalromex.easicall.rlmi;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.sip.PhoneNumber;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper for creating RLMI contacts
 */
public class RlmiContactProvider {
	
	/**
	 * Map built by the latest repository fetch; reused when an update passes fetchFromLastCache
	 * true.
	 */
	private HashMap<String, RlmiContact> mLastFetchedContacts;
	
	// phone types taken into account
	private static final int[] SUPPORTED_PHONE_TYPES = new int[] {
		2,
		3,
		4,
		-1,
	};
	
	/**
	 * Baseline that the update methods compare against and then modify; null until
	 * updateContactsCache runs.
	 */
	private HashMap<String, RlmiContact> mContactsCache;
	
	public RlmiContactProvider() {
		super();
	}
	
	
    public static HashMap<String, RlmiContact> createNewContactMap() {
    	return new HashMap<String, RlmiContact>();
    }
    
    public static Collection<RlmiContact> createEmptyCollection() {
    	Collection<RlmiContact> emptyCollection = new ArrayList<RlmiContact>(1);
    	return emptyCollection;
    }

    /**
     * Fetches anew and makes that map the cache. Afterwards mContactsCache and
     * mLastFetchedContacts refer to the same map object until the next fresh fetch, so editing one
     * edits the other.
     */
    public Collection<RlmiContact> updateContactsCache() {
	    this.mContactsCache = fetchAllContacts(false);
	    
	    Collection<RlmiContact> rlmiContacts = this.mContactsCache.values();
		return rlmiContacts;
    }
	
	private HashMap<String, RlmiContact> fetchAllContacts(boolean fetchFromLastCache){
		
		HashMap<String, RlmiContact> rlmiContactsMap;
		if( fetchFromLastCache && this.mLastFetchedContacts != null) {
			rlmiContactsMap = this.mLastFetchedContacts;
		} else {
			/**
			 * Route contacts to RLMI contacts
			 */
			Contact[] contacts = VippieApplication.getContactsRepository().fetch();
			
			rlmiContactsMap = this.createNewContactMap();
			
			if (null != contacts) {
				for (Contact contact : contacts) {
					this.handleContact(rlmiContactsMap, contact);
				}
			}
			this.mLastFetchedContacts = rlmiContactsMap;
		}
		return rlmiContactsMap;
	}
	
	/**
	 * Puts into the caller's map every cached entry whose uri is absent from the current contacts.
	 * It then removes every key of the caller's map from the cache, including keys the map already
	 * held on entry. Example: cache {a, b} and current {b, c} add a to the map and leave the cache
	 * {b}.
	 */
	public Collection<RlmiContact> updateCacheForDeletedContacts(HashMap<String, RlmiContact> deletedContactsToAdd,
	        boolean fetchFromLastCache)
	{
		Collection<RlmiContact> rlmiContacts;
		
		if(this.mContactsCache == null) {
		    rlmiContacts = RlmiContactProvider.createEmptyCollection();
		} else {
		    HashMap<String, RlmiContact> currentContacts =  this.fetchAllContacts(fetchFromLastCache);
		    
		    Set<String> contactKeySet = this.mContactsCache.keySet();
	
		    Iterator<String> iterator = contactKeySet.iterator();
		    while(iterator.hasNext()) {
		            String key = iterator.next();
		            if(!currentContacts.containsKey(key)) // item does not exist
		            {
		                    deletedContactsToAdd.put(key, this.mContactsCache.get(key));
		            }
		    }
	
		    Set<String> keysToDelete = deletedContactsToAdd.keySet();
		    iterator = keysToDelete.iterator();
		    while(iterator.hasNext()) {
		            String key = iterator.next();
		            this.mContactsCache.remove(key);
		    }
	
		    rlmiContacts = this.mContactsCache.values();
		}
		return rlmiContacts;
	}
	
	/**
	 * Mirror of the deletion pass: puts into the caller's map each current entry whose uri the
	 * cache lacks, then copies every entry of the caller's map into the cache. Continuing the
	 * example, current {b, c} against cache {b} adds c, and the cache becomes {b, c}. Passing
	 * fetchFromLastCache true here reuses the map fetched by the deletion call.
	 */
	public Collection<RlmiContact> updateCacheWithAddedContacts(HashMap<String, RlmiContact> addedContactsToAdd,
	        boolean fetchFromLastCache)
	{	    
		Collection<RlmiContact> rlmiContacts;
		
		if(this.mContactsCache == null) {
		    rlmiContacts = createEmptyCollection();
		} else {
			
			HashMap<String, RlmiContact> currentContacts =  this.fetchAllContacts(fetchFromLastCache); 
			
			Set<String> contactKeySet = currentContacts.keySet();
			
			Iterator<String> iterator = contactKeySet.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if(!this.mContactsCache.containsKey(key)){ //item is new 
					RlmiContact contact = currentContacts.get(key);
					addedContactsToAdd.put(key, contact);
				}
			}

			Set<String> keysToAdd = addedContactsToAdd.keySet();
			iterator = keysToAdd.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				RlmiContact contact = addedContactsToAdd.get(key);
				this.mContactsCache.put(key, contact);
			}			

			rlmiContacts = this.mContactsCache.values();
		}
		return rlmiContacts;
	}
	
	private void handleContact(HashMap<String, RlmiContact> contacts, Contact contact) {
		if (null != contact) {
			String displayName = contact.getDisplayName();
			List<Contact.Phone> phones = contact.getPhones();
			this.handlePhones(contacts, displayName, phones);
		}
	}
	
	/**
	 * Null phones, unlisted types and phones without a uri add nothing; every other phone is
	 * merged by uri into the given map.
	 */
	private void handlePhones(HashMap<String, RlmiContact> contacts, String displayName, List<Contact.Phone> phones) {
    	if(phones != null) {
    		for (Contact.Phone phone : phones) {
				if(this.isValid(phone)) {
					String contactUri = this.getNormalizedPhoneUri(phone);
					if(!StringUtils.isNullOrEmptyWhenTrimmed(contactUri)) {
						RlmiContact rlmiContact = this.requestContact(contacts, contactUri);
						rlmiContact.addDisplayName(displayName);
					}
				}
			}	
    	}
    }
    
    /**
     * Returns sip:<normalized user>@<configured SIP server>, or null when the phone has no uri.
     */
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
    
    private RlmiContact requestContact(HashMap<String, RlmiContact> contactsMap, String contactUri) {
    	RlmiContact c = contactsMap.get(contactUri);
    	if(c == null) {
    		c = new RlmiContact(contactUri);
    		contactsMap.put(contactUri, c);
    	}
    	return c;
    }	
}
