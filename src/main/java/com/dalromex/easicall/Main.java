/*
 * Routes the launch: without a completed sign-up it opens registration; otherwise it runs the
 * app-start activation, starts SIP registration when a login and password are stored, and opens
 * the tabs screen either at once or after a splash.
 */
package com.dalromex.easicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalromex.easicall.activation.IActivationHandler;
import com.dalromex.easicall.dialer.BaseDialerActivity;
import com.dalromex.easicall.features.event.SplashEventManager;
import com.dalromex.easicall.registration.RegistrationActivity;
import com.dalromex.easicall.util.NativeActionInterceptHelper;
import com.dalromex.easicall.util.VersionManager;

/**
 * The launcher: a user without an account goes to the registration screen; a registered user's
 * app starts SIP registration, shows the splash and opens the tabs, carrying over an intercepted
 * call or SMS.
 */
public class Main extends Activity {

	private static final long SPLASH_TIME_MS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!VippieApplication.getSettings().isRegistered()) {
			startActivity(new Intent(this, RegistrationActivity.class));
			finish();
			return;
		}
		// When activation answers false, the launcher closes without registering or opening the
		// tabs.
		if (!VippieApplication.getFeaturesManager().getActivationHandler().activate(IActivationHandler.Action.ON_APP_START)) {
			finish();
			return;
		}
		VippieApplication.setApplicationRunning(true);
		if (VippieApplication.isRegisterPossible()) {
			VippieApplication.register();
		}
		final Intent tabs = new Intent(this, DialerTabsActivity.class);
		// Intercept data from the launching intent is copied onto the tabs intent so the tabs
		// screen can act on it.
		NativeActionInterceptHelper.extractDataFromStartIntent(getIntent(), tabs);
		if (!VersionManager.EVENT_SPLASH || BaseDialerActivity.ACTION_NO_SPLASH.equals(getIntent().getAction())) {
			openTabs(tabs);
		} else {
			setContentView(SplashEventManager.getSplashLayoutSafe());
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openTabs(tabs);
				}
			}, SPLASH_TIME_MS);
		}
	}

	private void openTabs(Intent tabs) {
		// If the launcher was closed during the 1500 ms splash, the delayed call opens nothing.
		if (!isFinishing()) {
			startActivity(tabs);
			finish();
		}
	}
}
