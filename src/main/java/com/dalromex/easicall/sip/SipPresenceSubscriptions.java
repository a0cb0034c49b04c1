/*
 * Keeps two kinds of per-URI presence state backed by SharedPreferences. The first is whether we
 * subscribe to a contact's presence. Its flags are read lazily into a map, and the preference file
 * stores only values that differ from the default of enabled. The second is the permission for
 * other users' subscription requests: pending 1, allowed 2, denied 3. These sit in three disjoint
 * in-memory sets that are loaded from a second preference file at construction and written back on
 * every change. Static helpers turn a permission into whether and how a request can be answered.
 */
package com.dalromex.easicall.sip;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SipPresenceSubscriptions {

	private Context mContext;

	/**
	 * Keys are host-completed copies; guarded by the map's own monitor; clear empties it without
	 * touching preferences.
	 */
	private Map<SipUri, Boolean> mPresenceSubscriptions = new HashMap<SipUri, Boolean>();

	private static final String SUBSCRIPTIONS_SHARED_PREFERENCES_NAME = "SubscriptionsSharedPreferences";

	private static final String SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME = "SubscriptionPermissionsSharedPreferences";

	/**
	 * A URI with no stored entry counts as enabled, so only disabled flags are persisted.
	 */
	private static final Boolean DEFAULT_PRESENCE_SUBSCRIPTION_STATE = Boolean.TRUE;

	/**
	 * Together with mAllowed and mDenied this holds each URI in at most one set, because
	 * setPresenceSubscribeRequestPermission removes before adding.
	 */
	private final Set<SipUri> mPending = new HashSet<SipUri>();

	private final Set<SipUri> mAllowed = new HashSet<SipUri>();

	private final Set<SipUri> mDenied = new HashSet<SipUri>();

	/**
	 * Fills empty hosts in copyEnsuringHostIsProvided; null until setDefaultHost is called.
	 */
	private String mDefaultHost;

	public SipPresenceSubscriptions(Context context) {
		mContext = context;
		loadPresenceSubscribePermissions();
	}

	public void setDefaultHost(String defaultHost) {
		mDefaultHost = defaultHost;
	}

	public void loadPresenceSubscribePermissions() {
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();
		Set<String> uris = prefs.getAll().keySet();
		int permission = 0;
		for (String uri : uris) {
			try {
				// If getInt fails for a key, the value from the previous key (0 for the first) is
				// applied instead.
				permission = prefs.getInt(uri, 0);
			} catch (Exception ex) {
				Log.w("Error while loading presence subscribe permission: " + ex);
			}
			SipUri sipUri = SipUri.parse(uri);
			// Each loaded value is also committed back, since setting a permission persists it.
			setPresenceSubscribeRequestPermission(sipUri, permission);
		}
	}

	/**
	 * Permission 0 or any value outside 1 to 3 leaves the URI in no set and writes nothing to
	 * preferences.
	 */
	public void setPresenceSubscribeRequestPermission(SipUri uri, int permission) {
		unsetCurrentPresenceSubscribePermission(uri);
		Set<SipUri> set = getSetForPermission(permission);
		if (set != null) {
			set.add(uri);
			savePresenceSubscribePermission(uri, permission);
		}
	}

	private void unsetCurrentPresenceSubscribePermission(SipUri uri) {
		if (!mPending.remove(uri)) {
			if (!mAllowed.remove(uri)) {
				if (!mDenied.remove(uri)) {
				}
			}
		}
	}

	// 1 = pending, 2 = allowed, 3 = denied, 0 = undefined
	public int getPresenceSubscribeRequestPermission(SipUri uri) {
		// Example: a URI in mAllowed yields 2; one in no set yields 0.
		return mPending.contains(uri) ? 1 : mAllowed
				.contains(uri) ? 2 : mDenied.contains(uri) ? 3
				: 0;
	}

	private void savePresenceSubscribePermission(SipUri uri, int permission) {
		SharedPreferences.Editor editor = getPresenceSubscriptionPermissionsPrefs().edit();
		// The key is getUriString, which loadPresenceSubscribePermissions parses back into a
		// SipUri; commit writes synchronously.
		editor.putInt(uri.getUriString(), permission);
		editor.commit();
	}

	public SipUri[] getPresenceSubcribePermissionsList(int permission) {
		Set<SipUri> set = getSetForPermission(permission);
		return set != null ? createArray(set) : new SipUri[0];
	}

	private Set<SipUri> getSetForPermission(int permission) {
		// Returns the live set, not a copy, which setPresenceSubscribeRequestPermission relies on
		// to add URIs.
		Set<SipUri> mPending;
		switch (permission) {
		case 1:
			mPending = this.mPending;
			break;
		case 2:
			mPending = mAllowed;
			break;
		case 3:
			mPending = mDenied;
			break;
		default:
			mPending = null;
		}
		return mPending;
	}

	public void setPresenceSubscriptionEnabled(SipUri sipUri, boolean enabled) {
		Log.d(String.format("Setting presence subsc for: %s enabled: %b", sipUri, enabled));
		// Cache and preference are updated under the same lock so readers never see one without
		// the other.
		synchronized (mPresenceSubscriptions) {
			putToPresenceSubscriptions(sipUri, enabled);
			savePresenceSubscriptionEnabled(sipUri, enabled);
		}
	}

	public boolean isPresenceSubscriptionEnabled(SipUri sipUri) {
		Boolean enabled;
		synchronized (mPresenceSubscriptions) {
			enabled = mPresenceSubscriptions.get(sipUri);
			// On a miss the stored flag, or the default true, is read and cached.
			if (enabled == null) {
				SharedPreferences prefs = getPresenceSubscriptionPrefs();
				enabled = loadPresenceSubsriptionState(prefs, sipUri);
				putToPresenceSubscriptions(sipUri, enabled);
			}
		}
		return enabled;
	}

	private SharedPreferences getPresenceSubscriptionPrefs() {
		return mContext.getSharedPreferences(SUBSCRIPTIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences getPresenceSubscriptionPermissionsPrefs() {
		return mContext.getSharedPreferences(SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private boolean loadPresenceSubsriptionState(SharedPreferences prefs, SipUri sipUri) {
		return prefs.getBoolean(sipUri.getUriString(), DEFAULT_PRESENCE_SUBSCRIPTION_STATE);
	}

	private void savePresenceSubscriptionEnabled(SipUri sipUri, boolean enabled) {
		SharedPreferences prefs = getPresenceSubscriptionPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// Example: enabling removes the key, disabling stores false, so both reload to the
		// intended value.
		if (DEFAULT_PRESENCE_SUBSCRIPTION_STATE.booleanValue() == enabled) {
			editor.remove(sipUri.getUriString());
		} else {
			editor.putBoolean(sipUri.getUriString(), enabled);
		}
		editor.commit();
	}

	private void putToPresenceSubscriptions(SipUri sipUri, Boolean enabled) {
		sipUri = copyEnsuringHostIsProvided(sipUri);
		// If the host is still blank, for instance because no default host is set, nothing is
		// cached and the flag is re-read next time.
		if (StringUtils.isNullOrEmptyWhenTrimmed(sipUri.getHost())) {
			Log.w(String.format("SipPresenceManager - adding invalid uri to subscriptions: %s", sipUri));
		} else {
			mPresenceSubscriptions.put(sipUri, enabled);
		}
	}

	private SipUri copyEnsuringHostIsProvided(SipUri uri) {
		// Builds a new SipUri in both branches, so map keys never share the caller's instance.
		return uri.hasEmptyHost() ? SipUri.create(uri.getUser(), mDefaultHost, uri.getDisplayName(), uri.getParams())
				: SipUri.create(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
	}

	private SipUri[] createArray(Set<SipUri> set) {
		SipUri[] array = new SipUri[set.size()];
		set.toArray(array);
		return array;
	}
	
	public void clear() {
		synchronized (mPresenceSubscriptions) {
			mPresenceSubscriptions.clear();
		}
	}
	
    public static boolean canBeSentAsResponse(int permission) {
    	boolean result;
    	// Only allowed (2) and denied (3) are final answers; pending and unknown cannot be sent.
    	switch (permission) {
    	case 2:
    	case 3:
    		result = true;
    		break;
    	default:
    		result = false;
    	}
    	return result;
    }
    
    public static boolean getPermissionResponseValue(int permission) {
    	// 2 gives true (accept); 3 gives false (deny).
    	return permission == 2;
    }

	public int getPermissionsCount(int permission) {
		Set<SipUri> set = getSetForPermission(permission);
		// Permissions outside 1 to 3 count as 0.
		return set != null ? set.size() : 0;
	}

}
