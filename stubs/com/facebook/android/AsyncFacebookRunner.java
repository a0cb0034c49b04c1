// Stand-in for the Facebook Android SDK's AsyncFacebookRunner (background Graph API requests);
// the app only creates one.
package com.facebook.android;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}
}
