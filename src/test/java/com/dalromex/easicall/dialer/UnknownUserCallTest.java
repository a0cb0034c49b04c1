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
 * A call to a user the server does not know, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class UnknownUserCallTest {

	private static final String LOGIN = "4800123";
	private static final int CALL_OUTGOING = 1;

	private final AppLauncher mLauncher = new AppLauncher();
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void callToAnUnknownUserShowsTheFailure() {
		start();
		VippieApplication.makeCall(RuntimeEnvironment.getApplication(), SipUri.create("4899999", "", "", ""), 1);

		AppLauncher.waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		AppLauncher.waitFor("no call left", () -> mCalls.get().length == 0);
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
