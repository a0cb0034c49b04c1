/*
 * Maps the short type tag in a push payload's "key" extra to a numeric notification category, and
 * reads the other payload extras out of an Intent. Each nested subclass holds its category ID and
 * its accepted tags, joined by "~~" into one string. getPushNotificationIDFromLocKey splits those
 * strings and tests them in the order call, message, voicemail, social. The subclasses also decode
 * subtypes: missed or incoming call, message attachment kind, video mail and sender platform. The
 * getters are thin wrappers over getStringExtra with the shared key constants, so the receiver
 * that copies the extras and the code that reads them stay in step only through these constants.
 */
package com.dalromex.easicall.push;

import android.content.Intent;

public abstract class VippiePushNotification
{
	/**
	 * Used only to join and split the NOTIFICATION_TAGS strings; String.split reads it as a regex,
	 * which works here because "~" has no special meaning.
	 */
	private static final String TAG_SPLITTER = "~~";	
	
	/**
	 * Action and int-extra key of the intent the receiver builds; the extra holds one of the
	 * subclass IDs.
	 */
	public static final String ACTION_PUSH_NOTIFICATION_INTENT = "ACTION_PUSH_NOTIFICATION_INTENT";
	public static final String PUSH_NOTIFICATION_TYPE_INTENT_KEY = "push_notification_type";
	
	/**
	 * Keys of extras in the incoming push payload; the receiver copies these under the same names
	 * into the intent it forwards.
	 */
	public static final String PUSH_NOTIFICATION_CALLER_KEY  = "caller";
	public static final String PUSH_NOTIFICATION_CALLER_LOGIN_KEY  = "cl";
	public static final String PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY  = "cdn";
	public static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY = "ci";
	public static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY = "ct";
	
	public static final String PUSH_NOTIFICATION_TYPE_KEY = "key";
	public static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY = "id";
	public static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_ATT_TYPE_KEY = "extra_message_att_type";
	public static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY = "message";
	public static final String PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY = "type";
	public static final String PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY = "os";
	
	/**
	 * extract push notification id from loc_key by looking it up in each type's tag list;
	 * keys that match no list are treated as messages
	 */
	public static int getPushNotificationIDFromLocKey(String locKeyTag)
	{
		// Order matters: a tag listed under two categories would resolve to the first match.
		// Example: "vm" is not in "mc~~ic" but is in the message list, so the result is 1.
		if(checkTags(CallInfoPushNotification.NOTIFICATION_TAGS, locKeyTag)) return CallInfoPushNotification.ID;
		else if(checkTags(MessagePushNotification.NOTIFICATION_TAGS, locKeyTag)) return MessagePushNotification.ID;
		else if(checkTags(VoiceMailPushNotification.NOTIFICATION_TAGS, locKeyTag)) return VoiceMailPushNotification.ID;
		else if(checkTags(SocialPushNotification.NOTIFICATION_TAGS, locKeyTag)) return SocialPushNotification.ID;
		
		// A missing "key" extra (null) also ends here, because equals(null) is false for every
		// tag.
		return MessagePushNotification.ID;
		
	}
	/**
	 * Exact, case-sensitive match against each piece; for example "mc~~ic" splits into "mc" and
	 * "ic", so "MC" or "m" return false.
	 */
	private static boolean checkTags(String notificationTags, String loc_key)
	{
		boolean result =false;
		String[] checkings = notificationTags.split(TAG_SPLITTER);
		for (String string : checkings)
		{
			if (string.equals(loc_key))
			{
				result =true;
				break;
			}
		}
		return result;
	}
	/**
	 * Reads the raw "key" extra and turns it into a category ID; a null extra gives the message
	 * ID.
	 */
	public static int getPushNotificationFromIntent(Intent intent)
	{
		String locKey = intent.getStringExtra(PUSH_NOTIFICATION_TYPE_KEY);
		int notificationType = VippiePushNotification.getPushNotificationIDFromLocKey(locKey);
		
		return notificationType;
		
	}
	public static String getPushNotificationTypeTagFromIntent(Intent intent)
	{
		return intent.getStringExtra(PUSH_NOTIFICATION_TYPE_KEY);
	}
	public static String getPushNotificationSenderAddressFromIntent(Intent intent)
	{
		return intent.getStringExtra(PUSH_NOTIFICATION_CALLER_LOGIN_KEY);
	}
	public static String getPushNotificationCallerReplaceHeaderFromIntent(
			Intent intent)
	{
		return intent.getStringExtra(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY);
	}
	public static String getPushNotificationCallerCallTypeFromIntent(Intent intent)
	{
		return intent.getStringExtra(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY);
	}
	public static String getPushNotificationCallerDisplayNameFromIntent(
			Intent intent)
	{
		return intent.getStringExtra(PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY);
	}
	public static class CallInfoPushNotification extends VippiePushNotification
	{
		/**
		 * Category IDs run from 0 to 4, one per subclass, and are what the receiver stores under
		 * push_notification_type.
		 */
		public static final int ID = 0;
		public static final String MISSED_CALL_TAG = "mc";
		public static final String INCOMING_CALL_TAG = "ic";
		public static final String CALL_TYPE_VIDEO_TAG = "v";
		public static final String NOTIFICATION_TAGS = MISSED_CALL_TAG + TAG_SPLITTER + INCOMING_CALL_TAG;
		
		
		/**
		 * True only for exactly "mc"; "ic", null and every other value give false.
		 */
		public static boolean isMissedCallInfo(String locKey)
		{
			boolean result = false;
			
			if(MISSED_CALL_TAG.equals(locKey))
			{
				result = true;
			}
			else if(INCOMING_CALL_TAG.equals(locKey))
			{
				result = false;
			}
			
			return result;
		}
		/**
		 * True only for exactly "ic"; everything else, including null, gives false.
		 */
		public static boolean isIncomingCallInfo(String locKey)
		{
			boolean result = false;
			
			if(INCOMING_CALL_TAG.equals(locKey))
			{
				result = true;
			}
			else if(MISSED_CALL_TAG.equals(locKey))
			{
				result = false;
			}
			
			return result;
		}
		/**
		 * True only for the exact string "v"; null or any other value gives false.
		 */
		public static boolean isVideoCallType(String locKey)
		{
			return (CALL_TYPE_VIDEO_TAG.equals(locKey));
		}
	}
	
