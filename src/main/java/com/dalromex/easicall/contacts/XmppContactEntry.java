/*
 * A contact list row for one XMPP contact that shows its display name, avatar, presence icon and
 * status, and filters it by phone keypad digits. setFilter stores a pattern, and compare checks it
 * against the start of each whitespace-separated word of the lowercased display name. The start
 * offset of each matching word goes into mMarkers, and setName highlights pattern-length spans at
 * those offsets. setContact clears the cached name and reruns the stored filter so the markers
 * follow the new contact. Avatar and presence come from the application's XMPP contacts
 * repository.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppPresence;

import java.util.LinkedList;
import java.util.List;

public class XmppContactEntry extends ContactEntry {
	/**
	 * Holds the highlight colour that setName applies to matched text.
	 */
	private static class XmppContactEntryResources {
		private static boolean initialized;

		private static int mSelectionBgColor;

		private static void initializeResourcesIfNeeded(Context context) {
			if (initialized)
				return;
			Resources resources = context.getResources();
			mSelectionBgColor = resources.getColor(R.color.contact_list_text_sel);
		}
	}

	private XmppContact mContact;
	private String mFilterPattern;
	private String mDisplayName;
	private IXmppContactEntryHandler mHandler;

	public XmppContactEntry(XmppContact contact, IXmppContactEntryHandler handler) {
	    mContact = contact;
	    mHandler = handler;
	}

    @Override
	public String getDisplayName() {
	    // The name is cached until setContact clears it.
	    if (mDisplayName == null) {
		updateDisplayName();
	    }
	    return mDisplayName;
	}

    private void updateDisplayName() {
	mDisplayName = formatDisplayName(mContact);
    }

    /**
     * A name "Ann" with address "ann@host" gives "Ann (ann@host)"; a null or blank name gives just
     * "ann@host".
     */
    public static String formatDisplayName(XmppContact contact) {
	String name = contact.getName();
	if (name == null || name.trim().equals("")) {
	    return contact.getUri().getUriString();
	}
	return String.format("%s (%s)", name, contact.getUri().getUriString());
    }

    @Override
	public String getSipUri() {
		return null;
	}

	@Override
	public View getView(Context context, LayoutInflater inflater,
			View convertView, int flags) {
		XmppContactEntryResources.initializeResourcesIfNeeded(context);
		ImageView icon;
		ImageView presenceIcon;
		TextView presenceStatus;
		TextView name;
		// A new row is inflated and its child views are kept in the tag. A recycled row reads them
		// back from the tag, so it must come from this same layout.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.contacts_list_xmpp_row, null);
			name = (TextView) convertView
					.findViewById(R.id.contacts_row_name);
			presenceStatus = (TextView) convertView
					.findViewById(R.id.contacts_row_presence_status);
			icon = (ImageView) convertView
					.findViewById(R.id.contacts_row_icon_type);
			presenceIcon = (ImageView) convertView
					.findViewById(R.id.contacts_row_status_icon);
			ViewHolder holder = new ViewHolder();
			holder.name = name;
			holder.status = presenceStatus;
			holder.icon = icon;
			holder.presenceIcon = presenceIcon;
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			name = holder.name;
			presenceStatus = holder.status;
			icon = holder.icon;
			presenceIcon = holder.presenceIcon;
		}
		setName(context, name);
		setAvatar(context, icon);
		setPresence(context, presenceIcon);
		setPresenceStatus(context, presenceStatus);
		return convertView;
	}
	
	private void setName(Context context, TextView view) {
	    String displayName = getDisplayName();
	    SpannableString name = new SpannableString(displayName);
	    // Each pattern character matches exactly one name character, so every highlight spans the
	    // pattern's length from a marker.
	    if (mFilterPattern != null) {
		int l = mFilterPattern.length();
		if (mMarkers != null) {
		    for (int pos : mMarkers) {
		        name.setSpan(new BackgroundColorSpan(
		    		XmppContactEntryResources.mSelectionBgColor), pos, 
		    			pos + l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    
		    }
		}
	    }
	    view.setText(name);
	}

	private void setAvatar(Context context, ImageView avatarIcon) {
	    Bitmap avatar = VippieApplication.getXmppManager().
	    		getContactsRepository().
	    			getAvatar(mContact.getUri().getUriString());
	    if (avatar != null) {
	    	avatarIcon.setImageBitmap(avatar);
	    } else {
	    	avatarIcon.setImageResource(R.drawable.ic_list_contact_xmpp);
	    }
	}
	
    private void setPresence(Context context, ImageView view) {
		XmppPresence presence = 
	        VippieApplication.getXmppManager().getContactsRepository().
	                    getPresence(mContact);
		int p = presence.getPresence();
		int iconRes = XmppPresence.getIconForPresence(p);
		view.setImageResource(iconRes);
	}

	private void setPresenceStatus(Context context, TextView view) {
		XmppPresence presence = 
			VippieApplication.getXmppManager().getContactsRepository().
	                getPresence(mContact);
		String status = mContact.getLastPresenceStatus();
		// For presence codes -1 and 7 the contact's last stored status is shown; any other code
		// shows the repository's status.
		if (presence.getPresence() != -1 &&
				presence.getPresence() != 7) {
			status = presence.getPresenceStatus();
		}
		view.setText(status);
	}

    /**
     * A blank pattern becomes null, which clears the filter and reports a match.
     */
    public boolean setFilter(String pattern) {
		if (pattern != null && pattern.trim().equals(""))
		    pattern =  null;
		mFilterPattern = pattern;
		return (pattern != null) ? compare(pattern) : true;
	}

	/**
	 * Pattern "52" against "Jack (jack@host)" checks the words "jack" and "(jack@host)". '5'
	 * matches 'j' and '2' matches 'a', so marker 0 is added and the result is true. The second
	 * word starts with '(' and fails.
	 */
	private boolean compare(String paternStr) {
		boolean result = false;
		char[] patern = paternStr.toCharArray();
		mMarkers.clear();
		String dn = getDisplayName();
		if (dn != null) {
			char[] name = dn.toLowerCase().toCharArray();
			int n = name.length;
			int b = 0, e;
			do {
				// Skips the whitespace, then finds the end of the word. The loop body runs once
				// even on an empty name and finds no match there.
				for(; b<n && isWhite(name[b]); ++b);
				for(e = b; e<n && !isWhite(name[e]); ++e);
				if (compareName(name, b, e, patern)) {
					result = true;
					mMarkers.add(b);
				}
				b = e;
			} while (b<n);
		}
		return result;
	}

	// Matches the pattern against the start of a word; digits match the
	// letters of the phone keypad key, '0' also matches '+'.
	private static boolean compareName(char[] name, int begin, 
			int end, char[] patern) {
		boolean result = false;
		int i;
		int patLen = patern.length;
		// A word shorter than the pattern never matches. Equal characters match directly, so
		// digits and letters in the pattern also match themselves.
		if ((end - begin) >= patLen) {
			result = true;
			for (i=0; i < patLen; ++i) {
				char pat = patern[i];
				char ch = name[begin + i];
				if (pat == ch)
					continue;
				switch (pat) {
				case '0':
					if (ch != '+') result = false;
					break;
				case '2':
					if (ch != 'a' && ch != 'b' && 
							ch != 'c') result = false;
					break;
				case '3':
					if (ch != 'd' && ch != 'e' && 
							ch != 'f') result = false;
					break;
				case '4':
					if (ch != 'g' && ch != 'h' && 
							ch != 'i') result = false;
					break;
				case '5':
					if (ch != 'j' && ch != 'k' && 
							ch != 'l') result = false;
					break;
				case '6':
					if (ch != 'm' && ch != 'n' && 
							ch != 'o') result = false;
					break;
				case '7':
					if (ch != 'p' && ch != 'q' && 
							ch != 'r' && ch != 's') 
						result = false;
					break;
				case '8':
					if (ch != 't' && ch != 'u' && 
							ch != 'v') result = false;
					break;
				case '9':
					if (ch != 'w' && ch != 'x' && 
						ch != 'y' && ch != 'z') 
						result = false;
					break;
				// Any other differing character, such as '1' or '*', fails the match.
				default:
					result = false;
				}
				// Stops at the first mismatch.
				if (!result) break;	
			}
		}
		return result;
	}

	/**
	 * Only space, newline and tab separate words; punctuation counts as part of a word.
	 */
	private static boolean isWhite(char ch) {
		switch (ch) {
		case ' ': 
		case '\n': 
		case '\t':
			return true;
		default:
			return false;
		}
	}

	/**
	 * The one handler object serves for both clicks and context menus.
	 */
	public IContactEntryClickHandler getClickHandler() {
		return mHandler;
	}

	public IContactEntryContextMenuHandler getContextMenuHandler() {
		return mHandler;
	}

	public static ContactEntry create(XmppContact contact,
	    IXmppContactEntryHandler handler) {
		return new XmppContactEntry(contact, handler);
	}

	public XmppContact getContact() {
	    return mContact;
	}

	/**
	 * Clearing the cached name makes compare rebuild the markers from the new contact's name.
	 */
	public void setContact(XmppContact contact) {
	    mDisplayName = null;
	    mContact = contact;
	    if (mFilterPattern != null) {
		compare(mFilterPattern);
	    }
	}

    @Override
    public boolean setFilter(String pattern, boolean strict) {
	return false;
    }

    @Override
    public boolean setViewForPick() {
	return false;
    }

    private static class ViewHolder {
		public TextView name;
		public TextView status;
		public ImageView icon;
		public ImageView presenceIcon;
    }

    /**
     * Start offsets of the matching words in the lowercased display name; compare empties the list
     * before each scan.
     */
    public final List<Integer> mMarkers = new LinkedList<Integer>();
}
