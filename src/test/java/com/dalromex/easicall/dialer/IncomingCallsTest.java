/*
 * Each test calls incoming(), which registers the app's account and starts a Peer. The Peer sends
 * an INVITE for the app's login to the port of mLauncher.sip(). incoming() then waits until the
 * top activity is a NewCallingActivity showing its incoming-call controls. The tests act on either
 * end, by clicks on the call screen or by the peer's bye and cancel. They check the SIP status the
 * peer last saw and the type of the log entry stored under the peer's number, 5551234. tearDown
 * stops the peer, when one was made, before the launcher.
 */
package com.dalromex.easicall.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Incoming calls from the app's start, answered, rejected, cancelled while ringing and met by a
 * phone call: a JAIN-SIP far end calls through the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallsTest {

	private static final String LOGIN = "4800123";
	/**
	 * Call-log type codes of an answered incoming call and of a missed one.
	 */
	private static final int CALL_INCOMING = 0;
	private static final int CALL_MISSED = 2;

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Set by incoming(); still null in tearDown if registration failed first.
	 */
	private Peer mPeer;

	@After
	public void tearDown() {
		if (mPeer != null) {
			mPeer.stop();
		}
		mLauncher.stop();
	}

	@Test
	public void incomingCallRingsAndIsAnswered() throws Exception {
		NewCallingActivity screen = incoming();
		// The peer's From header carries the display name Peer, which the screen shows in place of
		// the number.
		assertEquals("Peer", ((TextView) screen.findViewById(R.id.active_call_uri)).getText().toString());

		screen.findViewById(R.id.call_operation_answer_audio).performClick();
		// lastStatus is the status of the latest response to the peer's INVITE; 200 means the app
		// answered.
		AppLauncher.waitFor("the peer to hear the answer", () -> mPeer.lastStatus == 200);
		AppLauncher.waitFor("the timer", () -> screen.findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);
		// The peer hangs up, so the call must end on the app's side and its screen close.
		mPeer.bye();
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		// 5551234 is the user in the peer's From address, the key the app logs the call under.
		assertEquals(CALL_INCOMING, VippieApplication.getCallLog().fetch("5551234")[0].getType());
	}

	@Test
	public void incomingCallRejectedIsHeardByThePeerAndLogged() throws Exception {
		NewCallingActivity screen = incoming();

		screen.findViewById(R.id.call_operation_reject).performClick();
		// 486, Busy Here, is the response the app sends when the call is rejected.
		AppLauncher.waitFor("the peer to hear the rejection", () -> mPeer.lastStatus == 486);
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		assertTrue(VippieApplication.getCallLog().fetch("5551234").length > 0);
	}

	@Test
	public void aCallCancelledWhileRingingIsMissed() throws Exception {
		NewCallingActivity screen = incoming();

		// A CANCEL before any answer; the app must log the call as missed.
		mPeer.cancel();
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		assertEquals(CALL_MISSED, VippieApplication.getCallLog().fetch("5551234")[0].getType());
	}

	@Test
	public void aPhoneCallHoldsTheCallAndTurnsTheNextOneDown() throws Exception {
		NewCallingActivity screen = incoming();
		screen.findViewById(R.id.call_operation_answer_audio).performClick();
		AppLauncher.waitFor("the answer", () -> mPeer.lastStatus == 200);
		// Connected on the app's side too: only connected calls are held.
		AppLauncher.waitFor("the timer", () -> screen.findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);

		// Robolectric's telephony shadow now reports the phone off hook, and the broadcast tells
		// the app the phone state changed.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		screen.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// The hold reaches the peer as a re-INVITE whose SDP has a=sendonly; Peer keeps every
		// request for got().
		AppLauncher.waitFor("the hold at the peer", () -> mPeer.got("INVITE", "a=sendonly"));
		// A second peer, with its own stack and port, calls the same login while the phone call is
		// on.
		Peer next = new Peer();
		try {
			next.call(LOGIN, mLauncher.sip().getPort());
			AppLauncher.waitFor("the next call turned down", () -> next.lastStatus == 486);
		} finally {
			// Stopped in finally even when the wait fails, since tearDown only stops mPeer.
			next.stop();
		}
	}

	private NewCallingActivity incoming() throws Exception {
		mLauncher.registered("48600100200", LOGIN, "pass-123");
		mPeer = new Peer();
		mPeer.call(LOGIN, mLauncher.sip().getPort());
		// findViewById is checked for null first, so the wait keeps polling while the layout has
		// no incoming controls.
		AppLauncher.waitFor("the ringing screen", () -> mLauncher.top() instanceof NewCallingActivity
				&& mLauncher.top().findViewById(R.id.active_call_screenlock_incoming_call_operations) != null
				&& mLauncher.top().findViewById(R.id.active_call_screenlock_incoming_call_operations).getVisibility() == View.VISIBLE);
		return (NewCallingActivity) mLauncher.top();
	}

}
