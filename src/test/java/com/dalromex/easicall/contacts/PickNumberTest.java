/*
 * Checks that a number chosen in the contact picker comes back to the screen that asked for it. A
 * new message's pick button opens the picker, the contact is opened and its second number chosen
 * from a dialog, after which the message screen shows that number and the contact's name. A call
 * is then placed to a test extension, and the transfer action in its options opens the picker
 * again; this time the contact's details open and the service number's free call button answers
 * with a SIP URI. pickFor follows the started picker, runs the caller's choice and hands the
 * result back to the asking screen.
 */
package com.dalromex.easicall.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.messages.MessagesActivity;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.sip.SipServer;

/** A contact's number picked for another screen: a new message's recipient, a call's transfer target. */
@RunWith(RobolectricTestRunner.class)
public class PickNumberTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void aPickedNumberBecomesTheRecipientOrTheTransferTarget() throws Exception {
		mLauncher.hostProviders();
		// Two numbers make picking the contact show a dialog to choose between them.
		long jan = PhoneBook.add("Jan Kowalski", "0048602333444", "0048225556677");
		Activity threads = PhoneBook.openTab(mLauncher, "messages");
		// Only the first number becomes a service number; its free call button is the transfer
		// target below.
		PhoneBook.usesService(jan, "48602333444", "4800999");

		AppLauncher.press(threads.findViewById(R.id.btn_messages_new));
		AppLauncher.waitFor("a new message", () -> mLauncher.top() instanceof MessagesActivity);
		Activity message = mLauncher.top();
		AppLauncher.press(message.findViewById(R.id.btn_pick_contact));
		// Of the contact's two numbers the user chooses the second.
		pickFor(message, picker -> {
			// Item 1 yields the second number passed to PhoneBook.add, as the assertion after the
			// pick checks.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			return picker;
		});
		assertEquals("0048225556677", ((TextView) message.findViewById(R.id.edt_recipient_number)).getText().toString());
		// The title takes the contact's name, not the number.
		assertEquals("Jan Kowalski", ((TextView) message.findViewById(R.id.activity_title)).getText().toString());

		// The call is made directly, not through the UI, to give the transfer step a call to act
		// on.
		VippieApplication.makeCall(message, SipUri.create(SipServer.TEST_EXTENSION, "", "", ""), Settings.VideoCallMode.AUDIO);
		// The call timer being visible is taken as the call being connected.
		AppLauncher.waitFor("the call", () -> mLauncher.top() instanceof NewCallingActivity
				&& mLauncher.top().findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);
		NewCallingActivity call = (NewCallingActivity) mLauncher.top();
		call.findViewById(R.id.active_call_more).performClick();
		// The transfer entry sits in the options popup, read from the last popup Robolectric
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.active_call_transfer_call).performClick();
		// The contact's details list its numbers; the free call button of the service number picks it.
		Intent target = pickFor(call, picker -> {
			AppLauncher.waitFor("the numbers", () -> mLauncher.top() instanceof ContactInfoActivityPopup);
			Activity numbers = mLauncher.top();
			numbers.findViewById(R.id.contact_numbers_list).findViewById(R.id.vippie_freecall).performClick();
			return numbers;
		});
		// The result carries the service login at the server's host rather than the phone number.
		assertEquals("sip:4800999@127.0.0.1", String.valueOf(target.getParcelableExtra("uri")));
		AppLauncher.press(call.findViewById(R.id.active_call_end));
		// isFinishing turning true shows the end press closed the call screen.
		AppLauncher.waitFor("the call to end", () -> call.isFinishing());
	}

	/**
	 * Runs the picker the screen started: opens its one contact, lets choose do the rest and name the
	 * picker's screen that answers, and hands its result back to the screen, as Android does.
	 */
	private Intent pickFor(Activity screen, java.util.function.UnaryOperator<Activity> choose) {
		// Peeked rather than taken, so followStarted can still start it; the intent is kept as the
		// request the result must answer.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		mLauncher.followStarted();
		Activity picker = mLauncher.top();
		ListView list = (ListView) picker.findViewById(R.id.contacts_list_contacts);
		// The phone book holds one contact, so the list is awaited until it has exactly one row.
		AppLauncher.waitFor("the contact", () -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppLauncher.idle();
		// choose returns the activity whose result counts: the picker itself when it answers from
		// a dialog, or the details popup it opened.
		Activity last = choose.apply(picker);
		AppLauncher.idle();
		// Results are not routed between activities here, so the asking screen receives the
		// answering activity's result code and intent against the original request.
		shadowOf(screen).receiveResult(pick, shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
		AppLauncher.idle();
		// Returned so callers can check the result themselves, as the transfer step does.
		return shadowOf(last).getResultIntent();
	}
}
