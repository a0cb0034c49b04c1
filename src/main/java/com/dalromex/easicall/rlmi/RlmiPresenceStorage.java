package com.dalromex.easicall.rlmi;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.sip.ISipPresenceManager;

/**
 * Utility class responsible for RlmiPresenceStorage storage
 * 
 *
 */
public class RlmiPresenceStorage {
	private static final String PREFS_NAME = "RlmiPresenceStorage";
	private SharedPreferences mPrefs;
	
	/**
	 * Constructs new object of {@link RlmiPresenceStorage}. Subsequent objects
	 * reads its data from shared preferences.
	 * 
	 * @param context {@link Context} of the application.
	 */
	public RlmiPresenceStorage(Context context) {
		// The file is opened in private mode; every instance using this name shares the same
		// stored entries.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Releases needed resources. This object shouldn't be used anymore when 
	 * this method is called;
	 */
	public synchronized void release() {
		// After this, getPresenceInfo always returns the null presence info and storePresenceInfo
		// does nothing, because both check mPrefs first.
		mPrefs = null;
	}
	
	/**
	 * Returns {@link ISipPresenceManager.PresenceInfo} related to the given remoteUri.
	 * 
	 * @param remoteUri Uri which presence info is required.
	 * @return {@link ISipPresenceManager.PresenceInfo} for the given numbers. Null 
	 * presence info is returned when there is no info about given remoteUri. 
	 */
	public synchronized ISipPresenceManager.PresenceInfo getPresenceInfo(String remoteUri) {
		// This is the result when the storage has been released or when no entry exists for
		// remoteUri.
		ISipPresenceManager.PresenceInfo result = VippieApplication.getSipManager().getPresenceManager().getNullPresenceInfo();
		if (mPrefs != null && mPrefs.contains(remoteUri)) {
			// The stored value is not read; any stored entry yields status 3
			int presenceStatus = 3;
			result = new RlmiSinglePresenceInfo(presenceStatus);
		}
		return result;
	}

	/**
	 * Stores presence information related to the given remoteUri. If data for 
	 * given remoteUri is already stored, its data is updated.
	 * 
	 * @param remoteUri Remote Uri for which information should be stored.
	 * @param info Presence info which should be stored as a info for given remoteUri.
	 */
	public synchronized void storePresenceInfo(String remoteUri, ISipPresenceManager.PresenceInfo info) {
		if (mPrefs != null) {
			SharedPreferences.Editor e = mPrefs.edit();
			
			// The status is stored as an int keyed by remoteUri, replacing any earlier value. info
			// must not be null.
			e.putInt(remoteUri, info.getPresenceStatus());
			// commit writes synchronously before returning.
			e.commit();
		}
	}

}
