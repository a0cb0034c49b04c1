/*
 * Checks the contacts tab against a phone book of four contacts, one with a photo, one without a
 * number and one marked as a service user. It waits for the list, which leaves out the contact
 * with no number, then runs searches by name, digits and number, the service filter, and the offer
 * shown when a search finds nothing: an invitation under the service filter, adding the contact
 * under the all filter. The shown helper reads the names from the list's adapter and is shared
 * with ContactRulesTest.
 */
package com.dalromex.easicall.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.dialer.TellFriendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab with contacts put in the phone book: list with photos, search, filter and empty search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void listsContactsWithNumbersSearchesAndFiltersServiceUsersThenOffersToAddOrInvite() throws Exception {
		mLauncher.hostProviders();
		long jan = PhoneBook.add("Jan Kowalski", "0048602333444");
		PhoneBook.add("Bob Smith", "601222333");
		// The photo is a 7 by 7 PNG, which the icon check below waits for by its width.
		PhoneBook.photo(PhoneBook.add("Anna Nowak", "+48 600 111 222"));
		PhoneBook.add("Ewa Without Number");
		ContactsActivity screen = (ContactsActivity) PhoneBook.openTab(mLauncher, "contacts");
		PhoneBook.usesService(jan, "48602333444", "4800999");
		// The contact with no number is absent, and the names come in alphabetical order.
		AppLauncher.waitFor("the contacts", () -> "Anna Nowak,Bob Smith,Jan Kowalski".equals(shown(screen)));
		ListView list = (ListView) screen.findViewById(R.id.contacts_list_contacts);
		// The photo loads after the row, so the wait is on the first row's icon reaching the
		// photo's width of 7.
		AppLauncher.waitFor("Anna's photo", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.contacts_row_icon_type))
				.getDrawable().getIntrinsicWidth() == 7);

		EditText search = (EditText) screen.findViewById(R.id.contacts_search);
		// '52' begins none of the stored numbers yet finds a contact, so digit search reaches
		// beyond number prefixes; '601' finds the number starting with it.
		String[][] searches = { { "ko", "Jan Kowalski" }, { "52", "Jan Kowalski" }, { "601", "Bob Smith" }, { "", "Anna Nowak,Bob Smith,Jan Kowalski" } };
		for (String[] typed : searches) {
			search.setText(typed[0]);
			assertEquals(typed[0], typed[1], shown(screen));
		}
		// Only the contact marked by usesService passes the service filter.
		AppLauncher.press(screen.findViewById(R.id.contacts_filter_vippie));
		assertEquals("Jan Kowalski", shown(screen));

		TextView offer = (TextView) screen.findViewById(R.id.contacts_invite);
		// With the service filter still on, a search with no match offers an invitation.
		search.setText("zzz");
		assertEquals("", shown(screen));
		assertEquals(View.VISIBLE, offer.getVisibility());
		assertEquals(screen.getString(R.string.menu_invite_to_vippie), offer.getText().toString());
		AppLauncher.press(offer);
		// The invitation starts TellFriendActivity, read back through PhoneBook.started.
		assertEquals(TellFriendActivity.class.getName(), PhoneBook.started().getComponent().getClassName());

		// With all contacts shown, an unknown number offers to add a contact, and the offer's
		// intent carries the typed number as a tel URI.
		AppLauncher.press(screen.findViewById(R.id.contacts_filter_all));
		search.setText("700800900");
		assertEquals(screen.getString(R.string.menu_add_contact), offer.getText().toString());
		AppLauncher.press(offer);
		Intent add = PhoneBook.started();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
		assertEquals("tel:700800900", add.getDataString());
	}

	/** The names the list shows, in order. */
	static String shown(ContactsActivity screen) {
		// Reads the adapter rather than the child views, so rows off screen still count; each item
		// must be a RegularContactEntry.
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.contacts_list_contacts)).getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Joined with commas and no spaces, so an empty list gives the empty string.
			names.append(i > 0 ? "," : "").append(((RegularContactEntry) adapter.getItem(i)).getDisplayName());
		}
		return names.toString();
	}

}
