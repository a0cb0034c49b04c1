/*
 * Wraps one Facebook SDK client shared across the app. A lazily created singleton reloads a saved
 * access token from settings, logs in with publish permission when needed, and posts the app's
 * tell-a-friend text through the feed dialog. postOnWallDialogBox asks the user first. A yes with
 * no valid session runs login, whose listener saves the new token and only then calls back into
 * postOnWall. Token and expiry live in two settings keys: restoreSession reads them and
 * storeSession writes them.
 */
package com.dalromex.easicall.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.TellFriendActivity;
import com.dalromex.easicall.settings.SettingsEditor;

/**
 * Contains helpful method to work with Facebook integration
 * 
 */
public class FacebookUtility {

	/**
	 * Runs after a successful login and receives the activity the login was started from.
	 */
	public interface OnCallbackAction {

		public void onSuccess(Activity activity);

	}

	private static FacebookUtility mFacebookUtility = null;

	private String[] mPermissions = new String[] { "publish_stream" };

	private Facebook mFacebook;

	private AsyncFacebookRunner mAsyncRunner;

	private FacebookUtility() {
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		restoreSession();
	}

	/**
	 * The first call builds the client and reloads any stored session, and later calls return that
	 * same object.
	 */
	public static FacebookUtility getInstance() {
		if (mFacebookUtility == null)
			mFacebookUtility = new FacebookUtility();
		return mFacebookUtility;
	}

	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	/**
	 * The request code passed is 0, and the listener stores the session before it calls
	 * onCallbackAction.
	 */
	public void login(Activity activity, OnCallbackAction onCallbackAction) {
		mFacebook.authorize(activity, mPermissions, 0, new LoginDialogListener(
				activity, onCallbackAction));
	}

	public void postOnWallDialogBox(final Activity activity) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		final String msg = String.format(activity.getResources().getString(
				R.string.facebook_post_on_wall_question),
				activity.getResources().getString(R.string.app_name));

		builder.setMessage(msg);

		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						// If the session has expired or was never restored, the user logs in first
						// and the post happens in the success callback; otherwise it posts at
						// once.
						if (!mFacebook.isSessionValid()) {
							login(activity,
									new OnCallbackAction() {
										public void onSuccess(Activity activity) {
											postOnWall(activity);
										}
									});
						} else
							postOnWall(activity);

					}
				});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void postOnWall(Activity activity) {
		Resources res = activity.getResources();
		String msg = TellFriendActivity.getTellFriendText(activity);
		Bundle params = new Bundle();
		params.putString("link", "www.voipapp.example");
		params.putString("description", msg);
		params.putString("picture",
				"");
		params.putString("name", res.getString(R.string.app_name));
		mFacebook.dialog(activity, "feed", params,
				new UpdateStatusListener(activity));
	}

	private boolean restoreSession() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		String access_token = settings.get("settings_key_facebook_token")
				.getValue();
		int access_expires = settings.get("settings_key_facebook_expires")
				.getValueInt();

		// An empty stored token means nothing was saved, so the client gets no token and
		// isSessionValid then reports false.
		if (!"".equals(access_token)) {
			mFacebook.setAccessToken(access_token);
			mFacebook.setAccessExpires(access_expires);
		}
		return mFacebook.isSessionValid();
	}

	private void storeSession() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.setSetting("settings_key_facebook_token",
				mFacebook.getAccessToken());
		// The expiry is narrowed to int to match the getValueInt read in restoreSession.
		settings.setSetting("settings_key_facebook_expires",
				(int) mFacebook.getAccessExpires());
		settings.commit();
	}

	public class UpdateStatusListener extends BaseDialogListener {

		public UpdateStatusListener(Activity activity) {
			super(activity);
		}

		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			// A result without post_id is reported to the user as not posted.
			if (postId != null) {
				Toast toast = Toast.makeText(mActivity, mActivity
						.getResources().getText(
								R.string.facebook_post_on_wall_done),
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(mActivity, mActivity
						.getResources().getText(
								R.string.facebook_post_on_wall_not_done),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	private final class LoginDialogListener extends BaseDialogListener {

		private final OnCallbackAction onCallbackAction;

		public LoginDialogListener(Activity activity,
				OnCallbackAction onCallbackAction) {
			super(activity);
			this.onCallbackAction = onCallbackAction;
		}

		public void onComplete(Bundle values) {
			// The token is saved before the callback runs, so a later app start restores this
			// session through restoreSession.
			storeSession();
			onCallbackAction.onSuccess(mActivity);
		}
	}

}
