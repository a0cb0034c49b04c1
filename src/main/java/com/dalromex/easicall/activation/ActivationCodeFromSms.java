package com.dalromex.easicall.activation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the activation code in the SMS inbox: the newest message from
 * VersionManager.SMS_ACTIVATION_CODE_SENDER whose body matches SMS_ACTIVATION_CODE_REGEX.
 */
public class ActivationCodeFromSms {

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private Context mContext;

	/**
	 * Only keeps the context, so it may be built before an activity is attached.
	 */
	public ActivationCodeFromSms(Context context) {
		mContext = context;
	}

	/**
	 * @return the code's digits, or null when no such message is found or the inbox can't be read
	 */
	public String readActivationCodeFromInbox() {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(SMS_INBOX, new String[] { "body" }, "address LIKE ?",
					new String[] { "%" + VersionManager.SMS_ACTIVATION_CODE_SENDER }, "date DESC");
			if (cursor == null) {
				return null;
			}
			while (cursor.moveToNext()) {
				String code = findActivationCode(cursor.getString(0));
				if (code != null) {
					return code;
				}
			}
		} catch (Exception e) {
			Log.w("ActivationCodeFromSms: error reading the inbox", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * @return group 1 of SMS_ACTIVATION_CODE_REGEX in the text, or null
	 */
	public static String findActivationCode(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = Pattern.compile(VersionManager.SMS_ACTIVATION_CODE_REGEX).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
