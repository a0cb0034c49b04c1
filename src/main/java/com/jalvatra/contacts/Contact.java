package com.jalvatra.contacts;

import com.dalromex.easicall.service.xmpp.XmppUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing basic contact information: display name, database id and
 * a list of phones.
 * 
 */

public class Contact {

	/**
	 * Phone class represents phone number and type. In this class phone number
	 * can be represented using sip uri or xmpp uri.
	 * 
	 * 
	 */
	public static class Phone {

		/**
		 * Phone type for SIP uri contact
		 */
		public static final int		TYPE_SIP_URI		= 1;

		/**
		 * Default phone type
		 */
		public static final int		TYPE_OTHER			= -1;


		/**
		 * Phone type for home phone number
		 */
		public static final int		TYPE_HOME				= 2;

		/**
		 * Phone type for mobile phone number
		 */
		public static final int		TYPE_MOBILE			= 3;

		/**
		 * Phone type for office phone number
		 */
		public static final int		TYPE_WORK				= 4;

		/**
		 * Phone type for contact xmpp uri
		 */
		public static final int		TYPE_XMPP				= 5;

		/**
		 * setSipUri reassigns this in place, so a Phone's hashCode can change while it sits in a
		 * hashed collection.
		 */
		Uri				mUri;

		int									mType;

		Phone(String value, int type) {
			this(createUriByType(value, type), type);
		}

		public Phone(Uri uri, int type) {
			this.mUri = uri;
			this.mType = type;
		}

		public int getType() {
			return mType;
		}

		public Uri getUri() {
			return mUri;
		}

		private final static Uri createUriByType(String value, int type) {
			Uri uri;

			switch (type) {
				case TYPE_SIP_URI:
					// Concatenating with "" means a null value reaches the parser as the text
					// "null".
					uri = SipUri.parse("" + value);
					break;
				case TYPE_XMPP:
					uri = XmppUri.parse(value);
					break;
				default:
					// Every type except XMPP, including HOME, MOBILE, WORK and OTHER, is parsed as
					// a SIP URI.
					uri = SipUri.parse("" + value);
					break;
			}

			return uri;

		}

		/**
		 * If phone has same uri and type then is same
		 * 
		 * @param o
		 */
		@Override
		public boolean equals(Object o) {
			boolean result;
			if (!(o instanceof Phone))
				result = false;
			else if (o == Phone.this)
				result = true;
			else {
				Phone p = (Phone) o;
				result = (p.mType == mType) && p.mUri.equals(mUri);
			}
			return result;
		}

		@Override
		public int hashCode() {
			// Hashes on the uri only. Phones that are equal always share a uri, so this stays
			// consistent with equals.
			return mUri.hashCode();
		}

	}

	/**
	 * Keeps id of contact that has no valid identifier.
	 */
	public static final int		ID_INVALID				= -1;

	/**
	 * Contains currently selected phone number from 'phone' list.
	 */
	private int								mCurrentPhone			= 0;


	/**
	 * Phones of this contact.
	 */
	private List<Phone>			mPhones						= new ArrayList<Phone>(6);

	/**
	 * Contact's display name.
	 */
	protected String				mDisplayName;

	/**
	 * Contact's database id.
	 */
	protected long					mId;


	private Object			mTag;

	protected Contact() {
		this.mId = ID_INVALID;
	}

	/**
	 * Creates new Contact instance. Contains one phone uri.
	 * 
	 * @param phone
	 *            Phone number.
	 * @param displayName
	 *            Contact's display name.
	 */
	public Contact(String phone, String displayName) {
		// -1 is TYPE_OTHER, so the number is parsed as a SIP URI.
		Phone pin = new Phone(phone, -1);
		mPhones.add(pin);
		this.mDisplayName = displayName;
		mId = ID_INVALID;
	}

	/**
	 * Get contact's display name.
	 * 
	 * @return Display name.
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Get count or phone numbers for this contact.
	 * 
	 * @return Count of phone numbers.
	 */
	public int getPhonesCount() {
		return mPhones.size();
	}

