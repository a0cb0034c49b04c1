package com.dalromex.easicall.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Uri;

/**
 * A jid as an address: the user is its node and the host its domain. getUriString() is the bare
 * jid, the key of contacts and presences.
 */
public class XmppUri extends Uri {

	public static final Parcelable.Creator<XmppUri> CREATOR = new Parcelable.Creator<XmppUri>() {
		@Override
		public XmppUri createFromParcel(Parcel in) {
			return new XmppUri(in);
		}

		@Override
		public XmppUri[] newArray(int size) {
			return new XmppUri[size];
		}
	};

	public XmppUri(String user, String host) {
		super(user, host, "", "");
	}

	public XmppUri(Parcel in) {
		super(in);
	}

	/**
	 * Reads "user@host", "xmpp:user@host" and "user@host/resource"; the prefix and the resource
	 * are dropped. A jid without '@' is kept whole as the user.
	 */
	public static XmppUri parse(String jid) {
		String s = jid.trim();
		if (s.regionMatches(true, 0, "xmpp:", 0, 5)) {
			s = s.substring(5);
		}
		int slash = s.indexOf('/');
		if (slash >= 0) {
			s = s.substring(0, slash);
		}
		int at = s.indexOf('@');
		if (at < 0) {
			return new XmppUri(s, "");
		}
		return new XmppUri(s.substring(0, at), s.substring(at + 1));
	}

	@Override
	public String getScheme() {
		return "xmpp";
	}
}
