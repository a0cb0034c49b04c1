/*
 * Robolectric tests that launch the app as a signed-up user and drive its tabbed main screens: the
 * dialer's registration status bar, each tab's screen, dialpad typing with tones and vibration,
 * quitting from the dialer menu, and a native call handed to the app. Every test but the
 * intercepted call goes through start(), which signs up the login, launches, and waits until the
 * tab host is on top. Waits poll a condition through AppLauncher.waitFor, and the one launcher is
 * stopped after each test.
 */
package com.dalromex.easicall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.dalromex.easicall.callslog.CallsLogActivity;
import com.dalromex.easicall.contacts.ContactsActivity;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.dalromex.easicall.dialer.widget.buttons.DialpadButton;
import com.dalromex.easicall.messages.MsgThreadsActivity;
import com.dalromex.easicall.service.SipService;
import com.dalromex.easicall.settings.SettingsEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The main screens of a registered user, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {

	/**
	 * Used both to sign up and, in the quit test, to check that the SIP side no longer has this
	 * login registered.
	 */
	private static final String LOGIN = "4800321";

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own launcher.
	 */
	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		// Runs after every test, failing ones included.
		mLauncher.stop();
	}

	@Test
	public void startGoesThroughTheSplashToTheDialerWhoseStatusBarFollowsRegistration() throws Exception {
		DialerTabsActivity tabs = start();

		assertEquals("dialer", tabs.getTabHost().getCurrentTabTag());
		DialerActivity dialer = (DialerActivity) tabs.getCurrentActivity();
		// The status text is compared with the resource string, so this polls until registration
		// has finished.
		waitForStatus(dialer, R.string.account_registered);
		AppLauncher.screenshot(tabs, "dialer");

		// The same dialer stays open; only its status bar must change, with no new screen.
		VippieApplication.unregister();
		waitForStatus(dialer, R.string.account_not_registered);
	}

	@Test
	public void eachTabOpensAndDrawsItsEmptyState() throws Exception {
		DialerTabsActivity tabs = start();
		// tags and screens are parallel arrays, so index i pairs a tag with the activity class it
		// must show; dialer comes last, so the loop ends on the tab it started from.
		String[] tags = { "contacts", "callslog", "messages", "dialer" };
		Class<?>[] screens = { ContactsActivity.class, CallsLogActivity.class, MsgThreadsActivity.class, DialerActivity.class };
		for (int i = 0; i < tags.length; i++) {
			tabs.getTabHost().setCurrentTabByTag(tags[i]);
			// Lets the queued tab switch run before the current activity is read.
			AppLauncher.idle();
			Activity screen = tabs.getCurrentActivity();
			assertEquals(screens[i], screen.getClass());
			assertTrue(screen.getWindow().getDecorView().isShown());
			AppLauncher.screenshot(tabs, "tab_" + tags[i]);
		}
	}

	@Test
	public void dialpadTypesAndDeletesWithTonesAndVibrationByTheSettings() {
		DialerTabsActivity tabs = start();
		DialerActivity dialer = (DialerActivity) tabs.getCurrentActivity();
		Dialpad dialpad = (Dialpad) dialer.findViewById(R.id.dialer_dialpad);
		TextView number = (TextView) dialer.findViewById(R.id.dialpad_number);

		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_4));
		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_8));
		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_0));
		// Presses 4, 8 and 0 give "480"; the backspace then drops the last digit, leaving "48".
		assertEquals("480", number.getText().toString());
		AppLauncher.press(dialer.findViewById(R.id.dialpad_btn_bckspace));
		assertEquals("48", number.getText().toString());

		DialpadButton five = (DialpadButton) dialpad.getButton(R.id.dialpad_btn_5);
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		AppLauncher.press(five);
		assertTrue(shadowOf(five.getSoundPool()).wasResourcePlayed(R.raw.btn_5));
		// Either check is enough, since a short vibration may already be over when this runs.
		assertTrue(shadowOf(vibrator).isVibrating() || shadowOf(vibrator).getMilliseconds() > 0);

		dialpad.setSounds(false);
		dialpad.setVibration(false);
		// Cancelling clears the vibration from "5", so the later isVibrating check sees only the
		// press of "6".
		vibrator.cancel();
		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_6));
		// "48" plus the 5 and 6 gives "4856"; turning off sound and vibration must not stop the
		// digits.
		assertEquals("4856", number.getText().toString());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void quitFromTheDialerMenuExitsTheApp() {
		DialerTabsActivity tabs = start();
		// Quitting starts from a registered account, so the waits below watch registration and the
		// service go away.
		AppLauncher.waitFor("registration", () -> VippieApplication.getSipManager().isRegistered());
		DialerActivity dialer = (DialerActivity) tabs.getCurrentActivity();

		// The handler is called directly with a menu item carrying the quit id, as the options
		// menu would.
		dialer.onOptionsItemSelected(new RoboMenuItem(R.id.dialer_menu_quit));

		AppLauncher.waitFor("the binding to go", () -> !mLauncher.sip().isRegistered(LOGIN));
		AppLauncher.waitFor("the service to stop", () -> !mLauncher.isServiceRunning(SipService.class.getName()));
		// The dialer finishes through the tab host, which closes with it.
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void interceptedNativeCallArrivesInTheDialer() {
		// The call intent is sent straight to Main instead of going through start(), with native
		// call mode set to "1" first.
		mLauncher.prepareServices();
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		AppLauncher.setSetting(SettingsEditor.KEY_NATIVE_CALL_MODE, "1");
		Intent call = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:600200300"));
		call.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		mLauncher.start(call);

		AppLauncher.waitFor("the call to the intercepted number", () -> placed("600200300"));
	}

	/** The number went to a call: its screen or chooser is on top, or the calls log has it. */
	private boolean placed(String number) {
		// A null top is skipped; String.valueOf turns null extras into "null", so there is no
		// exception, and contains also matches the number inside a longer one.
		Activity top = mLauncher.top();
		if (top != null && !(top instanceof DialerTabsActivity) && !(top instanceof Main)
				&& String.valueOf(top.getIntent().getExtras()).contains(number)) {
			return true;
		}
		// The fallback covers a call that ended before it could be seen on top.
		for (com.jalvatra.callslog.CallsLogEntry entry : VippieApplication.getCallLog().fetch()) {
			if (entry.getNumber().contains(number)) {
				return true;
			}
		}
		return false;
	}

	private DialerTabsActivity start() {
		mLauncher.signedUp("48600100200", LOGIN, "pass-123");
		mLauncher.launch();
		AppLauncher.waitFor("the splash to pass", () -> mLauncher.top() instanceof DialerTabsActivity);
		return (DialerTabsActivity) mLauncher.top();
	}

	private static void waitForStatus(DialerActivity dialer, int text) {
		// The text is resolved once; the lambda looks the view up again on every poll.
		String expected = dialer.getString(text);
		AppLauncher.waitFor("status " + expected,
				() -> expected.equals(((TextView) dialer.findViewById(R.id.status_bar_register_state)).getText().toString()));
	}

}
