// Stand-in for the Facebook Android SDK's Facebook class (the legacy dialog API), which signs in
// to Facebook and cannot be used here. Sign-in succeeds at once with a token that never expires;
// a "feed" dialog is recorded (getPostsForTests) and answered with a post id.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final List<Bundle> sPosts = new ArrayList<Bundle>();

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAccessToken = "standin-" + mAppId;
		mAccessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle post = new Bundle(parameters);
		post.putString("action", action);
		synchronized (sPosts) {
			sPosts.add(post);
		}
		Bundle values = new Bundle();
		values.putString("post_id", "standin_" + sPosts.size());
		listener.onComplete(values);
	}

	/** The dialogs shown so far: their parameters and "action". */
	public static List<Bundle> getPostsForTests() {
		synchronized (sPosts) {
			return new ArrayList<Bundle>(sPosts);
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
