/*
 * Gives Facebook dialog callbacks one shared way to report errors and cancellation, as short
 * toasts on the activity that opened the dialog, and leaves onComplete to subclasses.
 */
package com.dalromex.easicall.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalromex.easicall.R;

/**
 * Skeleton base class for Facebook dialog callbacks.
 * 
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	/**
	 * Serves as the toast context here, and subclasses pass it on when the dialog completes.
	 */
	protected final Activity mActivity;

	public BaseDialogListener(Activity activity) {
		mActivity = activity;
	}

	public void onError(DialogError e) {
		Toast.makeText(mActivity, "Error: " + e.getMessage(),
				Toast.LENGTH_SHORT).show();
	}

	public void onFacebookError(FacebookError e) {
		Toast.makeText(mActivity, "Facebook Error: " + e.getMessage(),
				Toast.LENGTH_SHORT).show();
	}

	public void onCancel() {
		Toast toast = Toast.makeText(mActivity, mActivity.getResources()
				.getText(R.string.facebook_action_canceled),
				Toast.LENGTH_SHORT);
		toast.show();
	}
}
