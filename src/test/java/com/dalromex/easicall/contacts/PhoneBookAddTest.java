/*
 * Checks three ways a number reaches the phone book: typed on the dialpad and added, taken from a
 * calls log entry as a new contact, and added from the number's details screen to a contact the
 * user picks. Each step ends in an intent for the contacts app, read with PhoneBook.started, whose
 * action, data and phone extra are checked. For the pick, the picked contact's URI is delivered
 * back to the details screen by hand, and the edit intent it then starts is checked.
 */
package com.dalromex.easicall.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.callslog.CallsLogActivity;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.jalvatra.sip.SipUri;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A number added to the phone book: typed on the dialpad, or from the calls log as a new contact or to an existing one. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookAddTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void aTypedOrLoggedNumberGoesToTheContactsAppAsANewContactOrIntoAPickedOne() throws Exception {
		mLauncher.hostProviders();
		long jan = PhoneBook.add("Jan Kowalski", "0048602333444");
		DialerTabsActivity tabs = mLauncher.registered("48600100200", "4800321", "pass-123");
		// Puts one call from a number not in the phone book into the log, which the calls tab
		// shows as a single row.
		VippieApplication.getCallLog().add(SipUri.create("int48700800900", "127.0.0.1", "48700800900", ""), 2, 0, new Date());

		DialerActivity dialer = (DialerActivity) tabs.getCurrentActivity();
		Dialpad dialpad = (Dialpad) dialer.findViewById(R.id.dialer_dialpad);
		AppLauncher.type(dialpad, "700");
		AppLauncher.press(dialer.findViewById(R.id.add_contact_icon));
		Intent typed = PhoneBook.started();
		assertEquals(Intent.ACTION_INSERT, typed.getAction());
		// The typed digits go into the insert intent as typed, with no country code added.
		assertEquals("700", typed.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		CallsLogActivity log = (CallsLogActivity) PhoneBook.openTab(mLauncher, "callslog");
		ListView list = log.getListView();
		// The row appears only after the log loads, so it is awaited.
		AppLauncher.waitFor("the missed call", () -> list.getChildCount() == 1);
		list.getChildAt(0).performLongClick();
		// Two menus in turn: the long press menu, then the choice between a new and an existing
		// contact.
		PhoneBook.choose(R.string.menu_add_to_phonebook);
		PhoneBook.choose(R.string.menu_create_new_contact);
		Intent created = PhoneBook.started();
		assertEquals(Intent.ACTION_INSERT, created.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, created.getData());
		// The logged number 48700800900 is handed on as 0048700800900, with a double zero before
		// the international form.
		assertEquals("0048700800900", created.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		list.performItemClick(list.getChildAt(0), 0, 0);
		AppLauncher.waitFor("the number's details", () -> mLauncher.top() instanceof ContactInfoActivity);
		Activity details = mLauncher.top();
		AppLauncher.press(details.findViewById(R.id.contact_add));
		PhoneBook.choose(R.string.menu_choose_existing_contact);
		Intent pick = PhoneBook.started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result points at the contact added first, as a contacts URI built from its id.
		android.net.Uri picked = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, jan);
		// The picker does not run under Robolectric, so its result is delivered to the details
		// screen here.
		shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent edit = PhoneBook.started();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit targets the picked contact and carries the same double-zero number as the new
		// contact path.
		assertEquals(picked, edit.getData());
		assertEquals("0048700800900", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}
}
