/*
 * Holds a visible flag toggled by onShow and onHide, plus the latest call list and active call
 * given to onCallsUpdated, and leaves the other hooks empty.
 */
package com.dalromex.easicall.dialer;

import android.content.Intent;

import com.jalvatra.sip.ISipCall;

public class ContentView {
	private boolean mVisible;
	/**
	 * Starts as an empty array, so getCalls does not return null before the first onCallsUpdated.
	 */
	private ISipCall[] mCalls = new ISipCall[0];
	private ISipCall mActiveCall;
	
	public void onShow() {
		mVisible = true;
	}
	
	public void onHide() {
		mVisible = false;
	}
	
	public void onDestroy() {
	}

	public boolean isVisible() {
		return mVisible;
	}
	
	public ISipCall[] getCalls() {
		return mCalls;
	}

	public ISipCall getActiveCall() {
		return mActiveCall;
	}

	public void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		mCalls = calls;
		mActiveCall = active;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
