package com.dalromex.easicall.activation;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dalromex.easicall.sms.SmsBroadcastReceiver;
import com.jalvatra.util.Log;

/**
 * Declared in the manifest for SMS_RECEIVED. Takes the activation code out of an SMS from the
 * activation sender and broadcasts it within the app as ACTIVATION_CODE_ACTION, with the code in
 * the ACTIVATION_CODE extra.
 */
public class ActivationCodeFromSmsBroadcastReceiver extends SmsBroadcastReceiver {

	public static final String ACTIVATION_CODE_ACTION = "com.dalromex.easicall.activation.ACTIVATION_CODE_ACTION";
	public static final String ACTIVATION_CODE = "activation_code";

	@Override
	protected void onIncomingSms(Context context, SmsMessage[] messages) {
		// A long SMS comes in several parts, so the code is looked for in the joined text.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		String code = ActivationCodeFromSms.findActivationCode(body.toString());
		if (code != null) {
			Log.i("ActivationCodeFromSmsBroadcastReceiver: activation code received");
			Intent intent = new Intent(ACTIVATION_CODE_ACTION);
			intent.setPackage(context.getPackageName());
			intent.putExtra(ACTIVATION_CODE, code);
			context.sendBroadcast(intent);
		}
		super.onIncomingSms(context, messages);
	}
}
