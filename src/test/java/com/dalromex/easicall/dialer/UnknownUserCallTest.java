/*
 * Registers the account, has AppLauncher.followCalls keep mCalls current, and places audio calls
 * directly through VippieApplication.makeCall instead of the dialpad. The test then waits for the
 * toast the app shows for the server's failure response. That is the not-found text for a login
 * with no account, and the general failure text with status 480 for an account that exists but
 * that no app has registered.
 */
package com.dalromex.easicall.dialer;

import android.content.Context;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Calls that fail, from the app's start: the server's answer becomes the failure shown.
 */
@RunWith(RobolectricTestRunner.class)
public class UnknownUserCallTest {

	private static final String LOGIN = "4800123";

	private final AppLauncher mLauncher = new AppLauncher();
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void callsToAnUnknownUserAndToOneNotOnlineShowTheirFailure() {
		start();
		Context app = RuntimeEnvironment.getApplication();
		// 4899999 has no account, so the server answers the call with not found.
		VippieApplication.makeCall(app, SipUri.create("4899999", "", "", ""), Settings.VideoCallMode.AUDIO);
		String notFound = app.getString(R.string.call_failed_not_found);
		AppLauncher.waitFor("404 shown", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
		// The failed call must leave no call behind in the app.
		AppLauncher.waitFor("no call left", () -> mCalls.get().length == 0);

		// This account exists on the web side, but no app registers it.
		mLauncher.web().addAccount("48600999888", "4800777", "pass-777");
		VippieApplication.makeCall(app, SipUri.create("4800777", "", "", ""), Settings.VideoCallMode.AUDIO);
		// call_failed is formatted with the status code, here 480.
		String failed = app.getString(R.string.call_failed, 480);
		AppLauncher.waitFor("480 shown", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void start() {
		mLauncher.registered("48600100200", LOGIN, "pass-123");
		AppLauncher.followCalls(mCalls);
	}
}
