/*
 * Runs the app through AppLauncher, sends push broadcasts to it from the application context and
 * waits for the activity on top to change. Most pushes are sent after a quit from the dialer's
 * menu, which waits until the SIP service has stopped. push builds the broadcast with Bob's extras
 * and returns the pop-up once it is on top. button and text then read views inside one panel of
 * that pop-up. The second test also checks how each push key maps to a panel, and when pushes open
 * no pop-up.
 */
package com.dalromex.easicall.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.CallTypeChooseActivity;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.dalromex.easicall.features.recharge.RechargeActivity;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.push.c2dm.C2DMBaseReceiver;
import com.dalromex.easicall.push.c2dm.C2DMessaging;
import com.dalromex.easicall.service.SipService;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.messages.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Pushes, from the app's start: the push id registered when the app quits, the pop-ups of a
 * missed call, a message and a voicemail with their actions, and a call answered with 402.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

	/**
	 * Login of the account the tests register, checked on the server side by findByLogin and by
	 * sip().isRegistered.
	 */
	private static final String LOGIN = "4800444";

	/**
	 * Drives and inspects the app; the same instance is stopped in tearDown.
	 */
	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Used to send the push broadcasts and to supply the package name that c2dm puts on them.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// JUnit runs this after every test, including one that failed, so each test begins with a
		// fresh launch.
		mLauncher.stop();
	}

	@Test
	public void pushIdRegisteredAndEachPushOpensItsPopUpWithWorkingActions() {
		// Registering and quitting at once is what triggers the request for a push id.
		quit(mLauncher.registered("48600100444", LOGIN, "pass-444"));
		// The registration request shows up as a started service intent with the registration
		// action.
		AppLauncher.waitFor("the push registration request", () -> mLauncher.otherServices().stream()
				.anyMatch(i -> C2DMessaging.REQUEST_REGISTRATION_INTENT.equals(i.getAction())));
		// Plays the push service's answer: the registration callback carrying the new id.
		mApp.sendBroadcast(c2dm(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).putExtra("registration_id", "push-444"));
		// The id counts as registered only once the server's account for LOGIN holds it.
		AppLauncher.waitFor("the push id on the server", () -> "push-444".equals(mLauncher.web().findByLogin(LOGIN).pushId));

		PushNotificationActivity popUp = push("mc", null);
		assertEquals(popUp.getString(R.string.push_notyfication_missed), text(popUp, R.id.call_status));
		assertEquals("Bob", text(popUp.findViewById(R.id.push_call_info_content), R.id.push_content_name));
		// The third button of the call panel opens the conversation with the caller, found by
		// Bob's login in EXTRA_LOGIN.
		AppLauncher.press(button(popUp, R.id.push_call_info_content, 3));
		AppLauncher.waitFor("Bob's conversation", () -> mLauncher.top() instanceof MessagesActivity
				&& LOGIN_BOB.equals(mLauncher.top().getIntent().getStringExtra("EXTRA_LOGIN")));

		// Launching and quitting again before each push keeps the app stopped. The second test
		// shows that a push sent while the app runs and is registered opens no pop-up.
		quit(launch());
		popUp = push("tm", "Dinner at six?");
		View message = popUp.findViewById(R.id.push_message_content);
		assertEquals("Dinner at six?", text(message, R.id.push_content_text));
		((EditText) message.findViewById(R.id.push_content_reply)).setText("Fine");
		AppLauncher.press(message.findViewById(R.id.push_content_send));
		// The reply counts as sent once the messages repository holds a message with body "Fine"
		// for Bob's login.
		AppLauncher.waitFor("the reply stored", () -> {
			for (Message m : VippieApplication.getMessagesRepository().fetch(0)) {
				if ("Fine".equals(m.getBody()) && LOGIN_BOB.equals(m.getLogin())) {
					return true;
				}
			}
			return false;
		});

		quit(launch());
		popUp = push("vn", null);
		assertEquals(popUp.getString(R.string.push_new_voicemail), text(popUp.findViewById(R.id.push_voicemail_content), R.id.push_content_text));
		// The voicemail panel's first button opens the voicemail screen.
		AppLauncher.press(button(popUp, R.id.push_voicemail_content, 1));
		AppLauncher.waitFor("the voicemail", () -> mLauncher.top() instanceof MainVoicemailActivity);

		// This part needs no push. The payment pop-up comes from a call placed on the dialer.
		DialerActivity dialer = (DialerActivity) launch().getCurrentActivity();
		Dialpad dialpad = (Dialpad) dialer.findViewById(R.id.dialer_dialpad);
		AppLauncher.type(dialpad, "4420794600");
		AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_dialer_call));
		// Waiting for two laid-out rows matters: getChildAt(0) returns null until the list has
		// built its rows.
		AppLauncher.waitFor("the choice of call", () -> mLauncher.top() instanceof CallTypeChooseActivity
				&& ((CallTypeChooseActivity) mLauncher.top()).getListView().getChildCount() == 2);
		ListView choice = ((CallTypeChooseActivity) mLauncher.top()).getListView();
		choice.performItemClick(choice.getChildAt(0), 0, 0);
		// The payment panel lives in the same PushNotificationActivity; it is told apart by
		// push_payment_content being visible.
		AppLauncher.waitFor("the payment pop-up", () -> mLauncher.top() instanceof PushNotificationActivity
				&& mLauncher.top().findViewById(R.id.push_payment_content).getVisibility() == View.VISIBLE);
		popUp = (PushNotificationActivity) mLauncher.top();
		assertEquals(popUp.getString(R.string.push_notyfication_payment), text(popUp, R.id.call_status));
		AppLauncher.press(button(popUp, R.id.push_payment_content, 1));
		AppLauncher.waitFor("the recharge screen", () -> mLauncher.top() instanceof RechargeActivity);
	}

	@Test
	public void pushExtrasPickThePanelAndPushesAreDroppedWhileRegisteredOrTurnedOff() {
		// Expected panels, traced by the assertion below: mc and ic give 0; tm, gm, vm and am give
		// 1; vn gives 2; cj gives 3. The unknown key "xx" and a null key fall back to 1.
		String[] keys = { "mc", "ic", "tm", "gm", "vm", "am", "vn", "cj", "xx", null };
		StringBuilder panels = new StringBuilder();
		for (String key : keys) {
			panels.append(VippiePushNotification.getPushNotificationIDFromLocKey(key));
		}
		assertEquals("0011112311", panels.toString());

		// This time the app stays running and registered while the push arrives.
		DialerTabsActivity tabs = mLauncher.registered("48600100444", LOGIN, "pass-444");
		mApp.sendBroadcast(c2dm(C2DMBaseReceiver.C2DM_INTENT).putExtra("key", "mc").putExtra("cl", LOGIN_BOB));
		AppLauncher.idle();
		// The next started activity is the dialer itself, not a pop-up.
		assertTrue(mLauncher.followStarted() instanceof DialerTabsActivity);

		quit(tabs);
		PushNotificationActivity popUp = push("gm", null);
		assertEquals(popUp.getString(R.string.push_picture_message), text(popUp.findViewById(R.id.push_message_content), R.id.push_content_text));
		// Closing the picture-message pop-up ends the app, so neither the server nor the app's SIP
		// manager still holds a registration.
		AppLauncher.press(popUp.findViewById(R.id.message_notification_close_btn));
		AppLauncher.waitFor("the app to end", () -> !mLauncher.sip().isRegistered(LOGIN) && !VippieApplication.getSipManager().isRegistered());

		AppLauncher.setSetting(SettingsEditor.KEY_PUSH_NOTIFICATIONS, "false");
		// Clearing the log makes index 0 the first service request after pushes were turned off.
		mLauncher.otherServices().clear();
		mApp.sendBroadcast(c2dm(C2DMBaseReceiver.C2DM_INTENT).putExtra("key", "mc").putExtra("cl", LOGIN_BOB));
		AppLauncher.idle();
		assertEquals(C2DMessaging.REQUEST_UNREGISTRATION_INTENT, mLauncher.otherServices().get(0).getAction());
		// Passes either when nothing was started or when the top activity is not a pop-up.
		assertTrue(mLauncher.followStarted() == null || !(mLauncher.top() instanceof PushNotificationActivity));
	}

	/**
	 * Bob's login, sent as the "cl" extra of every push and compared with the login on the opened
	 * conversation and on the stored reply.
	 */
	private static final String LOGIN_BOB = "4800222";

	/** Google's push service delivers a push of this kind from Bob, as the server sent it. */
	private PushNotificationActivity push(String key, String text) {
		// Every push carries Bob as the sender. A "message" extra is added only when text is
		// given, as for the "tm" push.
		Intent push = c2dm(C2DMBaseReceiver.C2DM_INTENT).putExtra("key", key).putExtra("cl", LOGIN_BOB).putExtra("cdn", "Bob")
				.putExtra("caller", "Bob").putExtra("type", "voice");
		if (text != null) {
			push.putExtra("message", text);
		}
		mApp.sendBroadcast(push);
		// The isFinishing check skips a pop-up that is still closing from an earlier push.
		AppLauncher.waitFor("the pop-up", () -> mLauncher.top() instanceof PushNotificationActivity && !mLauncher.top().isFinishing());
		return (PushNotificationActivity) mLauncher.top();
	}

	private Intent c2dm(String action) {
		// setPackage limits delivery to this app's receivers; the category carries the package
		// name as well.
		return new Intent(action).addCategory(mApp.getPackageName()).setPackage(mApp.getPackageName());
	}

	/** Starts the app from the launcher and waits for the dialer, registered. */
	private DialerTabsActivity launch() {
		// Waiting for the SIP registration, not just the dialer, makes the later quit a real
		// unregistration.
		mLauncher.launch();
		AppLauncher.waitFor("the dialer, registered", () -> mLauncher.top() instanceof DialerTabsActivity
				&& VippieApplication.getSipManager().isRegistered());
		return (DialerTabsActivity) mLauncher.top();
	}

	/** Quit from the dialer's menu: the app unregisters and its service stops. */
	private void quit(DialerTabsActivity tabs) {
		((DialerActivity) tabs.getCurrentActivity()).onOptionsItemSelected(new RoboMenuItem(R.id.dialer_menu_quit));
		// Quit has finished only when the server no longer sees LOGIN registered and SipService is
		// no longer running.
		AppLauncher.waitFor("the service to stop", () -> !mLauncher.sip().isRegistered(LOGIN)
				&& !mLauncher.isServiceRunning(SipService.class.getName()));
	}

	private static View button(PushNotificationActivity popUp, int content, int n) {
		// n counts from 1, so n = 3 picks button3; n outside 1 to 3 throws
		// ArrayIndexOutOfBoundsException. Buttons are looked up inside the given panel because the
		// panels reuse the same button ids.
		int[] ids = { R.id.push_content_button1, R.id.push_content_button2, R.id.push_content_button3 };
		return popUp.findViewById(content).findViewById(ids[n - 1]);
	}

	private static String text(Object parent, int id) {
		// parent must be a View or an Activity, or the cast throws. The found view must be a
		// TextView.
		View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
