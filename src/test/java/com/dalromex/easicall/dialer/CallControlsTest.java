package com.dalromex.easicall.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.PopupWindow;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.sip.SipUri;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * In-call controls from the app's start, against the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

	private static final String LOGIN = "4800123";
	private static final int CALL_OUTGOING = 1;

	private final AppLauncher mLauncher = new AppLauncher();
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void inCallControlsReachTheStackAndThePeer() throws Exception {
		NewCallingActivity screen = call("9999");
		AppLauncher.waitFor("connected", () -> mCalls.get().length == 1 && mCalls.get()[0].isConfirmed());

		screen.findViewById(R.id.active_call_toggle_mic).performClick();
		assertTrue(VippieApplication.getSipManager().getAudioManager().isMicrophoneMuted());
		screen.findViewById(R.id.active_call_toggle_speaker).performClick();
		assertTrue(VippieApplication.getSipManager().getAudioManager().isSpeakerEnable());
		screen.findViewById(R.id.active_call_toggle_hold).performClick();
		AppLauncher.waitFor("hold", () -> mCalls.get()[0].isLocalHeld());

		VippieApplication.makeCall(RuntimeEnvironment.getApplication(), SipUri.create("9999", "", "second", ""), 1);
		AppLauncher.waitFor("the second call", () -> mCalls.get().length == 2 && mCalls.get()[1].isConfirmed());
		popupAction(screen, R.id.active_call_conference);
		AppLauncher.waitFor("the conference", () -> mCalls.get().length == 1 && mCalls.get()[0].isConferenceCall());
		popupAction(screen, R.id.active_call_conference);
		AppLauncher.waitFor("the split", () -> mCalls.get().length == 2);

		for (ISipCall call : mCalls.get()) {
			VippieApplication.getSipManager().getCallManager().endCall(call);
		}
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		assertFalse(VippieApplication.getSipManager().getAudioManager().isMicrophoneMuted());
	}

	private void start() {
		mLauncher.registered("48600100200", LOGIN, "pass-123");
		VippieApplication.getSipManager().getCallManager().registerListener(new SipCallsManagerListenerStub() {
			@Override
			public void onCalls(ISipCall[] calls, ISipCall active) {
				mCalls.set(calls);
			}
		});
	}

	private NewCallingActivity call(String number) {
		start();
		VippieApplication.makeCall(RuntimeEnvironment.getApplication(), SipUri.create(number, "", "", ""), 1);
		AppLauncher.waitFor("the call screen", () -> mLauncher.top() instanceof NewCallingActivity);
		return (NewCallingActivity) mLauncher.top();
	}

	private static void popupAction(NewCallingActivity screen, int action) {
		screen.findViewById(R.id.active_call_more).performClick();
		Application app = RuntimeEnvironment.getApplication();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(action).performClick();
		AppLauncher.idle();
	}
}
