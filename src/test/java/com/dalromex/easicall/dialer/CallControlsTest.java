/*
 * Drives in-call controls against SIP peers that call the registered app. The peer helper
 * registers the app, starts following its calls in mCalls and makes a peer; answer has a peer call
 * in, waits for the ringing screen, presses answer and waits until the peer has the 200 and the
 * options button shows. The first test checks mute, speaker, hold and resume, a keypad digit,
 * video on and off, and a transfer that the peer's NOTIFY ends. The second holds the first call
 * under a second, joins them in a conference, splits and swaps them, and checks that a conference
 * left with one call is a plain call again.
 */
package com.dalromex.easicall.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactsActivityPopup;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In-call controls from the app's start: JAIN-SIP far ends call the app through the SIP stand-in,
 * and the app's answers to the controls reach them in the call's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

	/**
	 * The app's login, which each peer calls at the launcher's SIP port.
	 */
	private static final String LOGIN = "4800123";

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Every peer is kept here for tearDown to stop, including the second peer made outside peer().
	 */
	private final List<Peer> mPeers = new ArrayList<>();
	/**
	 * Follows the app's calls once peer() passes it to followCalls; the conference and held checks
	 * read it.
	 */
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);

	@After
	public void tearDown() {
		mPeers.forEach(Peer::stop);
		mLauncher.stop();
	}

	@Test
	public void controlsReachThePeerAndTheDevice() throws Exception {
		Peer peer = peer();
		NewCallingActivity screen = answer(peer);

		screen.findViewById(R.id.active_call_toggle_mic).performClick();
		// The mic toggle acts on the native audio layer's mute state, read through PJSIPAudio.
		assertTrue(PJSIPAudio.isMuted());
		screen.findViewById(R.id.active_call_toggle_speaker).performClick();
		// The speaker toggle acts on the system AudioManager.
		assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		screen.findViewById(R.id.active_call_toggle_hold).performClick();
		// Hold reaches the peer as a re-INVITE whose SDP has a=sendonly; resume sends a=sendrecv.
		AppLauncher.waitFor("the hold at the peer", () -> peer.got("INVITE", "a=sendonly"));
		// The hold button's drawable is compared by the resource it was created from, read through
		// its shadow.
		AppLauncher.waitFor("the hold shown", () -> image(screen, R.id.active_call_toggle_hold) == R.drawable.button_calling_toggle_hold_off);
		screen.findViewById(R.id.active_call_toggle_hold).performClick();
		AppLauncher.waitFor("the resume at the peer", () -> peer.got("INVITE", "a=sendrecv"));

		// Pressing the dialpad entry shows the calling dialpad used below, and the returned
		// options view serves the enabled checks.
		View options = popupAction(screen, R.id.active_call_dialpad);
		// One call: it can be transferred, but there is nothing to make a conference with.
		assertTrue(options.findViewById(R.id.active_call_transfer_call).isEnabled());
		assertFalse(options.findViewById(R.id.active_call_conference).isEnabled());
		AppLauncher.press(((Dialpad) screen.findViewById(R.id.calling_dialpad)).getButton(R.id.dialpad_btn_5));
		// The digit reaches the peer as a SIP INFO carrying Signal=5.
		AppLauncher.waitFor("the digit at the peer", () -> peer.got("INFO", "Signal=5"));

		View video = screen.findViewById(R.id.active_call_video_content);
		screen.findViewById(R.id.active_call_enable_video).performClick();
		// Video on is a re-INVITE whose video port is nonzero, matched by m=video [1-9]; video off
		// sets that port to 0 and hides the video view.
		AppLauncher.waitFor("video at the peer", () -> peer.got("INVITE", "m=video [1-9]") && video.getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.active_call_enable_video).performClick();
		AppLauncher.waitFor("video off", () -> peer.got("INVITE", "m=video 0") && video.getVisibility() == View.GONE);

		popupAction(screen, R.id.active_call_transfer_call);
		AppLauncher.waitFor("the number picker", () -> mLauncher.top() instanceof ContactsActivityPopup);
		// The picker is not driven; a result holding the target URI is delivered to the screen
		// against the picker's own intent.
		Intent picked = new Intent().putExtra("uri", SipUri.create("4800999", "127.0.0.1", "", ""));
		shadowOf(screen).receiveResult(mLauncher.top().getIntent(), Activity.RESULT_OK, picked);
		// The transfer is a REFER whose Refer-To is the picked URI.
		AppLauncher.waitFor("the transfer at the peer", () -> peer.got("REFER", "Refer-To: <sip:4800999@127.0.0.1"));
		// The peer's NOTIFY of the transfer's success ends the call.
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		// Mute set earlier in the call no longer holds once the call has ended.
		assertFalse(PJSIPAudio.isMuted());
	}

	@Test
	public void aSecondCallRingsOverTheFirstAndBothMakeAConference() throws Exception {
		Peer first = peer();
		// Made without peer(), which would register the app again, but still added to mPeers for
		// tearDown.
		Peer second = new Peer();
		mPeers.add(second);
		NewCallingActivity screen = answer(first);
		// The second incoming call rings on the screen already shown, so answer returns the same
		// activity.
		assertEquals(screen, answer(second));
		// Answering the second call holds the first with a re-INVITE.
		AppLauncher.waitFor("the first call held", () -> first.got("INVITE", "a=sendonly"));

		popupAction(screen, R.id.active_call_conference);
		// The screen too has the conference, so that its next action ends it.
		AppLauncher.waitFor("the conference", () -> mCalls.get().length == 1 && mCalls.get()[0].isConferenceCall()
				&& first.got("INVITE", "a=sendrecv") && screen.getCallsCount() == 1);
		popupAction(screen, R.id.active_call_conference);
		// Pressing conference again splits it back into two calls, with the second put on hold.
		AppLauncher.waitFor("the split", () -> mCalls.get().length == 2 && second.got("INVITE", "a=sendonly"));
		// The held call, tapped in the calls list, takes over: the other one is held.
		AppLauncher.press(screen.findViewById(R.id.top_calls_list));
		// held(1) false and held(0) true means the swap reversed which call is on hold.
		AppLauncher.waitFor("the swap", () -> !held(1) && held(0));

		popupAction(screen, R.id.active_call_conference);
		AppLauncher.waitFor("the conference again", () -> mCalls.get().length == 1 && mCalls.get()[0].isConferenceCall());
		first.bye();
		// A conference left with one call is that call again.
		AppLauncher.waitFor("the conference gone", () -> mCalls.get().length == 1 && !mCalls.get()[0].isConferenceCall());
		second.bye();
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		// Each of the two answered calls left one log entry under 5551234.
		assertEquals(2, VippieApplication.getCallLog().fetch("5551234").length);
	}

	/** The app at rest, and a far end that can call it. */
	private Peer peer() throws Exception {
		mLauncher.registered("48600100200", LOGIN, "pass-123");
		AppLauncher.followCalls(mCalls);
		Peer peer = new Peer();
		mPeers.add(peer);
		return peer;
	}

	/** The peer calls; the call screen rings and its answer is pressed. */
	private NewCallingActivity answer(Peer peer) throws Exception {
		// The peer sends its INVITE to LOGIN at the launcher's SIP port.
		peer.call(LOGIN, mLauncher.sip().getPort());
		AppLauncher.waitFor("the ringing screen", () -> mLauncher.top() instanceof NewCallingActivity
				&& mLauncher.top().findViewById(R.id.active_call_screenlock_incoming_call_operations).getVisibility() == View.VISIBLE);
		NewCallingActivity screen = (NewCallingActivity) mLauncher.top();
		screen.findViewById(R.id.call_operation_answer_audio).performClick();
		// lastStatus 200 means the peer received the app's OK; the options button shows once the
		// call is active.
		AppLauncher.waitFor("the answer", () -> peer.lastStatus == 200 && screen.findViewById(R.id.active_call_more).getVisibility() == View.VISIBLE);
		return screen;
	}

	private boolean held(int call) {
		ISipCall[] calls = mCalls.get();
		// True only while exactly two calls exist, so it reads false during a conference.
		return calls.length == 2 && calls[call].isLocalHeld();
	}

	private static int image(Activity screen, int button) {
		return shadowOf(((ImageButton) screen.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	/** Opens the call's options, presses the one given and returns them. */
	private static View popupAction(NewCallingActivity screen, int action) {
		screen.findViewById(R.id.active_call_more).performClick();
		// The content comes from the last popup Robolectric recorded, so the more button must be
		// pressed first.
		View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		options.findViewById(action).performClick();
		// Lets the action's queued work run before the caller checks its effects.
		AppLauncher.idle();
		return options;
	}
}
