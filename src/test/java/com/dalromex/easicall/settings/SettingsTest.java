/*
 * Changes the SIP port through the settings and checks when the change is stored and when it takes
 * effect. The typed text is kept at once, even when it is not a number, but registration changes
 * only after leaving the settings. A port that does not parse puts the SIP profile on 5060; typing
 * the SIP server's own port then brings registration back on both sides.
 */
package com.dalromex.easicall.settings;

import static org.junit.Assert.assertEquals;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.VippieApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A SIP setting changed from the dialer's menu (a class of its own: the registration it leaves
 * pending on the default port would outlast the test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	private static final String LOGIN = "4800555";

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void aSipSettingIsSavedAtOnceAndAppliedOnLeavingAndABadPortFallsBackToTheDefault() {
		DialerTabsActivity tabs = mLauncher.registered("48600100555", LOGIN, "pass-555");
		SettingsActivity settings = SettingsScreensTest.openSettings(mLauncher, tabs);
		SettingsScreensTest.type(settings, SettingsEditor.KEY_SIP_PORT, "50a60");
		// Stored exactly as typed, before any check of the value.
		assertEquals("50a60", VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_SIP_PORT).getValue());
		SettingsScreensTest.leave(settings);
		// The server, on its own port, holds no binding for the login once the app's profile is on
		// 5060.
		AppLauncher.waitFor("registration on the default port", () -> !mLauncher.sip().isRegistered(LOGIN)
				&& VippieApplication.getSipManager().getSipProfile().port == 5060);

		settings = SettingsScreensTest.openSettings(mLauncher, tabs);
		SettingsScreensTest.type(settings, SettingsEditor.KEY_SIP_PORT, String.valueOf(mLauncher.sip().getPort()));
		SettingsScreensTest.leave(settings);
		AppLauncher.waitFor("registration on the typed port", () -> mLauncher.sip().isRegistered(LOGIN)
				&& VippieApplication.getSipManager().isRegistered());
	}

}
