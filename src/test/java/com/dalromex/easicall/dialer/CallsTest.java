/*
 * Drives the app through AppLauncher from its start, with start() registering the account and
 * AppLauncher.followCalls keeping mCalls set to the app's calls. Numbers are then typed on the
 * dialpad of the tab host's current activity. A VoIP call goes through the call-type chooser and
 * then an alert dialog before a NewCallingActivity comes up. A call handed to the phone is read
 * back as the next activity Robolectric saw started. Steps whose result comes later poll with
 * AppLauncher.waitFor instead of asserting at once.
 */
package com.dalromex.easicall.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.ISipCall;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Calls dialled on the dialpad from the app's start: over VoIP to the SIP stand-in's test
 * extension, or through the phone; and the call screen left during a call and brought back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * Login of the account registered by start(), passed to registered().
	 */
	private static final String LOGIN = "4800123";
	/**
	 * Type code the call log gives an outgoing call, compared with CallsLogEntry.getType().
	 */
	private static final int CALL_OUTGOING = 1;

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Starts as an empty array, not null, so the length checks in the waits can run before
	 * followCalls first sets it.
	 */
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);

	@After
	public void tearDown() {
		// JUnit runs this after each test, failed or not, so one test's launcher never reaches the
		// next.
		mLauncher.stop();
	}

	@Test
	public void outgoingCallConnectsWithTimerAndHangsUpIntoTheCallsLog() {
		NewCallingActivity screen = call("9999");

		// Connected means exactly one call and that call confirmed; the length is checked first so
		// index 0 is in range.
		AppLauncher.waitFor("connected", () -> mCalls.get().length == 1 && mCalls.get()[0].isConfirmed());
		// Waits for the screen to show the call time, not only for the SIP state, before hanging
		// up.
		AppLauncher.waitFor("the timer", () -> screen.findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.active_call_end).performClick();

		// isFinishing is enough here: the screen only has to have been asked to finish.
		AppLauncher.waitFor("the screen to close", () -> screen.isFinishing());
		// The log is fetched by the dialled number, and its first entry must be of the outgoing
		// type.
		CallsLogEntry[] log = VippieApplication.getCallLog().fetch("9999");
		assertTrue(log.length > 0);
		assertEquals(CALL_OUTGOING, log[0].getType());
	}

	@Test
	public void callThroughAndEmergencyNumbersGoToThePhone() {
		start();
		// With a call-through number set, the chooser offers a phone call that goes through that
		// number.
		AppLauncher.setSetting(SettingsEditor.KEY_CALL_THRU_NUMBER, "800100200");
		Dialpad dialpad = dialpad();
		dial(dialpad, "600300400");
		AppLauncher.waitFor("the call-type chooser", () -> mLauncher.top() instanceof CallTypeChooseActivity);
		// Item 1 of the chooser is the call-through choice; call() uses item 0 for VoIP.
		shadowOf(((CallTypeChooseActivity) mLauncher.top()).getListView()).performItemClick(1);
		// The phone is asked to dial the call-through number, a comma pause, then the typed
		// number.
		assertPhoneCall("800100200,600300400");

		// Clears the number first, since the dialpad still holds the one typed before.
		dialpad.clearNumber();
		// An emergency number goes to the phone with no chooser, so its ACTION_CALL is checked at
		// once.
		dial(dialpad, "112");
		assertPhoneCall("112");
	}

	@Test
	public void theScreenLeftInACallComesBackFromTheNotification() throws Exception {
		NewCallingActivity screen = call("9999");
		AppLauncher.waitFor("connected", () -> mCalls.get().length == 1 && mCalls.get()[0].isConfirmed());

		// Back during a call moves the task to the back instead of finishing the screen.
		screen.onBackPressed();
		assertTrue(shadowOf(screen).isTaskMovedToBack());
		// leave() takes the app out of the foreground, after which the screen must report itself
		// hidden.
		mLauncher.leave();
		assertTrue(NewCallingActivity.isHidden());
		// The call's notification must exist while the call runs; a null here fails the test at
		// send().
		PendingIntent open = callNotification(screen);
		open.send();
		// The same instance must come back, so the screen was kept rather than created anew.
		AppLauncher.waitFor("the screen back", () -> mLauncher.top() == screen && !NewCallingActivity.isHidden());
		// Still exactly one call after the round trip.
		assertEquals(1, mCalls.get().length);
		screen.findViewById(R.id.active_call_end).performClick();
		// Waits for isDestroyed, not isFinishing, so the notification check below runs after the
		// screen's teardown.
		AppLauncher.waitFor("the screen to close", () -> screen.isDestroyed());
		// The notification must go away with the call.
		assertNull(callNotification(screen));
	}

	/** The intent of the notification that leads to the call screen; null without one. */
	private static PendingIntent callNotification(Context context) {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			PendingIntent open = notification.contentIntent;
			// Matches on the activity class the saved intent targets, so the app's other
			// notifications are skipped; the first match is returned.
			if (open != null && shadowOf(open).getSavedIntent().getComponent().getClassName().equals(NewCallingActivity.class.getName())) {
				return open;
			}
		}
		return null;
	}

	private void start() {
		// Brings the app up registered; followCalls then keeps mCalls in step with the app's
		// calls.
		mLauncher.registered("48600100200", LOGIN, "pass-123");
		AppLauncher.followCalls(mCalls);
	}

	private Dialpad dialpad() {
		// The top activity is the tab host and the dialer is its current tab's activity, so the
		// dialer tab must be the one showing.
		DialerActivity dialer = (DialerActivity) ((DialerTabsActivity) mLauncher.top()).getCurrentActivity();
		return (Dialpad) dialer.findViewById(R.id.dialer_dialpad);
	}

	/** Types the number on the dialpad and presses call. */
	private static void dial(Dialpad dialpad, String number) {
		AppLauncher.type(dialpad, number);
		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_dialer_call));
	}

	/** Dials from the app's start and picks VoIP, then audio, when asked. */
	private NewCallingActivity call(String number) {
		start();
		dial(dialpad(), number);
		AppLauncher.waitFor("the call-type chooser", () -> mLauncher.top() instanceof CallTypeChooseActivity);
		// Item 0 of the chooser is VoIP; item 0 of the dialog that follows is audio.
		shadowOf(((CallTypeChooseActivity) mLauncher.top()).getListView()).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppLauncher.waitFor("the call screen", () -> mLauncher.top() instanceof NewCallingActivity);
		return (NewCallingActivity) mLauncher.top();
	}

	/** The app has asked the phone's own dialer to call the number. */
	private static void assertPhoneCall(String number) {
		// getNextStartedActivity takes started intents one by one in order, so each
		// assertPhoneCall consumes one.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The URI's scheme-specific part holds the dialled string, pause included.
		assertEquals(number, call.getData().getSchemeSpecificPart());
	}
}
