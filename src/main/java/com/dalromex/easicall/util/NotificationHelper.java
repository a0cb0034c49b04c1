/*
 * Builds and posts the app's status, message and voicemail notifications, and cancels them by
 * fixed IDs. The registration status goes through SipService's foreground notification, and on API
 * 17 and below it is also posted as an ongoing notification under STATUS_NOTIFICATION_ID. Message
 * notifications share MESSAGE_NOTIFICATION_ID, so each new one replaces the last. The
 * five-argument overload may also start a pop-up activity or play a sound.
 * mBlockedNotificationNumber is static state shared by all callers: a message from that sender
 * gets no notification, only the notification sound.
 */
package com.dalromex.easicall.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.messages.MsgThreadsActivity;
import com.dalromex.easicall.push.PushNotificationActivity;
import com.dalromex.easicall.push.VippiePushNotification;
import com.dalromex.easicall.service.SipService;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class NotificationHelper {

	public static final int STATE_REGISTRATION = 0;
	public static final int STATE_INCOMING_CALL = 1;
	public static final int STATE_IN_CALL = 2;
	public static final int STATE_UNREAD_MESSAGES = 3;
	/**
	 * Longer texts are cut to 29 characters plus "...", which gives exactly 32.
	 */
	private static final int NOTIFICATION_THUMBNAIL_LENGTH = 32;
	public static final String CALLED_FROM_NOTIFICATION_BAR_STATE = "CALLED_FROM_NOTIFICATION_BAR_STATE";

	/**
	 * Each kind of notification has its own ID, so posting one replaces only the previous
	 * notification of the same kind.
	 */
	private static final int STATUS_NOTIFICATION_ID = 1;
	private static final int MESSAGE_NOTIFICATION_ID = 2;
	private static final int VOICEMAIL_NOTIFICATION_ID = 3;

	/**
	 * Holds one number at a time; blocking a second number replaces the first.
	 */
	private static String mBlockedNotificationNumber = "";

	public static void disableSmsNotificationsFor(String number) {
		mBlockedNotificationNumber = number;
	}

	public static void resetSmsNotifications() {
		mBlockedNotificationNumber = "";
	}

	public static void showRegisterNotification(Context context) {
		// Nothing is shown while the SIP manager reports it was started from a push notification.
		if (!VippieApplication.getSipManager().isStartedFromPushNotification()) {
			Log.d("NotificationHelper: showRegisterNotification");
			ISipManager sipManager = VippieApplication.getSipManager();
			boolean isRegistered = sipManager.isRegistered();
			boolean isRegistering = sipManager.isRegistering();
			String title = null;
			// Registered takes precedence over registering, which takes precedence over not
			// registered.
			if (isRegistered) {
				title = context.getText(R.string.account_registered).toString();
			} else if (isRegistering) {
				title = context.getText(R.string.account_trying_register)
						.toString();
			} else {
				title = context.getText(R.string.account_not_registered)
						.toString();
			}
			Settings settings = VippieApplication.getSettings();
			String text = settings.getDisplayName() + ": "
					+ settings.getSipPresenceStatus();
			int icon = isRegistered ? R.drawable.icon
					: R.drawable.icon_inactive;
			showStatusNotificationThroughForegroundService(context,
					DialerTabsActivity.class, icon, null, title, text);
			// API 17 (JELLY_BEAN_MR1) and below also get the same title, text and icon as a
			// NotificationManager notification.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				icon = isRegistered ? R.drawable.icon
						: R.drawable.icon_inactive;
				showStatusNotification(context, DialerTabsActivity.class, icon,
						null, title, text);
			}
		}
	}

	public static void hideAllNotifications(Context context) {
		hideNotification(context, STATUS_NOTIFICATION_ID);
		hideNotification(context, MESSAGE_NOTIFICATION_ID);
		hideNotification(context, VOICEMAIL_NOTIFICATION_ID);
	}

	public static void hideStatusNotification(Context context) {
		hideNotification(context, STATUS_NOTIFICATION_ID);
	}

	@SuppressWarnings("deprecation")
	private static void showStatusNotificationThroughForegroundService(
			Context context, Class<?> cls, int iconId, String tickerText,
			String title, String text) {
		Bundle extras = new Bundle();
		SipService.showStatusNotification(context, iconId, title, text,
				tickerText, cls.getName(), Intent.FLAG_ACTIVITY_CLEAR_TOP,
				extras);
	}

	public static void showMessageNotification(int messageType, Context context,
			String from, String body, String callerLogin) {
		// A null sender does not equal the blocked number, so it gets a notification.
		if (!mBlockedNotificationNumber.equals(from)) {
			Log.d("NotificationHelper: showMessageNotification");
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(context,
					MessagesActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("MESSAGES_TYPE", messageType);
			notificationIntent.putExtra("EXTRA_ADDRESS", from);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all message
			// notifications, so its extras become those of the latest sender.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Uses the contact's display name, falling back to the raw address.
			String fromName = VippieApplication.getDisplayName(
					VippieApplication.getContactsRepository().fetch(from, true),
					from);

			CharSequence contentTitle = context
					.getText(R.string.message_notification_title)
					+ ": " + fromName;

			// Types 0, 1 and 2 replace the body with an image, video or audio placeholder, and the
			// pop-up below gets that text too; any other type keeps the body.
			int msgAttType = AttachmentManager.getAttMessageType(body);
			switch (msgAttType) {
			case 0:
				body = context.getString(R.string.image_attachment);
				break;
			case 1:
				body = context.getString(R.string.video_attachment);
				break;
			case 2:
				body = context.getString(R.string.audio_attachment);
				break;
			}

			CharSequence contentText = body;

			// A 40-character body becomes its first 29 characters followed by "...".
			if (contentText != null
					&& contentText.length() > NOTIFICATION_THUMBNAIL_LENGTH) {
				contentText = contentText
						.subSequence(0, NOTIFICATION_THUMBNAIL_LENGTH - 3)
						+ "...";
			}

			Notification notification = new Notification(R.drawable.ic_stat_chat_new,
					context.getText(R.string.message_notification_ticked),
					System.currentTimeMillis());
			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);

			try {
				notificationManager.notify(MESSAGE_NOTIFICATION_ID,
						notification);
			} catch (Throwable t) {
				Log.w(t);
			}

			// The pop-up appears only when enabled in settings and no message, thread or calling
			// screen is running. Otherwise the sound plays, unless a call screen is running.
			if (isMessageNotificationDialogAllowed()) {
				final Intent pushMessageNotificationIntent = new Intent(
						VippieApplication.getContext(),
						PushNotificationActivity.class);
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				pushMessageNotificationIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pushMessageNotificationIntent.putExtra(
						VippiePushNotification.PUSH_NOTIFICATION_TYPE_INTENT_KEY, VippiePushNotification.MessagePushNotification.ID);
				pushMessageNotificationIntent.putExtra("cdn", from);
				pushMessageNotificationIntent.putExtra("message", body);
				pushMessageNotificationIntent.putExtra("cl", callerLogin);
				pushMessageNotificationIntent.putExtra(
						"extra_message_att_type", msgAttType);
				VippieApplication.getContext().startActivity(
						pushMessageNotificationIntent);
			} else {
				if (!NewCallingActivity.isRunning()) {
					ISipAudioManager amgr = VippieApplication.getSipManager()
							.getAudioManager();
					if(amgr!=null){
						amgr.playNotification();
					}
				}
			}

		} else {
			// For the blocked sender only the sound plays, with no check for a running call
			// screen.
			ISipAudioManager amgr = VippieApplication.getSipManager()
					.getAudioManager();
			if(amgr!=null){
				amgr.playNotification();
			}
		}
	}

	/**
	 * All four conditions must hold; any running messages, threads or calling activity suppresses
	 * the pop-up.
	 */
	private static boolean isMessageNotificationDialogAllowed() {
		return VippieApplication.getSettings().isPopUpNotificationEnabled()
				&& !MessagesActivity.isRunning()
				&& !MsgThreadsActivity.isRunning()
				&& !NewCallingActivity.isRunning();
	}

	/**
	 * Posts under STATUS_NOTIFICATION_ID, so it replaces the registration status notification on
	 * that ID.
	 */
	public static void showCallNotification(Context context) {
		Log.d("NotificationHelper: showCallNotification");
		@SuppressWarnings("rawtypes")
		Class callNotifierClass = NewCallingActivity.class;
		String tickerText = context.getText(
				R.string.calling_notification_ticker).toString();
		String title = context.getText(R.string.calling_notification_title)
				.toString();
		String text = context.getText(R.string.calling_notification_text)
				.toString();
		showStatusNotification(context, callNotifierClass, R.drawable.icon,
				tickerText, title, text);
	}

	/**
	 * Unlike the five-argument overload, this one does not check the blocked number, map
	 * attachments, look up a display name, show a pop-up or play a sound.
	 */
	public static void showMessageNotification(Context context, String from,
			String body) {
		Log.d("NotificationHelper: showMessageNotification");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, MessagesActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("EXTRA_ADDRESS", from);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence contentTitle = context
				.getText(R.string.message_notification_title) + ": " + from;
		CharSequence contentText = body;

		if (contentText != null
				&& contentText.length() > NOTIFICATION_THUMBNAIL_LENGTH) {
			contentText = contentText.subSequence(0,
					NOTIFICATION_THUMBNAIL_LENGTH - 3)
					+ "...";
		}

		Notification notification = new Notification(R.drawable.ic_stat_chat,
				context.getText(R.string.message_notification_ticked),
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		try {
			notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
		} catch (Throwable t) {
			Log.w(t);
		}
	}

	public static void showMwiNotification(Context context, int messagesUnread) {
		Log.d("NotificationHelper: showMwiNotification");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context,
				MainVoicemailActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence contentTitle = context
				.getString(R.string.voicemail_notification_title);
		String text = context.getString(R.string.voicemail_notification_text);
		// The count is formatted into the voicemail text resource, whose format comes from
		// resources.
		text = String.format(text, messagesUnread);
		CharSequence contentText = text;

		if (contentText != null
				&& contentText.length() > NOTIFICATION_THUMBNAIL_LENGTH) {
			contentText = contentText.subSequence(0,
					NOTIFICATION_THUMBNAIL_LENGTH - 3)
					+ "...";
		}

		Notification notification = new Notification(R.drawable.ic_stat_chat,
				context.getText(R.string.voicemail_notification_ticked),
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		try {
			notificationManager.notify(VOICEMAIL_NOTIFICATION_ID, notification);
		} catch (Throwable t) {
			Log.w(t);
		}
	}

	public static void clearMessageNotification(Context context) {
		Log.d("MessagesActivity: clearMessageNotification");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancel(MESSAGE_NOTIFICATION_ID);
		} catch (Throwable t) {
			Log.w(t);
		}
	}

	public static void clearVoicemailNotification(Context context) {
		Log.d("MessagesActivity: clearMessageNotification");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancel(VOICEMAIL_NOTIFICATION_ID);
		} catch (Throwable t) {
			Log.w(t);
		}
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an existing instance of the activity, and the action marks
	 * the launch as coming from the notification bar. FLAG_ONGOING_EVENT keeps the user from
	 * clearing it.
	 */
	@SuppressWarnings("deprecation")
	private static void showStatusNotification(Context context, Class<?> cls,
			int iconId, String tickerText, String title, String text) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, cls);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent
				.setAction(NotificationHelper.CALLED_FROM_NOTIFICATION_BAR_STATE);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// A time of 0 is passed as the notification's timestamp.
		Notification notification = new Notification(iconId, tickerText, 0);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		try {
			notificationManager.notify(STATUS_NOTIFICATION_ID, notification);
		} catch (Throwable t) {
			Log.w(t);
		}

	}

	private static void hideNotification(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Cancel errors are logged and not rethrown, so hiding never fails the caller.
			notificationManager.cancel(id);
		} catch (Throwable t) {
			Log.w(t);
		}
	}
}
