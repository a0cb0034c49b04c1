/*
 * Exercises the screens reached from the settings through the running app: the profile editor and
 * user name, the user search with avatar thumbnails, and the intro gallery. Each test registers an
 * account through AppLauncher, whose web server holds each account's profile as JSON that the test
 * fills before a screen reads it and checks after a save. openSettings() opens the settings from
 * the dialer's menu and waits for them on top; type() fills an edit-text preference's dialog and
 * presses OK. SettingsTest reuses both static helpers, and tearDown() stops the launcher after
 * each test.
 */
package com.dalromex.easicall.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.features.avatar.AvatarManager;
import com.dalromex.easicall.features.intro.IntroActivity;
import com.dalromex.easicall.features.profile.DetailsActivity;
import com.dalromex.easicall.features.search.UserSearchActivity;
import com.dalromex.easicall.widget.SlowGallery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.web.WebServer;

/**
 * The screens reached from the settings (opened from the dialer's menu): the profile, user search
 * and the intro.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

	private static final String LOGIN = "4800555";

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Set by each test from registered() before any helper opens the settings.
	 */
	private DialerTabsActivity mTabs;

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void theProfileIsReadEditedAndSavedAndTheUserNameSet() throws Exception {
		mTabs = mLauncher.registered("48600100556", LOGIN, "pass-555");
		JSONObject profile = mLauncher.web().findByLogin(LOGIN).profile;
		// The profile is filled on the server before the settings open, so the screens must show
		// what they read from it; the second account below already holds "bob_b".
		profile.put("fn", "Anna").put("ln", "Nowak").put("co", "PL").put("ci", "Krakow").put("sx", "f").put("bd", "1990-05-17")
				.put("un", "anna_n");
		mLauncher.web().addAccount("48600100557", "4800557", "pass-557").profile.put("un", "bob_b");
		SettingsActivity settings = openSettings();
		EditTextPreference username = (EditTextPreference) settings.findPreference("settings_key_profile_username");
		// The user name arrives after the settings open, so the test waits for the preference to
		// show it.
		AppLauncher.waitFor("the user name read", () -> "anna_n".equals(username.getText()));

		settings.findPreference("settings_key_profile_details").performClick(settings.getPreferenceScreen());
		AppLauncher.waitFor("the details", () -> mLauncher.top() instanceof DetailsActivity);
		DetailsActivity details = (DetailsActivity) mLauncher.top();
		EditText firstName = (EditText) details.findViewById(R.id.profile_first_name_val);
		assertEquals("Anna", firstName.getText().toString());
		// The stored code "f" is shown as the female label, not as the raw code.
		assertEquals(details.getString(R.string.profile_sex_female), ((TextView) details.findViewById(R.id.profile_sex_val)).getText());
		firstName.setText("Anne");
		((EditText) details.findViewById(R.id.profile_city_val)).setText("Warsaw");
		// Back, as the activity finishes on it (Robolectric's back press ends it without its finish()).
		details.finish();
		AppLauncher.idle();
		// Delivers the details screen's result to the settings by hand; that result is what makes
		// the settings send the edited profile to the server.
		shadowOf(settings).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		AppLauncher.waitFor("the profile saved", () -> "Warsaw".equals(profile.optString("ci")));
		// Fields not edited keep their values, and the birthday goes back in the form it was read
		// in.
		assertEquals("Anne Nowak PL f 1990-05-17", String.join(" ", profile.getString("fn"), profile.getString("ln"),
				profile.getString("co"), profile.getString("sx"), profile.getString("bd")));
		AppLauncher.waitFor("the saved toast", () -> settings.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));

		// A name another account holds is refused with a toast; a free one is then stored in the
		// profile.
		type(settings, "settings_key_profile_username", "bob_b");
		AppLauncher.waitFor("the name refused", () -> settings.getString(R.string.profile_username_used).equals(ShadowToast.getTextOfLatestToast()));
		type(settings, "settings_key_profile_username", "anna_nowak");
		AppLauncher.waitFor("the name set", () -> "anna_nowak".equals(profile.optString("un")));
	}

	@Test
	public void aProfileWhoseBirthdayDoesNotParseIsStillEditedAndSaved() throws Exception {
		mTabs = mLauncher.registered("48600100556", LOGIN, "pass-555");
		JSONObject profile = mLauncher.web().findByLogin(LOGIN).profile;
		// A birthday not in the year-first form used above; the city edit must still reach the
		// server.
		profile.put("bd", "17.05.1990").put("un", "anna_n");
		SettingsActivity settings = openSettings();
		AppLauncher.waitFor("the profile read", () -> "anna_n".equals(((EditTextPreference) settings.findPreference("settings_key_profile_username")).getText()));
		settings.findPreference("settings_key_profile_details").performClick(settings.getPreferenceScreen());
		AppLauncher.waitFor("the details", () -> mLauncher.top() instanceof DetailsActivity);
		DetailsActivity details = (DetailsActivity) mLauncher.top();
		((EditText) details.findViewById(R.id.profile_city_val)).setText("Warsaw");
		details.finish();
		AppLauncher.idle();
		shadowOf(settings).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		AppLauncher.waitFor("the profile saved", () -> "Warsaw".equals(profile.optString("ci")));
	}

	@Test
	public void userSearchListsUsersWithThumbnailsAndABlankQueryGetsTheError() throws Exception {
		mTabs = mLauncher.registered("48600100555", LOGIN, "pass-555");
		WebServer.Account anna = mLauncher.web().addAccount("48600100661", "4800661", "pass-661");
		anna.profile.put("fn", "Anna").put("ln", "Kowal").put("co", "PL");
		Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.PNG, 100, png);
		anna.avatar = png.toByteArray();
		mLauncher.web().addAccount("48600100662", "4800662", "pass-662").profile.put("fn", "Jan").put("ln", "Kowalski");
		// The thumbnail and its folder are removed first (the folder only if empty), so a file
		// there later can only come from this search.
		File thumbnail = new File(AvatarManager.AvatarsFolderTemp + "4800661_thumbnail.jpg");
		thumbnail.delete();
		thumbnail.getParentFile().delete();

		settings("settings_key_user_search");
		AppLauncher.waitFor("the search", () -> mLauncher.top() instanceof UserSearchActivity);
		UserSearchActivity search = (UserSearchActivity) mLauncher.top();
		EditText query = (EditText) search.findViewById(R.id.search_text);
		// A query of spaces only gets the error toast, matched against the text exactly as the app
		// shows it.
		query.setText("  ");
		AppLauncher.press(search.findViewById(R.id.search_btn));
		AppLauncher.waitFor("the error", () -> "Error occured".equals(ShadowToast.getTextOfLatestToast()));

		query.setText("kowal");
		AppLauncher.press(search.findViewById(R.id.search_btn));
		ListView list = (ListView) search.findViewById(R.id.search_results_list);
		// "kowal" finds both "Kowal" and "Kowalski", Anna first; the child count is checked first,
		// so isFace only reads row 0 once two rows exist.
		AppLauncher.waitFor("Anna's thumbnail in the list", () -> list.getChildCount() == 2 && thumbnail.exists() && isFace(list, 0));
		assertEquals("Anna Kowal", ((TextView) list.getChildAt(0).findViewById(R.id.search_row_name)).getText().toString());
		assertEquals("PL", ((TextView) list.getChildAt(0).findViewById(R.id.search_row_country)).getText().toString());
		assertEquals("Jan Kowalski", ((TextView) list.getChildAt(1).findViewById(R.id.search_row_name)).getText().toString());
		// Jan uploaded no picture, so his row must not show the red square.
		assertFalse(isFace(list, 1));
	}

	/** The row shows the red square the user uploaded (the default picture is another). */
	private static boolean isFace(ListView list, int row) {
		// Expects a BitmapDrawable and checks both the width and the middle pixel of the 8 by 8
		// upload, so a resized copy would not count.
		BitmapDrawable avatar = (BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.search_row_avatar)).getDrawable();
		return avatar.getBitmap().getWidth() == 8 && avatar.getBitmap().getPixel(4, 4) == Color.RED;
	}

	@Test
	public void theIntroShowsItsPicturesOneAFlingAndLeaves() {
		mTabs = mLauncher.registered("48600100555", LOGIN, "pass-555");
		settings("settings_key_intro");
		AppLauncher.waitFor("the intro", () -> mLauncher.top() instanceof IntroActivity);
		IntroActivity intro = (IntroActivity) mLauncher.top();
		SlowGallery gallery = (SlowGallery) intro.findViewById(R.id.intro_gallery);
		// Seven pictures, the first shown as a bitmap.
		assertEquals(7, gallery.getCount());
		assertTrue(((ImageView) gallery.getSelectedView()).getDrawable() instanceof BitmapDrawable);
		long now = SystemClock.uptimeMillis();
		// A fast leftward fling, from x 300 to x 10 with velocity -8000, must still advance the
		// selection by exactly one picture.
		gallery.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 100, 0), -8000, 0);
		// The gallery's scroll posts itself until its time is up: the clock moves on, frame by frame.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 100 frames of 20 ms, two seconds of clock time, stopping once the main looper
		// has nothing left to run.
		for (int frame = 0; frame < 100 && !looper.isIdle(); frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			looper.runOneTask();
		}
		assertEquals(1, gallery.getSelectedItemPosition());
		AppLauncher.press(intro.findViewById(R.id.intro_exit));
		assertTrue(intro.isFinishing());
	}

	/** Opens the settings from the dialer's menu and taps the entry. */
	@SuppressWarnings("deprecation")
	private void settings(String key) {
		SettingsActivity settings = openSettings();
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	private SettingsActivity openSettings() {
		return openSettings(mLauncher, mTabs);
	}

	/**
	 * Static so SettingsTest opens the settings the same way; the current tab is cast to
	 * DialerActivity, so the dialer tab must be showing, and the menu item goes straight to
	 * onOptionsItemSelected().
	 */
	static SettingsActivity openSettings(AppLauncher launcher, DialerTabsActivity tabs) {
		((DialerActivity) tabs.getCurrentActivity()).onOptionsItemSelected(new RoboMenuItem(R.id.dialer_menu_settings));
		AppLauncher.waitFor("the settings", () -> launcher.top() instanceof SettingsActivity);
		return (SettingsActivity) launcher.top();
	}

	/** Types the value into the setting's edit dialog and presses OK. */
	@SuppressWarnings("deprecation")
	static void type(SettingsActivity settings, String key, String value) {
		// The click opens the preference's dialog, whose EditText takes the value before its OK
		// button stores it; idle() then lets the app act on the change before the caller checks
		// it.
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		preference.performClick(settings.getPreferenceScreen());
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle();
	}

	static void leave(SettingsActivity settings) {
		// Leaves the settings; SettingsTest relies on this step to get changed SIP settings
		// applied.
		settings.onBackPressed();
		AppLauncher.idle();
	}
}