	/**
	 * Get count of phones with given type.
	 * 
	 * @param type
	 *            Type of phone number.
	 */
	public int getPhonesCount(int type) {
		int count = 0;
		for (Phone p : mPhones) {
			if (p.getType() == type) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Get list of phones.
	 * 
	 * @return List to be iterated on.
	 */
	public List<Phone> getPhones() {
		// Returns the live list, so a caller's changes alter this contact directly.
		return mPhones;
	}

	/**
	 * Get contact's id.
	 * 
	 * @return Contact's id from database.
	 */
	public long getId() {
		return mId;
	}

	/**
	 * Extra data related to this contact.
	 * 
	 * @param data
	 */
	public void setTag(Object data) {
		this.mTag = data;
	}

	/**
	 * Get extra data related to this contact.
	 * 
	 */
	public Object getTag() {
		return mTag;
	}

	/**
	 * Set contact's current phone number. This number could be presented in UI.
	 * 
	 * @param index
	 *            Overall phone position in phone book.
	 */
	public void setCurrentPhone(int index) {
		// The index is not checked; an out-of-range value makes getCurrentPhone return null.
		this.mCurrentPhone = index;
	}

	/**
	 * Set contact's current phone number. This number could be presented in UI.
	 * 
	 * @param address
	 *            Uri of the phone to select.
	 */
	public void setCurrentPhone(Uri address) {
		// If no phone matches, the current selection is left unchanged.
		int i = -1;
		for (Phone p : mPhones) {
			i++;
			if (p.getUri().equals(address)) {
				this.mCurrentPhone = i;
				break;
			}
		}
	}

	/**
	 * Get contact's current phone number.
	 * 
	 * @return Current phone, which can be presented in UI.
	 */
	public Phone getCurrentPhone() {
		// Returns null for an empty list or an out-of-range index.
		return mCurrentPhone >= 0 && mCurrentPhone < mPhones.size() ? mPhones.get(mCurrentPhone)
				: null;
	}

	/**
	 * Scans forward from the current index, skipping SIP entries; entries before it are never
	 * examined. Example: phones [SIP, MOBILE] with current 0 returns MOBILE. Returns null if only
	 * SIP entries remain.
	 */
	public Phone getCurrentPhoneWithoutSip() {
		int i = mCurrentPhone;

		while (i >= 0 && i < mPhones.size()) {
			if (mPhones.get(i).getType() != Contact.Phone.TYPE_SIP_URI)
				return mPhones.get(i);
			else
				i++;
		}
		
		return null;
	}

	/**
	 * Add one phone number to contact.
	 * 
	 * @param value
	 *            Phone number.
	 * @param type
	 *            Phone type.
	 */
	protected void addPhone(String value, int type) {
		Phone phone = new Phone(value, type);
		synchronized (mPhones) {
			// Duplicates are judged by equals, so the same uri with a different type is kept as a
			// second phone.
			if (!mPhones.contains(phone))
				mPhones.add(phone);
		}
	}

	/**
	 * Add SipUri for this contact - if there is an sipuri, replace it with
	 * specified one
	 */
	public void setSipUri(SipUri sipUri) {
		for (Phone phone : mPhones) {
			if (phone.mType == Contact.Phone.TYPE_SIP_URI) {
				// Only the first SIP entry is replaced, and its type is kept.
				phone.mUri = sipUri;
				return;
			}
		}

		// Inserting at the front shifts the other phones by one; mCurrentPhone moves with them.
		if (mCurrentPhone >= 0 && !mPhones.isEmpty())
			mCurrentPhone++;
		mPhones.add(0, new Phone(sipUri, Phone.TYPE_SIP_URI));
	}

	/**
	 * Returns sipUri if present.
	 */
	public SipUri getSipUri() {
		for (Phone phone : mPhones) {
			if (phone.mType == Contact.Phone.TYPE_SIP_URI) {
				// The cast expects SIP-typed entries to hold a SipUri.
				return (SipUri) phone.getUri();
			}
		}

		return null;
	}

	/**
	 * Removes sip uri from this contact
	 */
	public void removeSipUri() {
		Phone toRemove = null;
		for (Phone phone : mPhones) {
			if (phone.mType == Contact.Phone.TYPE_SIP_URI) {
				// The loop keeps the last SIP match, and only that one entry is removed.
				toRemove = phone;
			}
		}
		if (toRemove != null)
			mPhones.remove(toRemove);
	}

	@Override
	public String toString() {
		return String.format("id: %d name: %s", mId, getDisplayName());
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if (!(o instanceof Contact))
			result = false;
		else if (o == Contact.this)
			result = true;
		else {
			Contact contact = (Contact) o;
			// Identity is by database id only, so two unsaved contacts (both ID_INVALID) compare
			// equal.
			result = (contact.mId == mId);
		}
		return result;
	}

	/**
	 * The id is truncated to its low 32 bits. Example: id 4294967297 (2^32 + 1) hashes to 1.
	 */
	@Override
	public int hashCode() {
		// mId is long and is truncated here
		return (int) mId;
	}
}
