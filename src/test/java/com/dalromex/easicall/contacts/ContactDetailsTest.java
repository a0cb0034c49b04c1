/*
 * Drives a contact's details screen from the contacts tab under Robolectric. A contact with two
 * numbers is added, and its second number is marked as a service user's whose own SIP agent
 * registers with the launcher's SIP server. Clicking the contact's row opens the details, and each
 * number's page in the ViewFlow is checked: the service page's free call, video and message
 * buttons, then, after a swipe, the other page's rate check, call and message buttons. The call
 * helper waits first for a new calling screen and then for the followed calls to empty, so each
 * call ends before the next press.
 */
package com.dalromex.easicall.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.messages.ChatPeer;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.widget.viewflow.ViewFlow;
import com.jalvatra.sip.ISipCall;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact's details, opened from the contacts tab: its numbers paged, presence and actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Handed to AppLauncher.followCalls, after which call reads its length to tell when no call is
	 * left; it starts as an empty array so the first read is never null.
	 */
	private final AtomicReference<ISipCall[]> mCalls = new AtomicReference<>(new ISipCall[0]);
	/**
	 * Set only once the test creates the agent, which is why tearDown checks it for null before
	 * stopping it.
	 */
	private ChatPeer mJanAgent;

	@After
	public void tearDown() {
		if (mJanAgent != null) {
			mJanAgent.stop();
		}
		mLauncher.stop();
	}

	@Test
	public void numbersPageWithPresenceOrInviteAndTheirActionsReachCallsMessagesAndRates() throws Exception {
		mLauncher.hostProviders();
		// PhoneBook.add types the first number mobile and the second work; the second is the one
		// marked below as the service number.
		long jan = PhoneBook.add("Jan Kowalski", "0048225556677", "0048602333444");
		ContactsActivity contacts = (ContactsActivity) PhoneBook.openTab(mLauncher, "contacts");
		// The login given here is the user part of the free call and message addresses checked
		// below.
		PhoneBook.usesService(jan, "48602333444", "4800999");
		mLauncher.web().addAccount("48602333444", "4800999", "jan-pass");
		mJanAgent = new ChatPeer("4800999", "jan-pass", mLauncher.sip().getPort());
		mJanAgent.register(3600);
		AppLauncher.waitFor("Jan's agent registered", () -> mLauncher.sip().isRegistered("4800999"));
		// From here mCalls follows the app's calls, which call() needs to see each call end.
		AppLauncher.followCalls(mCalls);
		ListView list = (ListView) contacts.findViewById(R.id.contacts_list_contacts);
		// The list fills after the phone book loads, so the row is waited for rather than clicked
		// at once.
		AppLauncher.waitFor("the contact's row", () -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppLauncher.waitFor("the details", () -> mLauncher.top() instanceof ContactInfoActivity);
		ContactInfoActivity info = (ContactInfoActivity) mLauncher.top();
		assertEquals("Jan Kowalski", ((TextView) info.findViewById(R.id.contact_info_name)).getText().toString());

		// The service number comes first, with presence and free actions.
		ViewFlow numbers = (ViewFlow) info.findViewById(R.id.contact_numbers_list);
		// Two numbers give two pages, and the service number sits at index 0 although it was added
		// second.
		assertEquals(2, numbers.getViewsCount());
		View page = numbers.getChildAt(0);
		assertEquals("0048602333444", text(page, R.id.contacts_info_numbers_number));
		assertEquals(View.VISIBLE, info.findViewById(R.id.contact_info_presence_text_section).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.contact_info_invite_section).getVisibility());
		// Free calls go to the user, whose agent is busy.
		call(page.findViewById(R.id.vippie_freecall), "sip:4800999@", false);
		// Exactly one INVITE reached the agent, so the free call went over SIP to the login rather
		// than to the phone number.
		assertEquals(1, mJanAgent.got("INVITE").size());
		// The details screen, shown again after the call, makes its pages anew.
		call(numbers.getChildAt(0).findViewById(R.id.vippie_freevid), "sip:4800999@", true);
		AppLauncher.press(numbers.getChildAt(0).findViewById(R.id.vippie_freesms));
		assertStarted(MessagesActivity.class, "4800999");

		// After the swipe the second page is current and the presence section gives way to the
		// invite section, as that number has no service user.
		swipeLeft(numbers);
		assertEquals(1, numbers.getCurrentAdapterIndex());
		page = numbers.getChildAt(1);
		assertEquals(View.GONE, info.findViewById(R.id.contact_info_presence_text_section).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.contact_info_invite_section).getVisibility());
		AppLauncher.press(page.findViewById(R.id.call_checkrate_check));
		// The pages are made anew with the rate.
		AppLauncher.waitFor("the call rate", () -> numbers.getChildAt(1).findViewById(R.id.call_rate).getVisibility() == View.VISIBLE);
		// The page read before the rate arrived has been replaced, so it is looked up again.
		page = numbers.getChildAt(1);
		assertEquals("0.03", text(page, R.id.call_rate));
		// The plain number is called with the int prefix and the number without its leading zeros:
		// 0048225556677 becomes int48225556677.
		call(page.findViewById(R.id.contact_int_call), "sip:int48225556677@", false);
		AppLauncher.press(numbers.getChildAt(1).findViewById(R.id.contact_int_sms));
		assertStarted(MessagesActivity.class, "int48225556677");
	}

	/** Presses the call button: the calling screen starts for the call, which then ends (busy, or not reached). */
	private void call(View button, String address, boolean video) {
		// The last calling screen before the press; the wait compares against it, so a second call
		// in the same test counts only once a new screen has started.
		NewCallingActivity before = mLauncher.last(NewCallingActivity.class);
		AppLauncher.press(button);
		AppLauncher.waitFor("the calling screen", () -> mLauncher.last(NewCallingActivity.class) != before);
		android.content.Intent screen = mLauncher.last(NewCallingActivity.class).getIntent();
		// The address is checked only as a substring of the extras' string form, so the host after
		// @ is not pinned.
		assertTrue(String.valueOf(screen.getExtras()).contains(address));
		// The default is the opposite of the expected value, so a missing extra fails instead of
		// passing.
		assertEquals(video, screen.getBooleanExtra("EXTRA_CALL_VIDEO", !video));
		// Both conditions are needed so that the next button press lands on the details screen,
		// not on a closing calling screen.
		AppLauncher.waitFor("the call to end", () -> mCalls.get().length == 0 && !(mLauncher.top() instanceof NewCallingActivity));
		// The screen under it shows again.
		AppLauncher.idle();
	}

	private static void assertStarted(Class<? extends Activity> screen, String login) {
		// Takes the next recorded start from the shadow application, so each check consumes one
		// start and starts are checked in order.
		android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertTrue(String.valueOf(started.getExtras()).contains(login));
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** A finger's drag from right to left across the view. */
	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		// x runs from 10 px inside the right edge through a short first move to 10 px from the
		// left, at y 10; for a 480 px wide view that is 470, 420, 10, 10.
		float[] xs = { view.getWidth() - 10, view.getWidth() - 60, 10, 10 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++) {
			// All events share the down time t and are spaced 30 ms apart; each is dispatched
			// straight to the view, so its own touch handling decides the page change.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, actions[i], xs[i], 10, 0));
		}
		// Lets the queued page change settle before the caller reads the current index.
		AppLauncher.idle();
	}
}
