package com.dalromex.easicall.features;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.VippieApplication;

/** Test helpers: the app started with contacts in the phone book, and texts shown on screen. */
public class PhoneBook {

	/**
	 * Starts the app of the account signed up on the stand-ins, with the contacts (name, number...)
	 * in the host's phone book, and waits for the dialer, registered.
	 */
	public static DialerTabsActivity start(AppLauncher launcher, String... namesAndNumbers) {
		launcher.hostProviders();
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			try {
				com.dalromex.easicall.contacts.PhoneBook.add(namesAndNumbers[i], namesAndNumbers[i + 1]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		launcher.launch();
		AppLauncher.waitFor("the dialer, registered",
				() -> launcher.top() instanceof DialerTabsActivity && VippieApplication.getSipManager().isRegistered());
		return (DialerTabsActivity) launcher.top();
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
