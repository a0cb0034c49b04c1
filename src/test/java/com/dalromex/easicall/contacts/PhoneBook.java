package com.dalromex.easicall.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.VippieApplication;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helpers: the phone book's rows as a contacts app puts them in, the app opened on a tab, and
 * what the user meets there: the screens it starts, the dialogs it shows.
 */
public class PhoneBook {

	/**
	 * Adds a contact in one batch, as contacts apps do, its numbers typed mobile, work, home in turn;
	 * returns its id.
	 */
	public static long add(String name, String... numbers) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		int[] types = { Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_HOME };
		for (int i = 0; i < numbers.length; i++) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, numbers[i])
					.withValue(Phone.TYPE, types[i]).build());
		}
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	/** Gives the contact a photo, a 7-pixel square, as contacts apps store it. */
	public static void photo(long contactId) {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(7, 7, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(Data.RAW_CONTACT_ID, contactId);
		values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/** The service tells the app (a siplink "contacts add") that the number belongs to its user. */
	public static void usesService(long contactId, String number, String login) {
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().onNewToAdd(
				"{\"phones\":[{\"id\":" + contactId + ",\"n\":" + number + ",\"l\":" + login + ",\"os\":\"and\"}]}");
	}

	/** The next screen the app asked for and the launcher has not started. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Picks the item of the dialog on top (a list dialog or a menu). */
	public static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			if (String.valueOf(dialog.getListView().getAdapter().getItem(i)).equals(RuntimeEnvironment.getApplication().getString(item))) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		AppLauncher.idle();
	}

	/** The registered app with the tab shown; returns the tab's screen. */
	public static android.app.Activity openTab(AppLauncher launcher, String tag) {
		DialerTabsActivity tabs = launcher.registered("48600100200", "4800321", "pass-123");
		tabs.getTabHost().setCurrentTabByTag(tag);
		AppLauncher.idle();
		return tabs.getCurrentActivity();
	}

	/**
	 * Starts the app of the account signed up on the stand-ins, with the contacts (name, number...)
	 * in the host's phone book, and waits for the dialer, registered.
	 */
	public static DialerTabsActivity start(AppLauncher launcher, String... namesAndNumbers) {
		launcher.hostProviders();
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			try {
				add(namesAndNumbers[i], namesAndNumbers[i + 1]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return launcher.atRest();
	}

	/** The shown text view whose text has the text in it, or null. */
	public static View findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
