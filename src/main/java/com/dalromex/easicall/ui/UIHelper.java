/*
 * Shows toasts and dialogs by posting to the main looper of the given context, so callers on any
 * thread can use them. Dialog methods return a DialogHolder at once; its dialog is set later when
 * the posted runnable runs, and dismissDialog posts its dismissal to the same looper, so it runs
 * after the show. Choice dialogs also register a listener that dismisses them when the activity
 * finishes. All public methods are static synchronized, but the lock covers only the posting, not
 * the work on the main thread.
 */
package com.dalromex.easicall.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.jalvatra.util.Log;

public class UIHelper
{
	/**
	 * The toast is built and shown on the main looper, whatever thread calls this.
	 */
	public static synchronized void showToast(final Context context, final String msg, final int length)
	{
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, msg, length).show();
			}
		});
	}
	
	/**
	 * The string is resolved on the calling thread before the overload posts to the main looper.
	 */
	public static synchronized void showErrorDialog(final IActivity activity, final int msgResId, final DialogInterface.OnClickListener buttonClickListener)
	{
		final Context context = activity.getContext();
		String msg = context.getString(msgResId);
		
		showErrorDialog(activity, msg, buttonClickListener);
	}
	
	public static synchronized void showErrorDialog(final IActivity activity, final String msg, final DialogInterface.OnClickListener buttonClickListener)
	{
		final Context context = activity.getContext();
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}
	
	public static synchronized DialogHolder showChoiceDialog(final IActivity activity, final int msgResId, final int positiveButtonResId, final DialogInterface.OnClickListener positiveButtonClickListener, final int negativeButtonResId, final DialogInterface.OnClickListener negativeButtonClickListener)
	{
		Context context = activity.getContext();
		String msg = context.getString(msgResId);
		
		return showChoiceDialog(activity, msg, positiveButtonResId, positiveButtonClickListener, negativeButtonResId, negativeButtonClickListener);
	}
	
	public static synchronized DialogHolder showChoiceDialog(final IActivity activity, final String msg, final int positiveButtonResId, final DialogInterface.OnClickListener positiveButtonClickListener, final int negativeButtonResId, final DialogInterface.OnClickListener negativeButtonClickListener)
	{
		final Context context = activity.getContext();
		
		// Returned before the runnable runs, so until then dialog is null and isDismissed reports
		// true.
		final UIHelper.DialogHolder dialogHolder = new DialogHolder();
		dialogHolder.context = context;
		
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// When the activity is already finishing nothing is shown and the holder keeps
					// a null dialog.
					if (activity.isFinishing() == false)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(msg);
						builder.setPositiveButton(positiveButtonResId, positiveButtonClickListener);
						builder.setNegativeButton(negativeButtonResId, negativeButtonClickListener);
						// Not cancelable, so it closes only through a button, dismissDialog or the
						// activity's finish.
						builder.setCancelable(false);
						
						Dialog dialog = builder.create();
						dialogHolder.dialog = dialog;
						
						// dismiss the dialog when the activity finishes
						ActivityListener listener = new ActivityListener(dialog);
						activity.addActivityListener(listener);
						
						dialog.show();
					}
				}
				catch (Exception e)
				{
					com.jalvatra.util.Log.w("UIHelper Error while creating dialog: " + e);
				}
			}
		});
		
		return dialogHolder;
	}
	
	/**
	 * Unlike choice dialogs, no finish listener is registered; the dismiss listener runs however
	 * the dialog is dismissed.
	 */
	public static synchronized DialogHolder showProgressDialog(final IActivity activity, final int msgResId, final DialogInterface.OnDismissListener dismissListener)
	{
		final DialogHolder dialogHolder = new DialogHolder();
		
		final Context context = activity.getContext();
		
		dialogHolder.context = context;
		
		try
		{
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (activity.isFinishing() == false)
					{
						try
						{
							ProgressDialog progressDialog = new ProgressDialog(context);
							dialogHolder.dialog = progressDialog;
							
							progressDialog.setMessage(context.getString(msgResId));
							
							progressDialog.setOnDismissListener(dismissListener);
							
							progressDialog.show();
						}
						catch (Exception e)
						{
							com.jalvatra.util.Log.w("UIHelper Error while creating dialog: " + e);
						}
					}
				}
				
			});
		}
		catch (Exception e)
		{
			com.jalvatra.util.Log.w("UIHelper error showing progress dialog");
		}
		
		return dialogHolder;
	}
	
	/**
	 * Clearing the context first makes a second call only log and return. If the dialog was never
	 * created, dismiss on null throws inside the posted runnable, where it is caught and logged.
	 */
	public static synchronized void dismissDialog(final DialogHolder dialogHolder)
	{
		final Context context = dialogHolder.context;
		
		dialogHolder.context = null;
		
		if (context == null)
		{
			com.jalvatra.util.Log.w("Dissmising already dismissed dialog");
		}
		else
		{
			try
			{
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Dialog dialog = dialogHolder.dialog;
						dialogHolder.dialog = null;
						
						try
						{
							dialog.dismiss();
						}
						catch (Exception e)
						{
							com.jalvatra.util.Log.w("UIHelper error while dismissing dialog: " + e);
						}
					}
				});
			}
			catch (Exception e)
			{
				com.jalvatra.util.Log.w("UIHelper error dismissing dialog: " + e);
			}
		}
	}
	
	/**
	 * Scales by densityDpi over 160 and truncates. Example: 10 dp at 480 dpi gives 10 * 3 = 30 px;
	 * 1 dp at 240 dpi gives 1.5, returned as 1.
	 */
	public static int getDpAsPx(Context context, int dp)
	{
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		
		return (int) px;
	}
	
	/**
	 * A non-null context means dismissDialog has not been called yet; dialog is set only on the
	 * main thread.
	 */
	public static class DialogHolder
	{
		private Context context;
		
		private Dialog dialog;
		
		public boolean isDismissed()
		{
			return context == null || dialog == null;
		}
	}
	
	private static class ActivityListener implements IActivity.IActivityListener
	{
		private Dialog mDialog;
		
		public ActivityListener(Dialog dialog)
		{
			mDialog = dialog;
		}
		
		@Override
		public void onFinish(IActivity activity)
		{
			// Removed before dismissing, so each listener fires at most once.
			activity.removeActivityListener(this);
			try
			{
				mDialog.dismiss();
			}
			catch (Exception e)
			{
				com.jalvatra.util.Log.w("UIHelper dismissing dialog on activity finish error: " + e);
			}
		}
	}
}
