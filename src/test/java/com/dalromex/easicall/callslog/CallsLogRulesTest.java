package com.dalromex.easicall.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.settings.SettingsEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the calls log rests on: grouping, Android's call log, the add offer, the missed view. */
@RunWith(RobolectricTestRunner.class)
public class CallsLogRulesTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void neighboursGroupAndroidLogMirrorsAddIsOfferedForStrangersAndTheMissedViewKeepsToItself() throws Exception {
		mLauncher.hostProviders();
		PhoneBook.add("Anna Nowak", "+48600111222");
		mLauncher.registered("48600100200", "4800321", "pass-123");
		CallsLogTest.logged("int48600111222", "48600111222", 0, 10, 5);
		CallsLogTest.logged("int48600111222", "48600111222", 2, 0, 4);
		CallsLogTest.logged("int48700800900", "48700800900", 2, 0, 3);
		CallsLogTest.logged("int48600111222", "48600111222", 1, 20, 2);
		AppLauncher.setSetting(SettingsEditor.KEY_NATIVE_CALLLOG, "false");
		CallsLogTest.logged("int48700800900", "48700800900", 3, 0, 1);
		CallsLogActivity screen = (CallsLogActivity) PhoneBook.openTab(mLauncher, "callslog");

		// Only neighbouring calls of one number share a row.
		AppLauncher.waitFor("the calls", () -> ("Unknown 48700800900|Anna Nowak 48600111222|Unknown 48700800900|"
				+ "Anna Nowak (2) 48600111222").equals(CallsLogTest.rows(screen)));
		// Android's call log got the calls made while the setting was on, as Android types them.
		Cursor calls = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE }, null, null, CallLog.Calls.DATE);
		StringBuilder mirrored = new StringBuilder();
		while (calls.moveToNext()) {
			mirrored.append(calls.getString(0)).append(':').append(calls.getInt(1)).append(' ');
		}
		calls.close();
		assertEquals("0048600111222:1 0048600111222:3 0048700800900:3 0048600111222:2 ", mirrored.toString());
		// Adding to the phone book is offered for numbers not in it.
		ListView list = screen.getListView();
		assertTrue(menuOf(list, 0).contains(screen.getString(R.string.menu_add_to_phonebook)));
		assertFalse(menuOf(list, 1).contains(screen.getString(R.string.menu_add_to_phonebook)));

		// The missed view has no total time, and deleting all there deletes the missed calls only.
		AppLauncher.press(screen.findViewById(R.id.call_log_filter_missed));
		AppLauncher.waitFor("the missed calls", () -> "Unknown 48700800900|Anna Nowak 48600111222".equals(CallsLogTest.rows(screen)));
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(1).isVisible());
		screen.onOptionsItemSelected(new RoboMenuItem(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.waitFor("no missed calls", () -> CallsLogTest.rows(screen).isEmpty()
				&& screen.findViewById(R.id.calllog_message).getVisibility() == View.VISIBLE);
		AppLauncher.press(screen.findViewById(R.id.call_log_filter_in_out));
		AppLauncher.waitFor("the other calls", () -> "Unknown 48700800900|Anna Nowak (2) 48600111222".equals(CallsLogTest.rows(screen)));
	}

	/** The items of the row's menu, opened by a long press and closed again. */
	private static String menuOf(ListView list, int row) {
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.append(menu.getListView().getAdapter().getItem(i)).append('|');
		}
		menu.dismiss();
		return items.toString();
	}
}
