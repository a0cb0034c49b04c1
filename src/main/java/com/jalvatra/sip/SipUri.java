package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Uri;

/**
 * A SIP address. An empty host means the configured SIP server is to be filled in later. GSM calls
 * carry the phone number in the user part after the prefix "int".
 */
public class SipUri extends Uri {

	private static final String GSM_PREFIX = "int";

	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {
		@Override
		public SipUri createFromParcel(Parcel in) {
			return new SipUri(in);
		}

		@Override
		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};

	public SipUri(String user, String host) {
		this(user, host, "", "");
	}

	public SipUri(String user, String host, String displayName, String params) {
		super(user, host, displayName, params);
	}

	public SipUri(SipUri uri) {
		this(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
	}

	private SipUri(Parcel in) {
		super(in);
	}

	public static SipUri create(String user, String host, String displayName, String params) {
		return new SipUri(user, host, displayName, params);
	}

	public static SipUri parse(String uri) {
		return parse(uri, true);
	}

	public static SipUri parse(String uri, String displayName) {
		SipUri parsed = parse(uri);
		if (parsed == null) {
			return null;
		}
		return new SipUri(parsed.getUser(), parsed.getHost(), displayName, parsed.getParams());
	}

	/**
	 * Reads any of "user", "user@host", "sip:user@host;params", "<sip:user@host>" and
	 * "\"Name\" <sip:user@host;params>;tag=x". Header parameters after the '>' are dropped, and so
	 * are the URI parameters when withParams is false. No address (null) parses to null, as callers
	 * such as a new message without its recipient expect.
	 */
	public static SipUri parse(String uri, boolean withParams) {
		if (uri == null) {
			return null;
		}
		String s = uri.trim();
		String displayName = "";
		int open = s.indexOf('<');
		if (open >= 0) {
			displayName = s.substring(0, open).trim();
			if (displayName.length() > 1 && displayName.startsWith("\"") && displayName.endsWith("\"")) {
				displayName = displayName.substring(1, displayName.length() - 1);
			}
			int close = s.indexOf('>', open);
			s = s.substring(open + 1, close < 0 ? s.length() : close).trim();
		}
		String lower = s.toLowerCase();
		if (lower.startsWith("sip:")) {
			s = s.substring(4);
		} else if (lower.startsWith("sips:")) {
			s = s.substring(5);
		}
		String params = "";
		int semicolon = s.indexOf(';');
		if (semicolon >= 0) {
			params = withParams ? s.substring(semicolon + 1) : "";
			s = s.substring(0, semicolon);
		}
		int at = s.lastIndexOf('@');
		if (at < 0) {
			return new SipUri(s, "", displayName, params);
		}
		return new SipUri(s.substring(0, at), s.substring(at + 1), displayName, params);
	}

	/**
	 * Digits with an optional leading '+'.
	 */
	public static boolean isPhoneNumber(String number) {
		return number != null && number.matches("\\+?[0-9]+");
	}

	/**
	 * True when the user part, without the GSM prefix, is a phone number.
	 */
	public boolean isPhoneNumber() {
		String user = getUser();
		return isPhoneNumber(user.startsWith(GSM_PREFIX) ? user.substring(GSM_PREFIX.length()) : user);
	}

	public boolean hasEmptyHost() {
		return getHost().length() == 0;
	}

	@Override
	public String getScheme() {
		return "sip";
	}

	/**
	 * "sip:user@host", followed by ";params" when there are any.
	 */
	public String getUriStringWithScheme() {
		String params = getParams();
		return "sip:" + getUriString() + (params.length() == 0 ? "" : ";" + params);
	}

	/**
	 * "\"Name\" <sip:user@host>", or "<sip:user@host>" without a display name; parse reads it back.
	 */
	public String getUriStringWithSchemeWithDisplayname() {
		String displayName = getDisplayName();
		String uri = "<" + getUriStringWithScheme() + ">";
		return displayName.length() == 0 ? uri : "\"" + displayName + "\" " + uri;
	}

	/**
	 * Callers hand back a URI they no longer use. Instances are not pooled, so nothing is kept.
	 */
	public void recycle() {
	}
}
