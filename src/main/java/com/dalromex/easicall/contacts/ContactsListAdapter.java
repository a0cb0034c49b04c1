/*
 * Holds the full contact array plus a scratch array of matches of the same size, and serves one or
 * the other to the list depending on whether a filter is active. An mFilteredSize of -1 means
 * unfiltered; any other value counts the leading slots of mFiltered in use. View types are the
 * indexes of registered entry classes, and each row view is built by the entry itself.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ContactEntry[] mContacts;
	private ContactEntry[] mFiltered;
	private String mFilter;
	/**
	 * Stays at its default 0 until setContacts runs, so a fresh adapter reports no rows.
	 */
	private int mFilteredSize;
	private boolean mVippieFilter = false;
	protected boolean mHideViewsForPick = false;

	/**
	 * The index of a class in this list is its view type, so registration order decides the
	 * numbering; duplicates are skipped.
	 */
	private final List<Class<? extends ContactEntry>> mViewTypes = new ArrayList<Class<? extends ContactEntry>>(10);
	private int mNumberTypesFilter = Integer.MAX_VALUE; 
	
	public ContactsListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	public void registerContactEntryClass(Class<? extends ContactEntry> type) {		
		if (!mViewTypes.contains(type)) {
			mViewTypes.add(type);
		}
	}
	
	public int getCount() {
		return (mFilteredSize >= 0) ? mFilteredSize : (mContacts != null) ? mContacts.length : 0;
	}

	public Object getItem(int position) {
		return getEntry(position);
	}

	private ContactEntry getEntry(int position) {
		return (mFilteredSize >= 0) ? mFiltered[position] : (mContacts != null) ? mContacts[position] : null;
	}

	@Override
	public int getViewTypeCount() {
		return mViewTypes.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		ContactEntry entry = getEntry(position);
		int i = mViewTypes.indexOf(entry.getClass());
		
		if (i >= 0) {
			return i;
		}
		else {
			// An entry class missing from mViewTypes has no view type to report.
			throw new IllegalStateException(String.format("Type not registered! %s", entry.getClass()));
		}
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ContactEntry contactEntry = (ContactEntry) getItem(position);
		if (mHideViewsForPick) {
			// setViewForPick is applied to each entry as its row is drawn, not to all entries when
			// pick mode is switched on.
			contactEntry.setViewForPick();
		}
		return contactEntry.getView(mContext, mLayoutInflater, convertView, mNumberTypesFilter);
	}
	
	public void setNumberTypesFilter(int numberTypesFilter) {
		mNumberTypesFilter = numberTypesFilter;
	}

	public void setContacts(ContactEntry[] contacts) {
		// The scratch array matches the new list's length, so a filter pass can store every entry;
		// a null list gives an empty one.
		mFiltered = new ContactEntry[(contacts != null) ? contacts.length : 0];
		// A new list starts unfiltered; mFilter is kept, but the -1 size stops the narrowing
		// shortcut from reusing stale matches.
		mFilteredSize = -1;
		mContacts = contacts;
		notifyDataSetChanged();
	}

	public void setFilter(String constraint) {
		ContactEntry[] contacts;
		int contactsSize;
			 
		// Empty text without the vippie filter ends filtering and lets each previously matched
		// entry reset its own filter state.
		if (isEmptyOrNull(constraint) && mFiltered != null && mVippieFilter  == false) {
			mFilteredSize = -1;
			mFilter = null;

			for (ContactEntry contact : mFiltered) {
				if (contact != null) {
					contact.setFilter(constraint, mVippieFilter);
				}
			}
		} 
		else if(isEmptyOrNull(constraint) && mFiltered != null && mVippieFilter == true) {
			// With the vippie filter on, even empty text needs a full pass, keeping only entries
			// whose setFilter accepts them.
			if (mContacts == null) {
				return;
			}

			contacts = mContacts;
			contactsSize = mContacts.length;

			mFilter = constraint;
			mFilteredSize = 0;

			for (int i = 0; i < contactsSize; ++i) {
				if (contacts[i].setFilter(constraint, mVippieFilter)) {
					mFiltered[mFilteredSize++] = contacts[i];
				}
			}				
		}
		else {
			// narrowing the previous filter: search only the already filtered entries
			if (mFilter != null && mFilteredSize >= 0 && mFilter.length() < constraint.length() && constraint.startsWith(mFilter)) {
				// Example: after "ab" kept 3 of 50 entries, typing "abc" scans just those 3;
				// deleting back to "ab" fails the prefix test and rescans all 50.
				contacts = mFiltered;
				contactsSize = mFilteredSize;
			}
			else {
				if (mContacts == null) {
					return;
				}

				contacts = mContacts;
				contactsSize = mContacts.length;
			}

			mFilter = constraint;
			mFilteredSize = 0;

			// Matches are compacted to the front of mFiltered. When narrowing, reading and writing
			// the same array works because the write index never passes the read index.
			for (int i = 0; i < contactsSize; ++i) {
				if (contacts[i].setFilter(constraint, mVippieFilter)) {
					mFiltered[mFilteredSize++] = contacts[i];
				}
			}
		}
		notifyDataSetChanged();
	}

	public String getFilter() {
		return mFilter;
	}
	
	public void setVippieFilter(boolean vippieFilter) {
		mVippieFilter = vippieFilter;
	}

	public boolean isVippieFiltered() {
		return mVippieFilter;
	}
	
	private static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}	
	
	public void sendVisitor(ContactsList.IContactEntryVisitor visitor) {
		// Walks the full list in array order, ignoring any filter.
		if (mContacts != null) {
			for (ContactEntry entry : mContacts) {
				if (visitor.onEntryVisited(entry)) {
					break;
				}
			}
		}
	}
	
	public void destroy() {		
		mContext = null;
		mLayoutInflater = null;
	}
	
	public void setContactsViewForPick() {
		mHideViewsForPick = true;
	}
	
}
