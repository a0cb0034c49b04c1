/*
 * An ArrayVector of XmppContact; the constructors pass their arguments straight to ArrayVector.
 */
package com.dalromex.easicall.service.xmpp;

import com.dalromex.easicall.util.ArrayVector;

import java.util.Collection;

public class XmppContactsArrayVector extends ArrayVector<XmppContact> {
	public XmppContactsArrayVector() {
		super();
	}
	
	public XmppContactsArrayVector(int initialCapacity) {
		super(initialCapacity);
	}
	
	public XmppContactsArrayVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}
	
	public XmppContactsArrayVector(Collection<? extends XmppContact> collection) {
		super(collection);
	}

	/**
	 * Supplies a typed XmppContact array, which a generic class cannot create for itself because
	 * of type erasure.
	 */
	@Override
	public XmppContact[] createArray(int size) {
		return new XmppContact[size];
	}
}
