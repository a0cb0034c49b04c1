/*
 * Tests the calls log tab: five calls are seeded with logged(), then the tab's grouped rows and
 * total time are checked in the all, incoming, outgoing and missed views, everything is deleted,
 * and a real call must appear. logged() and rows() are package-level statics that the other calls
 * log tests also use. Rows are read through the adapter and options are picked by calling
 * onOptionsItemSelected with these ids.
 */
package com.dalromex.easicall.callslog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.PhoneBook;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calls log tab: its views of the calls with their total time, delete all, and a real call showing up. */
@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

	/**
	 * The item ids passed to onOptionsItemSelected.
	 */
	private static final int MENU_VIEW = 0, MENU_TOTAL_TIME = 1, MENU_DELETE_ALL = 2;

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void viewsAllIncomingOutgoingAndMissedWithTotalTimeThenDeletesAllAndShowsARealCall() throws Exception {
		mLauncher.hostProviders();
		PhoneBook.add("Anna Nowak", "+48600111222");
		mLauncher.registered("48600100200", "4800321", "pass-123");
		// Type 0 is incoming, 1 outgoing and 2 missed, as the types mirrored to Android's log in
		// CallsLogRulesTest show; the last argument is hours ago.
		logged("4800999", "48602333444", 1, 60, 5);
		logged("4800999", "48602333444", 0, 30, 4);
		logged("int48600111222", "48600111222", 2, 0, 3);
		logged("int48600111222", "48600111222", 0, 45, 2);
		logged("int48600111222", "48600111222", 0, 15, 1);
		CallsLogActivity screen = (CallsLogActivity) PhoneBook.openTab(mLauncher, "callslog");

		// Newest first: Anna's calls 1, 2 and 3 hours old make one row (3), and the two older
		// calls make another (2).
		AppLauncher.waitFor("the calls", () -> "Anna Nowak (3) 48600111222|Unknown (2) 48602333444".equals(rows(screen)));
		// The total of all talk time is 60+30+45+15 = 150 s, which is 00:02:30.
		assertEquals("00:02:30", totalTime(screen));
		String[][] views = { { "Anna Nowak (2) 48600111222|Unknown 48602333444", "00:01:30" },
				{ "Unknown 48602333444", "00:01:00" } };
		for (int i = 0; i < views.length; i++) {
			menu(screen, MENU_VIEW);
			// Items 1 and 2 of the view dialog; the expected rows show incoming (45+15+30 = 90 s,
			// 00:01:30) and then outgoing (60 s).
			org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i + 1);
			String expected = views[i][0];
			AppLauncher.waitFor(expected, () -> expected.equals(rows(screen)));
			assertEquals(views[i][1], totalTime(screen));
		}
		AppLauncher.press(screen.findViewById(R.id.call_log_filter_missed));
		AppLauncher.waitFor("the missed call", () -> "Anna Nowak 48600111222".equals(rows(screen)));

		// Back in the in/out view, so delete all is not limited to missed calls as it is in the
		// missed view.
		AppLauncher.press(screen.findViewById(R.id.call_log_filter_in_out));
		menu(screen, MENU_DELETE_ALL);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TextView message = (TextView) screen.findViewById(R.id.calllog_message);
		AppLauncher.waitFor("the empty log", () -> rows(screen).isEmpty() && message.getVisibility() == View.VISIBLE);
		assertEquals(screen.getString(R.string.calllog_empty_list), message.getText().toString());

		// A call to a number with an empty host must end up in the log as an unknown number.
		VippieApplication.makeCall(screen, SipUri.create("4899999", "", "", ""), Settings.VideoCallMode.AUDIO);
		AppLauncher.waitFor("the call in the log", () -> "Unknown 4899999".equals(rows(screen)));
	}

	/** Puts a call in the log as the calls code does when a call ends. */
	static void logged(String user, String number, int type, int seconds, int hoursAgo) {
		// The date is now minus hoursAgo hours; the multiplication is done in long, so 5 hours
		// gives 18,000,000 ms.
		VippieApplication.getCallLog().add(SipUri.create(user, "127.0.0.1", number, ""), type, seconds,
				new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
	}

	private static void menu(CallsLogActivity screen, int item) {
		screen.onOptionsItemSelected(new RoboMenuItem(item));
		// Lets the dialog or list update that the item started run before the caller checks it.
		AppLauncher.idle();
	}

	private static String totalTime(CallsLogActivity screen) {
		menu(screen, MENU_TOTAL_TIME);
		// The shadow is taken before dismissing, and its message is read afterwards.
		ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return dialog.getMessage().toString();
	}

	/** The rows' names and numbers as the list draws them, joined by "|". */
	static String rows(CallsLogActivity screen) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView builds each row afresh from the adapter, so rows that are not
			// laid out on screen count too.
			View row = adapter.getView(i, null, list);
			// "|" goes only between rows, so an empty log gives "".
			rows.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.calllog_row_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.calllog_row_number)).getText());
		}
		return rows.toString();
	}
}
