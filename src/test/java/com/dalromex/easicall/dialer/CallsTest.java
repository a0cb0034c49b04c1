package com.dalromex.easicall.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.RealTabs;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipCallsManagerListenerStub;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An outgoing call from the app's start, against the SIP stand-in (each call test is a class of
 * its own: see IncomingCallsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealActivityGroup.class,
		RealTabs.RealTabActivity.class, RealTabs.TabActivityManager.class })
public class CallsTest {

	private static final String LOGIN = "4800123";
	private static final int CALL_OUTGOING = 1;

	private final AppLauncher mLauncher = new AppLauncher();
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void outgoingCallConnectsWithTimerAndHangsUpIntoTheCallsLog() {
		NewCallingActivity screen = call("9999");

		AppLauncher.waitFor("connected", () -> mCalls.get().length == 1 && mCalls.get()[0].isConfirmed());
		AppLauncher.waitFor("the timer", () -> screen.findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.active_call_end).performClick();

		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		CallsLogEntry[] log = VippieApplication.getCallLog().fetch("9999");
		assertTrue(log.length > 0);
		assertEquals(CALL_OUTGOING, log[0].getType());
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

	/** Types the number on the dialpad, presses call, and picks VoIP and then audio when asked. */
	private NewCallingActivity call(String number) {
		start();
		DialerActivity dialer = (DialerActivity) ((DialerTabsActivity) mLauncher.top()).getCurrentActivity();
		Dialpad dialpad = (Dialpad) dialer.findViewById(R.id.dialer_dialpad);
		int[] digits = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4,
				R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8, R.id.dialpad_btn_9 };
		for (char digit : number.toCharArray()) {
			AppLauncher.press(dialpad.getButton(digits[digit - '0']));
		}
		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_dialer_call));
		AppLauncher.waitFor("the call-type chooser", () -> mLauncher.top() instanceof CallTypeChooseActivity);
		shadowOf(((CallTypeChooseActivity) mLauncher.top()).getListView()).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppLauncher.waitFor("the call screen", () -> mLauncher.top() instanceof NewCallingActivity);
		return (NewCallingActivity) mLauncher.top();
	}
}
