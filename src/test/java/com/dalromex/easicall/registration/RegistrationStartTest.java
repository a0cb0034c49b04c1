/*
 * Starts the app with no account and checks the first screen. It shows a country spinner with over
 * 200 entries, the number field and the register button, with the code section hidden. The terms
 * and privacy links each start SimpleWebView with the matching string resource as EXTRA_URI.
 */
package com.dalromex.easicall.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.dialer.SimpleWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStartTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void newUserStartsOnRegistrationScreen() {
		// With no account, launch leaves the registration screen on top.
		Activity top = mLauncher.launch();

		assertEquals(RegistrationActivity.class, top.getClass());
		Spinner countries = (Spinner) top.findViewById(R.id.registration_country_spiner);
		assertTrue(countries.getAdapter().getCount() > 200);
		assertEquals(View.VISIBLE, top.findViewById(R.id.registration_phone_number_value).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.registration_register_button).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.verification_code_section).getVisibility());
	}

	@Test
	public void termsAndPrivacyOpenTheWebView() {
		Activity top = mLauncher.launch();

		// Each click is checked at once, because getNextStartedActivity takes the started intents
		// one by one in order.
		top.findViewById(R.id.registration_terms).performClick();
		assertOpensWebView(top, R.string.dialer_eula);
		top.findViewById(R.id.registration_privacy).performClick();
		assertOpensWebView(top, R.string.dialer_privacy);
	}

	private void assertOpensWebView(Activity from, int urlRes) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(SimpleWebView.class.getName(), started.getComponent().getClassName());
		assertEquals(from.getString(urlRes), started.getStringExtra(SimpleWebView.EXTRA_URI));
		// Starting the recorded intent confirms that the web view actually opens with it.
		Activity web = mLauncher.start(started);
		assertEquals(SimpleWebView.class, web.getClass());
	}
}
