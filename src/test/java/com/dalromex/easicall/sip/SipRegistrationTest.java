/*
 * Starts the app against the SIP and web servers that AppLauncher provides and follows
 * registration from both sides: the server's binding for the login and the app's SIP manager with
 * its last status. Tests cover a good and a wrong password, a server taken from the web server's
 * list, quitting, start on boot, refresh before expiry, and the foreground notification that
 * reports the state.
 */
package com.dalromex.easicall.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.SipService;
import com.dalromex.easicall.settings.SettingsEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SIP registration from the app's start, against the SIP and web stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {

	private static final String LOGIN = "4800123";

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void accountRegistersOnStartAndTheStatusNotificationSaysSo() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		mLauncher.launch();

		// The server's binding and the manager hearing the 200 are awaited separately, since one
		// can be in place before the other.
		AppLauncher.waitFor("the server's binding", () -> mLauncher.sip().isRegistered(LOGIN));
		AppLauncher.waitFor("the manager to hear the 200", () -> VippieApplication.getSipManager().isRegistered());
		assertEquals(200, VippieApplication.getSipManager().getLastRegistrationStatus());
		waitForStatusNotification(R.string.account_registered);
	}

	@Test
	public void theServiceNotificationsHaveTheChannelThatAndroid8Requires() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		mLauncher.launch();
		waitForStatusNotification(R.string.account_registered);

		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Two notifications are expected once registered, and each must name a channel the manager
		// knows, as Android 8 and later require.
		assertEquals(2, shadowOf(manager).getAllNotifications().size());
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			assertNotNull(notification.getChannelId());
			assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		}
	}

	@Test
	public void wrongPasswordEndsInTheFailedState() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		// The password changes between sign-up and launch, so the app's first registration uses
		// the wrong one.
		AppLauncher.setSetting(SettingsEditor.KEY_PASSWORD, "not-the-password");
		mLauncher.launch();

		// 403 is the server's refusal; neither side may then count the login as registered.
		AppLauncher.waitFor("the refusal", () -> VippieApplication.getSipManager().getLastRegistrationStatus() == 403);
		assertFalse(VippieApplication.getSipManager().isRegistered());
		assertFalse(mLauncher.sip().isRegistered(LOGIN));
		waitForStatusNotification(R.string.account_not_registered);
	}

	@Test
	public void serverForTheLoginComesFromTheServerList() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		mLauncher.web().addSipServer("480", "127.0.0.1");
		AppLauncher.setSetting(SettingsEditor.KEY_SIP_SERVER, "localhost");
		// A new process starts without the list that earlier tests' runs left in the static cache.
		((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getStaticField(SipServersManager.class, "mServers")).clear();
		mLauncher.launch();

		AppLauncher.waitFor("the listed server in the settings", () -> "127.0.0.1".equals(VippieApplication.getSettings().getSipServer()));
		AppLauncher.waitFor("registration at the listed server", () -> mLauncher.sip().isRegistered(LOGIN));
	}

	@Test
	public void quitUnregistersAndStopsTheService() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		mLauncher.launch();
		AppLauncher.waitFor("registration", () -> VippieApplication.getSipManager().isRegistered());

		// Quitting must remove the server's binding and stop the service.
		VippieApplication.exitApp();

		AppLauncher.waitFor("the binding to go", () -> !mLauncher.sip().isRegistered(LOGIN));
		AppLauncher.waitFor("the service to stop", () -> !mLauncher.isServiceRunning(SipService.class.getName()));
		assertFalse(VippieApplication.isApplicationRunning());
	}

	@Test
	public void bootRegistersWhenAutoStartIsOnAndNotWhenOff() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		mLauncher.prepareServices();
		// Auto-start is off for the first boot broadcast; idle() lets the receiver run, after
		// which no service may be running.
		AppLauncher.setSetting(SettingsEditor.KEY_SERVICE_AUTO_START, "false");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppLauncher.idle();
		assertFalse(mLauncher.isServiceRunning(SipService.class.getName()));

		AppLauncher.setSetting(SettingsEditor.KEY_SERVICE_AUTO_START, "true");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		AppLauncher.waitFor("registration after boot", () -> mLauncher.sip().isRegistered(LOGIN));
		assertTrue(VippieApplication.isApplicationRunning());
	}

	@Test
	public void registrationIsRefreshedBeforeItExpires() throws Exception {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		// The server caps Expires at 2; SIP counts it in seconds, so the five-second wait below
		// outlasts the binding unless the app registers again.
		mLauncher.sip().setMaxExpires(2);
		mLauncher.launch();
		AppLauncher.waitFor("registration", () -> mLauncher.sip().isRegistered(LOGIN));

		java.time.Instant until = java.time.Instant.now().plusSeconds(5);
		while (java.time.Instant.now().isBefore(until)) {
			// The main looper is run every 100 ms so work posted to it during the wait gets to
			// execute.
			AppLauncher.idle();
			Thread.sleep(100);
		}

		assertTrue(mLauncher.sip().isRegistered(LOGIN));
		assertTrue(VippieApplication.getSipManager().isRegistered());
	}

	private void waitForStatusNotification(int title) {
		String expected = RuntimeEnvironment.getApplication().getString(title);
		AppLauncher.waitFor("the status notification " + expected, () -> {
			// The service is checked first, so its foreground notification is only looked up on a
			// running service.
			if (!mLauncher.isServiceRunning(SipService.class.getName())) {
				return false;
			}
			Notification notification = shadowOf(mLauncher.service(SipService.class.getName())).getLastForegroundNotification();
			// String.valueOf turns a missing title into "null", which never matches, so the wait
			// goes on.
			return notification != null && expected.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		});
	}

}
