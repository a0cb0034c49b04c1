package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * An address of a contact: user, host, display name and parameters, without the scheme. SipUri
 * and XmppUri give the scheme. Missing parts are "" rather than null.
 */
public abstract class Uri implements Parcelable {

	private final String mUser;
	private final String mHost;
	private final String mDisplayName;
	private final String mParams;

	protected Uri(String user, String host, String displayName, String params) {
		mUser = user == null ? "" : user;
		mHost = host == null ? "" : host;
		mDisplayName = displayName == null ? "" : displayName;
		mParams = params == null ? "" : params;
	}

	protected Uri(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString());
	}

	/**
	 * The literal "sip" or "xmpp"; some callers compare it with ==.
	 */
	public abstract String getScheme();

	public String getUser() {
		return mUser;
	}

	public String getHost() {
		return mHost;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getParams() {
		return mParams;
	}

	/**
	 * "user@host" without scheme or parameters, or just "user" when the host is empty. Used as a
	 * storage key.
	 */
	public String getUriString() {
		return mHost.length() == 0 ? mUser : mUser + "@" + mHost;
	}

	/**
	 * Two addresses are equal when they have the same kind, user and host (the host in any case);
	 * display name and parameters do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Uri uri = (Uri) o;
		return mUser.equals(uri.mUser) && mHost.equalsIgnoreCase(uri.mHost);
	}

	@Override
	public int hashCode() {
		return mUser.hashCode() * 31 + mHost.toLowerCase(Locale.US).hashCode();
	}

	@Override
	public String toString() {
		return getScheme() + ":" + getUriString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUser);
		dest.writeString(mHost);
		dest.writeString(mDisplayName);
		dest.writeString(mParams);
	}
}
