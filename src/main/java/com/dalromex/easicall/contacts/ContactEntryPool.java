/*
 * Recycles contact list entries by concrete class. releaseEntries queues each entry under its
 * runtime class. Each request overload polls the queue for its entry type and rebinds a reused
 * entry to the new contact, or builds a new entry when the queue is empty. All public methods
 * synchronize on the pool, so it can be shared across threads.
 */
package com.dalromex.easicall.contacts;

import com.dalromex.easicall.service.xmpp.XmppContact;
import com.jalvatra.contacts.Contact;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ContactEntryPool {
	
    /**
     * One FIFO queue of released entries per concrete class, created on first use.
     */
    private final HashMap<Class<? extends ContactEntry>, Queue<ContactEntry>> mFree;

    public ContactEntryPool() {
    	mFree = new HashMap<Class<? extends ContactEntry>,Queue<ContactEntry>>();
    }
    
    public synchronized ContactEntry request(Contact contact, IRegularContactEntryHandler contactEntryHandler) {
        RegularContactEntry contactEntry = (RegularContactEntry) getFromMap(mFree, RegularContactEntry.class);
        if(contactEntry != null) {
        	// A reused entry keeps the handler it was built with; the handler passed here is used
        	// only for a new entry.
        	contactEntry.setContact(contact);
        } else {        	
        	contactEntry = new RegularContactEntry(contact, contactEntryHandler);
        }
        return contactEntry;
    }
    
    public synchronized ContactEntry request(XmppContact xmppContact, IXmppContactEntryHandler contactEntryHandler) {
    	XmppContactEntry contactEntry = (XmppContactEntry) getFromMap(mFree, XmppContactEntry.class);
        if(contactEntry != null) {
        	contactEntry.setContact(xmppContact);
        } else {        	
        	contactEntry = new XmppContactEntry(xmppContact, contactEntryHandler);
        }
        return contactEntry;
    }
    
    public synchronized void releaseEntries(ContactEntry[] contactEntries) {    	
        // A null array is ignored, but a null element fails inside addToMap on getClass.
        if (contactEntries != null) {
    		for(ContactEntry contactEntry : contactEntries) {
    			// Releasing the same entry twice queues it twice, so two later requests can return
    			// the same object.
    			addToMap(mFree, contactEntry);
    		}
    	}        
    }
    
    private void addToMap(Map<Class<? extends ContactEntry>, Queue<ContactEntry>> map, ContactEntry contactEntry) {
    	// Keyed by the exact runtime class, so a subclass of RegularContactEntry is queued under
    	// its own key and never handed out by request.
    	Queue<ContactEntry> queue = requestQueue(map, contactEntry.getClass());
        queue.offer(contactEntry);
    }
    
    private ContactEntry getFromMap(Map<Class<? extends ContactEntry>, Queue<ContactEntry>> map, Class<? extends ContactEntry> contactEntryType) {
    	Queue<ContactEntry> queue = requestQueue(map, contactEntryType);
    	// Null on an empty queue, which tells request to construct a fresh entry.
    	return queue.poll();
    }
    
    /**
     * Even a lookup creates and stores an empty queue, so the map holds a key for every type ever
     * asked for.
     */
    private Queue<ContactEntry> requestQueue(Map<Class<? extends ContactEntry>, Queue<ContactEntry>> map, Class<? extends ContactEntry> type) {
    	Queue<ContactEntry> queue = map.get(type);
        if (queue == null) {
        	queue = new LinkedList<ContactEntry>();
            map.put(type, queue);
        }
        return queue;
    }
}
