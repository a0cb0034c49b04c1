package com.dalromex.easicall.dialer;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An incoming call rejected, from the app's start (a class of its own: a second incoming call in
 * the same process does not show its answer controls, see the calls issue).
 */
@RunWith(RobolectricTestRunner.class)
public class RejectedCallTest {

	private static final String LOGIN = "4800123";

	private final AppLauncher mLauncher = new AppLauncher();
	private Peer mPeer;

	@After
	public void tearDown() {
		if (mPeer != null) {
			mPeer.stop();
		}
		mLauncher.stop();
	}

	@Test
	public void incomingCallRejectedIsHeardByThePeerAndLogged() throws Exception {
		NewCallingActivity screen = incoming();

		screen.findViewById(R.id.call_operation_reject).performClick();
		AppLauncher.waitFor("the peer to hear the rejection", () -> mPeer.lastStatus == 486);
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		assertTrue(VippieApplication.getCallLog().fetch("5551234").length > 0);
	}

	private NewCallingActivity incoming() throws Exception {
		mLauncher.registered("48600100200", LOGIN, "pass-123");
		mPeer = new Peer();
		mPeer.call(LOGIN, mLauncher.sip().getPort());
		AppLauncher.waitFor("the ringing screen", () -> mLauncher.top() instanceof NewCallingActivity
				&& mLauncher.top().findViewById(R.id.active_call_screenlock_incoming_call_operations) != null
				&& mLauncher.top().findViewById(R.id.active_call_screenlock_incoming_call_operations).getVisibility() == View.VISIBLE);
		return (NewCallingActivity) mLauncher.top();
	}

}
