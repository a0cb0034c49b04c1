package com.dalromex.easicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.easicall.registration.RegistrationActivity;

/**
 * The launcher: a user without an account goes to the registration screen.
 */
public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!VippieApplication.getSettings().isRegistered()) {
			startActivity(new Intent(this, RegistrationActivity.class));
		}
		finish();
	}
}
