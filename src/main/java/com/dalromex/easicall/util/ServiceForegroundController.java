/*
 * Puts a service in the foreground with an ongoing notification that opens a given activity, and
 * takes it back out of the foreground. ID comes from the class name's hash, so every controller
 * uses the same notification ID, and a later startForeground replaces the earlier notification.
 */
package com.dalromex.easicall.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class ServiceForegroundController {
	private static final int ID = ServiceForegroundController.class.getName()
			.hashCode();

	private Service mService;

	public ServiceForegroundController(Service service) {
		mService = service;
	}

	private Notification createNotification(int statusIconId, String contentTitle,
			String contentText, String tickerText, Class<?> activityClass,
			int activityFlags, Bundle activityExtras) {
		PendingIntent pendingIntent = null;
		Intent intent = new Intent(mService, activityClass);
		intent.addFlags(activityFlags);
		if (activityExtras != null) {
			intent.putExtras(activityExtras);
		}
		if (intent != null) {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent and replaces its
			// extras with the new ones.
			pendingIntent = PendingIntent.getActivity(mService, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Notification notification = null;
		// The channel is the one the service created under its class name (see SipService).
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mService, mService.getClass().getName()).setTicker(tickerText);
		if (pendingIntent != null) {
			builder.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(statusIconId)
					.setContentIntent(pendingIntent);
		}
		notification = builder.build();
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	public void startForeground(int statusIconIdId, String contentTitle,
			String contentText, String tickerText, Class<?> activityClass,
			int activityFlags, Bundle activityExtras) {
		mService.startForeground(
				ID,
				createNotification(statusIconIdId, contentTitle, contentText,
						tickerText, activityClass, activityFlags,
						activityExtras));
	}

	public void stopForeground() {
		// Passing true also removes the notification.
		mService.stopForeground(true);
	}
}
