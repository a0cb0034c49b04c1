/*
 * Keeps a copy of the call list and active call pushed by the calls manager. Each update is
 * applied on its Handler's thread and then exposed through getters and two overridable hooks.
 * setKeepRefreshed subscribes to or unsubscribes from updates, refresh asks for a single push, and
 * waitUntilStateUpdated lets another thread block until the first update lands.
 */
package com.dalromex.easicall.sip;

import android.os.Handler;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

import java.util.Arrays;

public class SipCallsManagerStateHolder extends SipCallsManagerListenerStub {
	
	private ISipCall[] mCalls;
	private ISipCall mActiveCall;
	/**
	 * The no-argument constructor binds the handler to the looper of the thread that creates this
	 * holder.
	 */
	private Handler mHandler = new Handler();
	private boolean mInitialCallsUpdate = false;
	private final Object mLock = new Object();
	
	@Override
	public void onCalls(final ISipCall[] calls, final ISipCall active) {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Log.v(String.format("SipCallsManagerStateHolder.onCalls: %s active:%s", Arrays.toString(calls), active));
				mCalls = calls;
				mActiveCall = active;
				// The first update fires onInitialCallsUpdated and wakes any waiters; every
				// update, the first included, then fires onCallsUpdated.
				if (!mInitialCallsUpdate) {
					mInitialCallsUpdate = true;
					onInitialCallsUpdated(calls, active);
					synchronized (mLock) {
						mLock.notifyAll();
					}
				}
				onCallsUpdated(calls, active);
			}
		});
		
	}
	
	public ISipCall[] getCalls() {
		return mCalls;
	}
	
	public ISipCall getActiveCall() {
		return mActiveCall;
	}
	
	protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall active) {
		
	}

	protected void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		
	}

	public void setKeepRefreshed(boolean keepRefreshed) {
		ISipCallsManager callsManager = VippieApplication.getSipManager().getCallManager();
		if (keepRefreshed) {
			callsManager.registerListener(this);
		} else {
			callsManager.unregisterListener(this);
		}
	}
	
	public void refresh() throws ISipCallsManager.SipCallsManagerException {
		ISipCallsManager callsManager = VippieApplication.getSipManager().getCallManager();
		callsManager.requestCalls(this);
	}

	/**
	 * Blocks until the first update has run, and swallows interrupts so the wait continues. It
	 * must not be called on the handler's thread, since that thread would then never run the post
	 * that sets the flag.
	 */
	public void waitUntilStateUpdated() {
		synchronized (mLock) {
			while (!mInitialCallsUpdate) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