	public static class MessagePushNotification extends VippiePushNotification
	{
		public static final int ID = 1;
		public static final String TEXT_MESSAGE_TAG = "tm";
		public static final String VIDEO_MESSAGE_TAG = "vm";
		public static final String IMAGE_MESSAGE_TAG = "gm";
		public static final String AUDIO_MESSAGE_TAG = "am";
		public static final String NOTIFICATION_TAGS = TEXT_MESSAGE_TAG + TAG_SPLITTER + VIDEO_MESSAGE_TAG + TAG_SPLITTER
								+ IMAGE_MESSAGE_TAG + TAG_SPLITTER + AUDIO_MESSAGE_TAG;
		
		// text messages and unknown tags give -1, attachments 0 (picture), 1 (video), 2 (audio)
		public static int getMessageTypeFromTag(String locKey) 
		{
			int msgType = -1; 
			
			if(TEXT_MESSAGE_TAG.equals(locKey)) return msgType;
			
			if(IMAGE_MESSAGE_TAG.equals(locKey)) msgType = 0;
			else if (VIDEO_MESSAGE_TAG.equals(locKey)) msgType = 1;
			else if (AUDIO_MESSAGE_TAG.equals(locKey)) msgType = 2;
			
			return msgType;			
		}
		
	}
	public static class VoiceMailPushNotification extends VippiePushNotification
	{
		public static final int ID = 2;
		public static final String VOICEMAIL_TAG = "vn";
		private static final String VOICE_MAIL_TAG = "voice";
		private static final String VIDEO_MAIL_TAG = "video";
		public static final String NOTIFICATION_TAGS = VOICEMAIL_TAG;
		
		/**
		 * True only for exactly "video"; null or any other value gives false.
		 */
		public static boolean isVideoMail(String locStr)
		{
			return VIDEO_MAIL_TAG.equals(locStr);
			
		}

	}
	public static class SocialPushNotification extends VippiePushNotification
	{
		public static final int ID = 3;
		public static final String SOCIAL_NEW_USER_TAG = "cj";
		public static final String NOTIFICATION_TAGS = SOCIAL_NEW_USER_TAG;
		
		/**
		 * Exact match of the platform extra against the tags, for example "ios" gives 1. An
		 * unmatched or null value returns Platform.UNKNOWN, which holds the value 4.
		 */
		public static int getPlatrofmFromKey(String platform_key)
		{
			if(Platform.ANDROID_TAG.equals(platform_key)) return Platform.ANDROID;
			else if(Platform.IOS_TAG.equals(platform_key)) return Platform.IOS;
			else if(Platform.BB_TAG.equals(platform_key)) return Platform.BB;
			else if(Platform.SYMBIAN_TAG.equals(platform_key)) return Platform.SYMBIAN;
			else if(Platform.PC_TAG.equals(platform_key)) return Platform.PC;
			else return Platform.UNKNOWN;
		}
		public class Platform
		{
			public static final int ANDROID = 0;
			private static final String ANDROID_TAG = "and";
			
			public static final int IOS = 1;
			private static final String IOS_TAG = "ios";
			
			public static final int BB = 2;
			private static final String BB_TAG = "bb";
			
			public static final int SYMBIAN = 3;
			private static final String SYMBIAN_TAG = "sym";
			
			public static final int PC = 4;
			private static final String PC_TAG = "pc";
			
			public static final int UNKNOWN = PC;
		}
	}
	public static class PaymentPushNotification extends VippiePushNotification
	{
		/**
		 * Has no tag list and is not checked in getPushNotificationIDFromLocKey, so that lookup
		 * never returns 4.
		 */
		public static final int ID = 4;
	}
}
