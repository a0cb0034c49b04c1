/*
 * Checks how the contacts list matches numbers written in different notations, with the country
 * code set to 48. Four contacts get numbers in plus, leading zero, bare and double-zero form, and
 * each is marked as a service user under its international number; a fifth has a foreign number.
 * The test then checks the service filter, the search box, VippieApplication.getDisplayName
 * lookups, and that the list follows rows added to and deleted from the phone book.
 */
package com.dalromex.easicall.contacts;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.settings.SettingsEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the contacts list rests on: numbers matched in any notation, search, phone book changes. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

	/**
	 * Every contact in the order the list shows them; an empty search must bring back this whole
	 * list.
	 */
	private static final String ALL = "Adam Plus,Beata Trunk,Cezary Bare,Dorota Intl,Ewa London";

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void numbersMatchInAnyNotationSearchTakesNamesKeypadAndNumbersAndTheListFollowsThePhoneBook() throws Exception {
		mLauncher.hostProviders();
		// Set before any number is added, so the bare and leading-zero numbers can be matched with
		// the international forms the service reports.
		AppLauncher.setSetting(SettingsEditor.KEY_COUNTRY_CODE, "48");
		String[] numbers = { "+48 602-333-444", "0602333555", "602333666", "0048602333777" };
		String[] names = { "Adam Plus", "Beata Trunk", "Cezary Bare", "Dorota Intl" };
		long[] ids = new long[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			ids[i] = PhoneBook.add(names[i], numbers[i]);
		}
		PhoneBook.add("Ewa London", "+44 20 7946 0000");
		ContactsActivity screen = (ContactsActivity) PhoneBook.openTab(mLauncher, "contacts");
		for (int i = 0; i < numbers.length; i++) {
			// i from 0 to 3 gives service numbers 48602333444, ...555, ...666 and ...777 and
			// logins 480090 to 480093, each the international form of that contact's number.
			PhoneBook.usesService(ids[i], "48602333" + (444 + 111 * i), "48009" + i);
		}
		AppLauncher.waitFor("the contacts", () -> ALL.equals(ContactsListTest.shown(screen)));

		// The service knows the numbers in international form; the phone book has them in any.
		AppLauncher.press(screen.findViewById(R.id.contacts_filter_vippie));
		// All four contacts pass the filter, so each notation matched its service number.
		assertEquals("Adam Plus,Beata Trunk,Cezary Bare,Dorota Intl", ContactsListTest.shown(screen));
		AppLauncher.press(screen.findViewById(R.id.contacts_filter_all));
		// Any word of the name; a number as stored, with or without its plus.
		EditText search = (EditText) screen.findViewById(R.id.contacts_search);
		// Number searches match from the start with or without the plus: '44' finds only the +44
		// number although another stored number has 44 inside it.
		String[][] searches = { { "intl", "Dorota Intl" }, { "+48", "Adam Plus" }, { "44", "Ewa London" }, { "", ALL } };
		for (String[] typed : searches) {
			search.setText(typed[0]);
			// The typed text is the failure message, naming the search that failed.
			assertEquals(typed[0], typed[1], ContactsListTest.shown(screen));
		}
		// A number in another notation finds its contact's name.
		String[][] lookups = { { "48602333444", "Adam Plus" }, { "+48602333777", "Dorota Intl" }, { "602333666", "Cezary Bare" },
				{ "500100200", "500100200" } };
		for (String[] lookup : lookups) {
			// A number with no contact comes back unchanged as its own display name.
			assertEquals(lookup[0], lookup[1], VippieApplication.getDisplayName(lookup[0]));
		}

		PhoneBook.add("Filip New", "500600700");
		// Deletes the third contact's raw row directly through the resolver, outside the app.
		RuntimeEnvironment.getApplication().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + " = ?",
				new String[] { String.valueOf(ids[2]) });
		// The open list must show both the added and the removed contact without the screen being
		// reopened.
		AppLauncher.waitFor("the phone book's changes", () -> "Adam Plus,Beata Trunk,Dorota Intl,Ewa London,Filip New".equals(ContactsListTest.shown(screen)));
	}
}
