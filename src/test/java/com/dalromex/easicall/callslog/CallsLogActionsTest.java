package com.dalromex.easicall.callslog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.contacts.ContactInfoActivity;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.widget.LinearListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An entry of the calls log tab: call back, message, its details with its calls, delete. */
@RunWith(RobolectricTestRunner.class)
public class CallsLogActionsTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void anEntryCallsBackMessagesShowsItsCallsAndIsDeleted() throws Exception {
		mLauncher.hostProviders();
		PhoneBook.add("Jan Kowalski", "0048602333444");
		mLauncher.registered("48600100200", "4800321", "pass-123");
		CallsLogTest.logged("4800999", "48602333444", 1, 60, 3);
		CallsLogTest.logged("4800999", "48602333444", 0, 30, 2);
		CallsLogTest.logged("int48700800900", "48700800900", 2, 0, 1);
		CallsLogActivity screen = (CallsLogActivity) PhoneBook.openTab(mLauncher, "callslog");
		ListView list = screen.getListView();
		AppLauncher.waitFor("the rows", () -> position(list, "Unknown 48700800900") == 0);

		entryMenu(list, "Jan Kowalski (2) 48602333444", R.string.menu_call);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("sip:4800999@127.0.0.1", String.valueOf(call.getExtras().get("EXTRA_CALL_URI")));
		// Nobody has the login: the call ends and shows up first in the log.
		AppLauncher.waitFor("the call back in the log", () -> position(list, "Jan Kowalski 48602333444") == 0
				&& !(mLauncher.top() instanceof com.dalromex.easicall.dialer.NewCallingActivity));

		entryMenu(list, "Unknown 48700800900", R.string.menu_send_msg);
		Intent message = PhoneBook.started();
		assertEquals(MessagesActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("int48700800900", message.getStringExtra("EXTRA_LOGIN"));

		// The details of a row show the calls grouped in it.
		int jan = position(list, "Jan Kowalski (2) 48602333444");
		list.performItemClick(list.getChildAt(jan), jan, 0);
		AppLauncher.waitFor("the details", () -> mLauncher.top() instanceof ContactInfoActivity);
		ContactInfoActivity info = (ContactInfoActivity) mLauncher.top();
		assertEquals("Jan Kowalski", ((TextView) info.findViewById(R.id.contact_info_name)).getText().toString());
		assertEquals(1, ((LinearListView) info.findViewById(R.id.contact_callog_incoming)).getAdapter().getCount());
		assertEquals(1, ((LinearListView) info.findViewById(R.id.contact_callog_outgoing)).getAdapter().getCount());
		info.finish();

		entryMenu(list, "Unknown 48700800900", R.string.menu_delete);
		// The calls on either side of it, to one number, come together in one row.
		AppLauncher.waitFor("the row to go", () -> list.getAdapter().getCount() == 1 && position(list, "Jan Kowalski (3) 48602333444") == 0);
	}

	/** Long-presses the row and picks the item of its menu. */
	private static void entryMenu(ListView list, String row, int item) {
		list.getChildAt(position(list, row)).performLongClick();
		PhoneBook.choose(item);
	}

	/** The position of the row showing the name and number, or -1. */
	private static int position(ListView list, String row) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			String shown = ((TextView) child.findViewById(R.id.calllog_row_name)).getText() + " "
					+ ((TextView) child.findViewById(R.id.calllog_row_number)).getText();
			if (shown.equals(row)) {
				return i;
			}
		}
		return -1;
	}
}
