/*
 * Represents one roster contact by its XmppUri, with an optional storage id, display name and last
 * presence status. Identity rests on the uri alone: equals and hashCode ignore the id, name and
 * status, so contacts with the same uri match in sets and lists. The class is Parcelable, and its
 * fields are written and read in one fixed order. updateLastPresenceStatus returns a changed clone
 * and leaves the given contact as it was.
 */
package com.dalromex.easicall.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Log;

/** This class represents single xmpp contact */
public class XmppContact implements Parcelable, Cloneable {
	/**
	 * Constructors without an explicit id use this value.
	 */
	public static final long INVALID_ID = -1;	
	
	public static final String PARCEL_KEY_ID = "id";
	public static final String PARCEL_KEY_JID = "jid";
	public static final String PARCEL_KEY_NAME = "name";
	public static final String PARCEL_KEY_LAST_PRESENCE_STATUS = "last_presence_status";
	
	private long mId;
	private XmppUri mUri;
	private String mName;
	private String mLastPresenceStatus;
	
	public XmppContact(XmppUri uri) {
		this(uri, null);
	}
	
	public XmppContact(XmppUri uri, String name) {
		this(INVALID_ID, uri, name);
	}
	
	public XmppContact(long contactId, XmppUri uri) {
		this(contactId, uri, null);
	}
	
	public XmppContact(long contactId, XmppUri uri, String name) {	
		// The last presence status defaults to an empty string here, not null.
		this(contactId, uri, name, "");
	}
	
	public XmppContact(long contactId, XmppUri uri, String name, String lastPresenceStatus) {
		// The uri is required, because equals and hashCode dereference it.
		if (uri == null) {
			throw new NullPointerException();
		}
		
		mId = contactId;
		mUri = uri;
		mName = name;
		mLastPresenceStatus = lastPresenceStatus;
	}
	
	/**
	 * Reads in the same order as writeToParcel writes (id, uri, name, status); a change on one
	 * side must be mirrored on the other. The uri comes from XmppUri's own Parcel constructor.
	 */
	public XmppContact(Parcel in) {
		mId = in.readLong();
		mUri = new XmppUri(in);
		mName = in.readString();
		mLastPresenceStatus = in.readString();
	}
	
	public long getId() {
		return mId;
	}
	
	public XmppUri getUri() {
		return mUri;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getLastPresenceStatus() {
		return mLastPresenceStatus;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;	
		
		if ((o != null) && (o instanceof XmppContact)) {
			if (o == this) {
				isEqual = true;
			}
			else {
				XmppContact contact = (XmppContact)o;
				// Only the uris are compared; two contacts with different ids or names but the
				// same uri are equal.
				isEqual = mUri.equals(contact.mUri);
			}
		}
		
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals, since both depend only on the uri.
		return mUri.hashCode();
	}
	
	@Override
	public String toString() {
		return String.format("jid: %s name: %s", mUri, mName);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mId);
		mUri.writeToParcel(out, flags);
		out.writeString(mName);
		out.writeString(mLastPresenceStatus);
	}
	
	public static final Parcelable.Creator<XmppContact> CREATOR = new Parcelable.Creator<XmppContact>() {

		@Override
		public XmppContact[] newArray(int size) {
			return new XmppContact[size];
		}

		@Override
		public XmppContact createFromParcel(Parcel in) {
			return new XmppContact(in);
		}	
	};
	
	/**
	 * Object.clone is shallow, so the copy shares the same XmppUri instance. If cloning throws,
	 * the error is logged and null is returned.
	 */
	public static XmppContact updateLastPresenceStatus(XmppContact contact, String lastPresenceStatus) {
		XmppContact newContact = null;
		try {
			newContact = (XmppContact) contact.clone();
			newContact.mLastPresenceStatus = lastPresenceStatus;
		} catch (CloneNotSupportedException e) {
			Log.e(e);
		}
		
		return newContact;
	}
}
