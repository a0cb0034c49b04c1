package com.dalromex.easicall.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.easicall.VippieApplication;

/**
 * Shows a dialog from code that has no screen of its own: a transparent activity is started over
 * whatever is shown, the creator builds the dialog on it, and the activity ends with the dialog.
 */
public class GlobalDialog extends Activity {

	public interface IDialogCreator {
		Dialog create(Context context);

		/**
		 * Called when the dialog goes away; may be null.
		 */
		DialogInterface.OnDismissListener getUsedDismissListener();
	}

	private static IDialogCreator sPending;

	public static void show(IDialogCreator creator) {
		synchronized (GlobalDialog.class) {
			sPending = creator;
		}
		Context context = VippieApplication.getContext();
		context.startActivity(new Intent(context, GlobalDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IDialogCreator creator;
		synchronized (GlobalDialog.class) {
			creator = sPending;
			sPending = null;
		}
		if (creator == null) {
			finish();
			return;
		}
		Dialog dialog = creator.create(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				DialogInterface.OnDismissListener listener = creator.getUsedDismissListener();
				if (listener != null) {
					listener.onDismiss(d);
				}
				finish();
			}
		});
		dialog.show();
	}
}
