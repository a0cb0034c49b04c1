/*
 * Shows or removes one ongoing status-bar notification for the XMPP account's registration state.
 * The state and JID come from the app's XMPP manager; an account with a valid JID gets a
 * registered or not-registered title and icon, and any other account has the notification
 * cancelled. Every call uses the same notification id, so each one replaces or removes the
 * previous notification.
 */
package com.dalromex.easicall.service.xmpp.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.jalvatra.util.Log;

public class XmppNotificationHelper {

	/**
	 * Shared by show and cancel so both act on the same notification.
	 */
	private static final int STATUS_NOTIFICATION_ID = 10;

	/**
	 * Reads the registration flag and the account separately, without a common lock. With a valid
	 * JID the notification shows the JID as its text.
	 */
	public static void updateRegistrationNotification(Context context) {
		IXmppManager mgr = VippieApplication.getXmppManager();
		boolean registered = mgr.isRegistered();
		XmppAccount account = mgr.getAccount();
		Log.d(String.format("XmppNotificationHelper - updateRegisterNotification registered: %b, jid: %s", registered,
				account.getJid()));

		if (account.isJidValid()) {
			String title;
			if (registered) {
				title = context.getText(R.string.account_registered).toString();
			} else {
				title = context.getText(R.string.account_not_registered).toString();
			}
			String text = account.getJid();
			int iconResId;
			if (registered) {
				iconResId = R.drawable.ic_xmpp_registered;
			} else {
				iconResId = R.drawable.ic_xmpp_unregistered;
			}
			showStatusNotification(context, DialerActivity.class, iconResId, null, title, text);
		} else {
			removeRegistrationNotification(context);
		}
	}

	/**
	 * NotificationManager failures are logged instead of thrown, so the caller's status update
	 * goes on.
	 */
	private static void removeRegistrationNotification(Context context) {
		Log.d("XmppNotificationHelper: removeRegistrationNotification");

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			notificationManager.cancel(STATUS_NOTIFICATION_ID);
		} catch (Throwable e) {
			// just in case it fails
			Log.w(e);
		}
	}

	/**
	 * Tapping the notification opens activityClass. FLAG_UPDATE_CURRENT reuses a matching pending
	 * intent and updates its extras, and FLAG_ONGOING_EVENT makes the notification ongoing.
	 */
	private static void showStatusNotification(Context context, Class<?> activityClass, int iconId, String tickerText,
			String title, String text) {
		Log.d("XmppNotificationHelper: showRegistrationNotification");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, activityClass);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(iconId, tickerText, 0);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		try {
			notificationManager.notify(STATUS_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			// just in case it fails
			Log.w(e);
		}
	}
}
