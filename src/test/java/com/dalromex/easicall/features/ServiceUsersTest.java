/*
 * Runs the whole app, signed up and registered through the launcher with a phone book of given
 * contacts. It checks what the app shows for contacts who have service accounts: their presence in
 * the contacts list, details, chat and calls log, their marking and filtering after the phone book
 * upload, and their avatars. row() waits for a contact's name to appear and climbs to its list
 * row, and tap() clicks that row through its ListView. The last test drives the image repository
 * directly, holding its loader on latches to place a second request in the middle of a load.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactInfoActivity;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.features.avatar.AvatarManager;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.util.ImageRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.web.WebServer;

/**
 * Other users of the service among the phone book's contacts, from the app's start against the
 * stand-ins: found by the uploaded phone book, their presence and avatars shown; and the image
 * loading that avatars rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceUsersTest {

	/**
	 * The own login and the other account's login. Each account's number matches a phone book
	 * number given to start().
	 */
	private static final String LOGIN = "4800911", ANNA = "4800912";

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void presenceIsPublishedAndOthersPresenceShowsAndChangesInContactsDetailsChatAndCallsLog() {
		// The other account exists before start, so the phone book upload can match it.
		mLauncher.web().addAccount("48600100912", ANNA, "anna-pass");
		mLauncher.sip().setPresence(ANNA, true, "At work");
		DialerTabsActivity tabs = start("Anna", "+48600100912", "Bob", "+442070000000");
		// The app's own presence reaches the SIP side as PIDF with basic "open".
		AppLauncher.waitFor("own presence published", () -> String.valueOf(mLauncher.sip().getPresence(LOGIN)).contains("<basic>open</basic>"));

		tabs.getTabHost().setCurrentTabByTag("contacts");
		AppLauncher.waitFor("Anna's presence in the contacts list", () -> text(row(tabs, "Anna"), R.id.contacts_row_presence).equals("At work"));
		// A contact without an account gets no status icon.
		assertEquals(View.GONE, row(tabs, "Bob").findViewById(R.id.contacts_row_status_icon).getVisibility());
		mLauncher.sip().setPresence(ANNA, false, "Gone home");
		AppLauncher.waitFor("the change in the list", () -> text(row(tabs, "Anna"), R.id.contacts_row_presence).equals("Gone home"));

		tap(row(tabs, "Anna"));
		AppLauncher.waitFor("the details", () -> mLauncher.top() instanceof ContactInfoActivity);
		ContactInfoActivity details = (ContactInfoActivity) mLauncher.top();
		assertEquals("Gone home", text(details.getWindow().getDecorView(), R.id.contact_info_status));
		// Opens the chat, whose title also follows presence changes.
		details.findViewById(R.id.vippie_freesms).performClick();
		AppLauncher.waitFor("the chat", () -> mLauncher.top() instanceof MessagesActivity);
		mLauncher.sip().setPresence(ANNA, true, "Back");
		AppLauncher.waitFor("the change in the chat's title", () -> PhoneBook.findText(mLauncher.top().getWindow().getDecorView(), "Back") != null);
		mLauncher.top().finish();

		details.findViewById(R.id.vippie_freecall).performClick();
		// The wait holds until a calls log entry exists and the details screen is back on top.
		AppLauncher.waitFor("the call to end", () -> VippieApplication.getCallLog().fetch().length > 0 && mLauncher.top() == details);
		details.finish();
		tabs.getTabHost().setCurrentTabByTag("callslog");
		AppLauncher.waitFor("presence in the calls log", () -> row(tabs, "Anna").findViewById(R.id.calls_log_row_status_icon).isShown());
	}

	@Test
	public void phoneBookIsUploadedAndContactsWithAccountsAreMarkedAsUsers() {
		mLauncher.web().addAccount("48600100912", ANNA, "anna-pass");
		DialerTabsActivity tabs = start("Anna", "+48600100912", "Bob", "+442070000000");
		// The server holds both uploaded contacts.
		AppLauncher.waitFor("the phone book on the server", () -> mLauncher.web().findByLogin(LOGIN).contacts.size() == 2);

		tabs.getTabHost().setCurrentTabByTag("contacts");
		AppLauncher.waitFor("Anna marked as a user", () -> row(tabs, "Anna").findViewById(R.id.contacts_actions).isShown());
		assertFalse(row(tabs, "Bob").findViewById(R.id.contacts_actions).isShown());
		// The users-only filter removes the contact without an account from the list.
		tabs.getCurrentActivity().findViewById(R.id.contacts_filter_vippie).performClick();
		AppLauncher.idle();
		assertNotNull(row(tabs, "Anna"));
		assertNull(PhoneBook.findText(tabs.getCurrentActivity().getWindow().getDecorView(), "Bob"));
	}

	@Test
	public void usersAvatarsShowInTheContactsListAndDetails() {
		WebServer.Account anna = mLauncher.web().addAccount("48600100912", ANNA, "anna-pass");
		// A 9 by 7 picture, so a shown width of 9 proves the drawable is this avatar.
		Bitmap picture = Bitmap.createBitmap(9, 7, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		anna.avatar = png.toByteArray();
		anna.avatarTs = "2026-01-02T03:04:05";
		// Deleting cached avatar files forces the avatar to be fetched from the server.
		for (String file : new String[] { ANNA + ".jpg", ANNA + "_thumbnail.jpg" }) {
			new File(AvatarManager.AvatarsFolder + file).delete();
		}
		DialerTabsActivity tabs = start("Anna", "+48600100912");

		tabs.getTabHost().setCurrentTabByTag("contacts");
		AppLauncher.waitFor("the avatar in the list", () -> width(row(tabs, "Anna").findViewById(R.id.contacts_row_icon_type)) == 9);
		tap(row(tabs, "Anna"));
		AppLauncher.waitFor("the details", () -> mLauncher.top() instanceof ContactInfoActivity);
		AppLauncher.waitFor("the avatar in the details", () -> width(mLauncher.top().findViewById(R.id.avatar_image)) == 9);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anAvatarAskedForWhileItLoadsIsLoadedAgainForThatRequest() throws Exception {
		// Stands for the file the loader reads; it is empty when the first load starts.
		AtomicReference<Bitmap> onDisk = new AtomicReference<>();
		// read signals that the loader has started, release lets it return, and ready signals that
		// the callback ran.
		CountDownLatch read = new CountDownLatch(1), release = new CountDownLatch(1), ready = new CountDownLatch(1);
		ImageRepository<String> images = new ImageRepository<String>(new ImageRepository.IImageLoader[] { new ImageRepository.IImageLoader<String>() {
			@Override
			public Bitmap load(String key) {
				Bitmap bitmap = onDisk.get();
				read.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return bitmap;
			}

			@Override
			public boolean cachingAllowed() {
				return true;
			}
		} });
		AtomicReference<Bitmap> got = new AtomicReference<>();
		// The first request has no callback and returns null, since nothing is cached. It starts a
		// load that blocks on release.
		assertNull(images.requestImage(ANNA, null));
		read.await(10, TimeUnit.SECONDS);
		// The download ends while the first load, which found nothing, is under way.
		onDisk.set(Bitmap.createBitmap(9, 7, Bitmap.Config.ARGB_8888));
		// A request made during that load also returns null. The test expects it to get its own
		// load, which finds the bitmap now on disk and calls back.
		assertNull(images.requestImage(ANNA, (key, bitmap) -> { got.set(bitmap); ready.countDown(); }));
		release.countDown();
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		// The callback receives the very bitmap placed on disk, not the first load's empty result.
		assertEquals(onDisk.get(), got.get());
	}

	/** The width of the picture the image view shows, 0 for none. */
	private static int width(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	/** Signs up, puts the contacts (name, number...) in the phone book, starts the app and waits for it registered. */
	private DialerTabsActivity start(String... namesAndNumbers) {
		mLauncher.signedUp("48600100911", LOGIN, "pass-911");
		return PhoneBook.start(mLauncher, namesAndNumbers);
	}

	/** The contacts list's row of the name, once shown. */
	private static View row(DialerTabsActivity tabs, String name) {
		View[] found = new View[1];
		// Assigning inside the condition keeps the found view once waitFor succeeds.
		AppLauncher.waitFor(name + "'s row", () -> (found[0] = PhoneBook.findText(tabs.getCurrentActivity().getWindow().getDecorView(), name)) != null);
		View row = found[0];
		// Climbs from the text view to the ListView's direct child, which is the row.
		while (!(row.getParent() instanceof android.widget.ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** A tap on a list's row. */
	private static void tap(View row) {
		android.widget.ListView list = (android.widget.ListView) row.getParent();
		// performItemClick needs the position and id that the adapter gives this row.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppLauncher.idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
