/*
 * Shows one incoming push notification (call info, message, social, voicemail or payment) as a
 * dialog over the lock screen, waking the device and keeping it unlocked while the dialog is up.
 * Each launching or new intent runs through onNewIntent, which hides every content view, shows the
 * one picked by the intent's type extra and sets the matching title. Button callbacks from the
 * content views land in the inner listener classes, which start calls or other activities and then
 * close the dialog. A handler closes the dialog 30 seconds after the latest intent unless typing
 * cancels it. Quick replies go through MessageSendHandler, which stores the text in the message
 * repository and then sends it over SIP.
 */
package com.dalromex.easicall.push;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.recharge.RechargeActivity;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.messages.AddressHandleDispatcher;
import com.dalromex.easicall.messages.IAddressHandler;
import com.dalromex.easicall.messages.MessageBodyEscapingHelper;
import com.dalromex.easicall.messages.MessageRepositoryHelper;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.push.widget.PushCallInfoContent;
import com.dalromex.easicall.push.widget.PushMessageContent;
import com.dalromex.easicall.push.widget.PushPaymentRequiredContent;
import com.dalromex.easicall.push.widget.PushSocialContent;
import com.dalromex.easicall.push.widget.PushVoiceMailContent;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Calendar;

public class PushNotificationActivity extends VippieActivity{

	private PushMessageContent mMessageContent;
	private PushCallInfoContent mCallInfoContent;
	private PushVoiceMailContent mVoiceMailContent;
	private PushSocialContent mSocialContent;
	private PushPaymentRequiredContent mPaymentContent; 
	
	/**
	 * Held only between unlockScreen and lockScreen or onDestroy; null means no lock is held, so
	 * enableWakeLock never stacks a second lock.
	 */
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private Context mContext;
	private ImageView mCloseButton;
	/**
	 * True when the latest intent carried the push action and false when it had no action; any
	 * other action keeps the previous value. The close button passes it as closeVippieService.
	 */
	private boolean isStartedFromPush;
	private TextView mCallActionText;
	/**
	 * One instance serves every quick reply, so the text to send is stored on it between
	 * sendMessage and the dispatcher callback.
	 */
	private final MessageSendHandler mMessageSendHandler = new MessageSendHandler();
	
	
	/**
	 * 30 000 ms, measured from the most recent intent.
	 */
	private final static long SCREEN_TIMEOUT = 1000 * 30;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// for keeping screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         
		setContentView(R.layout.push_notification_dialog);
		mContext = this;
		
		mCloseButton = (ImageView) findViewById(R.id.message_notification_close_btn);
		
		mCloseButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Passing isStartedFromPush lets a dialog opened by a push shut the app down if
				// nothing else is running.
				finishPushNotificationActivity(isStartedFromPush);
			}
		});
		
		mMessageContent = (PushMessageContent) findViewById(R.id.push_message_content);
			
		mMessageContent.setListener(new PushMessageContentListenerImpl());
		
		mCallInfoContent = (PushCallInfoContent) findViewById(R.id.push_call_info_content);
		
		mCallInfoContent.setListener(new PushCallInfoContentListenerImpl());
		
		mVoiceMailContent = (PushVoiceMailContent) findViewById(R.id.push_voicemail_content);
		
		mVoiceMailContent.setListener(new PushVoiceMailContentListenerImpl());
		
		mSocialContent = (PushSocialContent) findViewById(R.id.push_social_content);
		
		// Social content reuses the call info listener, so its buttons trigger the same call,
		// answer and SMS actions.
		mSocialContent.setListener(new PushCallInfoContentListenerImpl());
		
		mPaymentContent = (PushPaymentRequiredContent) findViewById(R.id.push_payment_content);
		
		mPaymentContent.setListener(new PushPaymentContentListenerImpl());
		
		mCallActionText = (TextView) findViewById(R.id.call_status);
		
		// Sends the launching intent through the same path as later intents, so the wake lock,
		// timeout and visible content are set up in one place.
		onNewIntent(getIntent());
	}
	
	protected void unscheduleScreenTimeout() {		
		// Drops every pending timeout message, including one already queued.
		mHandler.removeMessages(HANDLER_MESSAGE_SCREEN_TIMEOUT);
	}
	
	protected void scheduleScreenTimeout() {		
		final Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_SCREEN_TIMEOUT);
		mHandler.sendMessageDelayed(msg, SCREEN_TIMEOUT);
	}
	
	protected void unlockScreen() {
		enableWakeLock();
		disableKeyguard();
	}
	
	/**
	 * Reverses unlockScreen: the screen may turn off again and the keyguard comes back if this
	 * activity disabled it.
	 */
	protected void lockScreen() {
		disableWakeLock();
		enableKeyguard();
	}

	/**
	 * Reenables the keyguard on destroy; only onMessageClick uses the two-argument form to keep it
	 * disabled.
	 */
	protected void finishPushNotificationActivity(boolean closeVippieService){
		finishPushNotificationActivity(closeVippieService, true);
	}

	protected void finishPushNotificationActivity(boolean closeVippieService, boolean enableKeyguardAfterFinish){
		Log.d("PushNotificationActivity finishPushNotificationActivity closeService: "+closeVippieService + " enable keyguard after finish "+enableKeyguardAfterFinish);
		// Read later in onDestroy, which runs after finish(), so it must be set before finish is
		// called.
		mEnableKeyguardAfterFinish = enableKeyguardAfterFinish;

		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		finish();

		final boolean isAppRunning = VippieApplication.isApplicationRunning();
		final boolean startedFromPushNotification = VippieApplication.getSipManager().isStartedFromPushNotification();
		//if started from push notification we exit the app when asked to and it is not running, otherwise the SipManager is restarted
		Log.d(String.format("PushNotificationActivity finishPushNotificationActivity isAppRunning:%b startedFromPush:%b", isAppRunning, startedFromPushNotification));
		// Nothing more is done when the SIP manager was not started by a push. Otherwise the app
		// exits only if closing was asked for and no other part of the app is running; in every
		// other case the SIP manager is restarted so it runs normally.
		if(startedFromPushNotification) {
			if(closeVippieService && !isAppRunning) {
				VippieApplication.exitApp();
			} else {
				VippieApplication.restartSipManager();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		unlockScreen();
		// Each intent removes any pending timeout before queuing a new one, so the timeout fires
		// 30 s after the latest intent.
		unscheduleScreenTimeout();
		scheduleScreenTimeout();
		
		// A missing type extra falls back to the message type, so a plain intent shows the message
		// content.
		final int notificationId = intent.getIntExtra(VippiePushNotification.PUSH_NOTIFICATION_TYPE_INTENT_KEY, VippiePushNotification.MessagePushNotification.ID);
		
		if (intent.getAction() == null) {
			isStartedFromPush = false;
		} else if (intent.getAction().equals(VippiePushNotification.ACTION_PUSH_NOTIFICATION_INTENT)) {
			isStartedFromPush = true;
			
		}
		
		// Clears the previous notification first, so exactly one content view is visible after the
		// switch, or none for an unknown type.
		hideAllContents();
			
		switch (notificationId) {
		case VippiePushNotification.CallInfoPushNotification.ID:
			
			mCallInfoContent.setNotificationContentFromIntent(intent);
			mCallInfoContent.setVisibility(View.VISIBLE);
			
			setupCallInfoTitle(intent);
			
			break;
		case VippiePushNotification.MessagePushNotification.ID:
			
			mMessageContent.setNotificationContentFromIntent(intent);
			mMessageContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_sms));
			
			
			break;
		case VippiePushNotification.SocialPushNotification.ID:
			
			mSocialContent.setNotificationContentFromIntent(intent);
			mSocialContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_social));
			
			break;
		case VippiePushNotification.VoiceMailPushNotification.ID:
			
			mVoiceMailContent.setNotificationContentFromIntent(intent);
			mVoiceMailContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_voicemail));
			
			break;
		case VippiePushNotification.PaymentPushNotification.ID:
			
			mPaymentContent.setNotificationContentFromIntent(intent);
			mPaymentContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_payment));
			
			break;


		// An unknown type leaves every content hidden and the title text as it was.
		default:
			break;
		}
	}
	
	private void setupCallInfoTitle(Intent intent) {
		
		// The "key" extra decides the title; any key not recognised as incoming shows the
		// missed-call title.
		String loc_key = intent.getStringExtra("key");
		
			if (VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(loc_key)) {			
				mCallActionText.setText(mContext.getString(R.string.push_notyfication_incoming));
			} else {
				mCallActionText.setText(mContext.getString(R.string.push_notyfication_missed));
			}
		}
	
	private void hideAllContents(){
		mMessageContent.setVisibility(View.GONE);
		mCallInfoContent.setVisibility(View.GONE);
		mVoiceMailContent.setVisibility(View.GONE);
		mSocialContent.setVisibility(View.GONE);
		mPaymentContent.setVisibility(View.GONE);
		
		// Stops any ringing or knocking before the new content is shown.
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
	}

	/**
	 * Handles only the screen timeout: it relocks and closes the dialog unless it is already
	 * closing. The message is created without a delay on onNewIntent and removed on destroy or
	 * when typing starts.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_SCREEN_TIMEOUT:
				lockScreen();
				
				if (!isFinishing())
					finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		disableWakeLock();
		// The keyguard stays disabled only when onMessageClick closed the dialog, so the messages
		// screen it opened is not hidden behind the lock screen; in that case the pending timeout
		// is removed so it cannot relock later.
		if (mEnableKeyguardAfterFinish) {
			enableKeyguard();
		} else {
			unscheduleScreenTimeout();
		}
		super.onDestroy();
		// Repeated here so sounds stop however the activity ends, including the timeout and system
		// finishes that skip finishPushNotificationActivity.
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
	}

	// WAKE UTILS
	protected void enableWakeLock() {
		if (mWakeLock == null) {
			Log.d("Calling: acquiring WakeLock");
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK keeps screen and keyboard lit, and ACQUIRE_CAUSES_WAKEUP turns
				// the screen on at once instead of waiting for user activity.
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Vippie");
				mWakeLock.acquire();
				Log.i("Calling: acquired WakeLock");
			} catch (Exception ex) {
				// A failure is only logged; the dialog still shows, but the screen may stay dark.
				Log.w("Calling: error acquiring WakeLock: " + ex);
			}
		}
	}

	protected void disableWakeLock() {
		if (mWakeLock != null) {
			Log.d("Calling: Releasing WakeLock");
			try {
				mWakeLock.release();
				Log.i("Calling: Released WakeLock");
			} catch (Exception ex) {
				Log.w("Calling: error releasing WakeLock: " + ex);
			}

			// Cleared even when release throws, so the next enableWakeLock builds a fresh lock.
			mWakeLock = null;
		}
	}

	// KEYGUARD UTILS
	protected void enableKeyguard() {
		// Does nothing unless this activity disabled the keyguard, so calling it twice is
		// harmless.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	protected void disableKeyguard() {
		// The null check keeps one keyguard lock per activity; repeated intents reuse it.
		if (mKeyguardLock == null) {
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = km.newKeyguardLock("Vippie");// TODO: not a nice tag...
			mKeyguardLock.disableKeyguard();
		}
	}

	private class PushCallInfoContentListenerImpl implements
			PushCallInfoContent.PushCallInfoContentListener {

		@Override
		public void onIncomingCallAnswer(final String adress,
				final String messageDisplayName, String callerReplaceheade) {
			
			// An answered incoming call goes to the configured SIP server as host, while
			// missed-call callbacks below pass an empty host.
			String host = VippieApplication.getSettings().getSipServer();
			SipUri uri = SipUri.create(adress, host, messageDisplayName, "");

			// The caller replace value is passed to the parking call together with the URI.
			VippieApplication.makeCallToParking(VippieApplication.getContext(), uri, callerReplaceheade);
			
			VippieApplication.getSipManager().getAudioManager().stopRinging(null);
			VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
			finish();
		}

		@Override
		public void onIncomingCallReject() {
			VippieApplication.getSipManager().getAudioManager().stopRinging(null);
			VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
			finish();
		}
		
		@Override
		public void onMissedCallCall(final String adress,
				final String messageDisplayName) {
			SipUri uri = SipUri.create(adress, "", messageDisplayName, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, Settings.VideoCallMode.AUDIO);
			// The URI is recycled right after the call request, so the call code must not keep
			// this instance.
			uri.recycle();
			finish();
		}
		
		@Override
		public void onMissedCallVideo(final String adress,
				final String messageDisplayName) {
												
			SipUri uri = SipUri.create(adress, "", messageDisplayName, "");	
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, Settings.VideoCallMode.VIDEO);
			uri.recycle();
			finish();
		}


		public void onMissedCallSMS(final String adress,
				final String messageDisplayName) {
			
			startMessagesActivity(0, adress, messageDisplayName);
			// False keeps the app running, because the messages screen it just opened needs it.
			finishPushNotificationActivity(false);
		}
    }

	private class PushMessageContentListenerImpl implements
			PushMessageContent.PushMessageContentListener {

		@Override
		public void onMessageSend(final String adress,
				final String messageDisplayName, final String messageText) {

			SipUri suri = SipUri.create(adress, "", messageDisplayName, "");
			// The URI string with scheme and display name is what the dispatcher resolves; sending
			// returns before delivery is known and the dialog closes at once.
			mMessageSendHandler.sendMessage(suri.getUriStringWithSchemeWithDisplayname(), messageText);
			finishPushNotificationActivity(false);
			// Runs after finish has been requested; hideKeyboard catches its own failures.
			hideKeyboard();
			
		}

		@Override
		public void onMessageClick(int messagesType, final String messageDisplayName, String adress) {
						
			startMessagesActivity(messagesType, adress, messageDisplayName);
			finishPushNotificationActivity(false, false);
		}

		@Override
		public void onCallButtonClick(String address, String displayname) {
												
			SipUri uri = SipUri.create(address, "", displayname, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, Settings.VideoCallMode.AUDIO);
			uri.recycle();
			finish();
			
		}
		
		@Override
		public void onVideoButtonClick(String address, String displayname) {
												
			SipUri uri = SipUri.create(address, "", displayname, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, Settings.VideoCallMode.VIDEO);
			uri.recycle();
			finish();
		}

		@Override
		public void onMessageStarted() {
			// Typing a reply cancels the 30 s timeout so the dialog is not closed under the user;
			// nothing reschedules it until the next intent.
			unscheduleScreenTimeout();
		}
	}

	private class PushVoiceMailContentListenerImpl implements
			PushVoiceMailContent.PushVoiceMailContentListener {

		@Override
		public void onListenButtonClick(int mVoiceMailType, String adress) {	
			
			startVoiceMailActivity();
			finishPushNotificationActivity(false);
			
		}
		
		@Override
		public void onCallButtonClick(String address, String displayname) {
												
			SipUri uri = SipUri.create(address, "", displayname, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, Settings.VideoCallMode.AUDIO);
			uri.recycle();
			finish();
			
		}

		@Override
		public void onSmsButtonClick(String address, String displayname) {
						
			// Type 0 is the same messages type used by the missed-call SMS button.
			startMessagesActivity(0, address, displayname);
			finish();
			
		}

	}
	
	private class PushPaymentContentListenerImpl implements
	PushPaymentRequiredContent.PushPaymentContentListener {

	@Override
	public void onPaymentRequired() {	
		
		// Opens the recharge screen and closes the dialog without the SIP manager handling done by
		// finishPushNotificationActivity.
		startRechargeActivity();
		finish();
		
	}


   }
	
	public void startVoiceMailActivity() {

		Intent voiceMailIntent = new Intent(VippieApplication.getContext(), MainVoicemailActivity.class);
		// Type 0 is the only voicemail type this class requests.
		voiceMailIntent.putExtra("type", 0);		
		startActivity(voiceMailIntent);
	}

	public void startRechargeActivity() {
		Intent intent = new Intent(getApplicationContext(), RechargeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * @param address address passed as login to MessagesActivity (may be number or username@domain)
	 */
	public void startMessagesActivity(final int messagesType, final String address, final String messageDisplayName) {
		NotificationHelper.clearMessageNotification(VippieApplication.getContext());
		
		Intent messagesIntent = new Intent(VippieApplication.getContext(), MessagesActivity.class);
		// CLEAR_TOP reuses a messages screen already in the task and closes the activities above
		// it, so no second copy stacks on top.
		messagesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		messagesIntent.putExtra("MESSAGES_TYPE", messagesType);
		messagesIntent.putExtra("EXTRA_ADDRESS", messageDisplayName); //This is vippie displayname or number
		messagesIntent.putExtra("EXTRA_LOGIN", address); //This is vippie username or address
		startActivity(messagesIntent);
	}
	
	/**
	 * Returns false without sending when the text is null or only whitespace. Otherwise the
	 * destination is rewritten by changeToVippieCall and getProperDestinationHost, and the text is
	 * wrapped as CPIM or plain text according to the message type setting before the messages
	 * manager sends it under confirmationId.
	 */
	private boolean sendMessage(final SipUri uri, final String messageText, final String confirmationId) {
		boolean successfullySent = false;
		if (messageText == null || messageText.trim().equals("")) { //Skip sending empty message
			successfullySent = false;
		}
		else {
			SipUri toUri = VippieApplication.changeToVippieCall(uri);
			toUri = VippieApplication.getProperDestinationHost(toUri);
			ISipMessagesManager.Message msg;
			// Setting value 1 selects Message/CPIM; every other value sends text/plain.
			if (VippieApplication.getSettings().getMessageType() == 1) {
				Log.d("Send message format: Message/CPIM");
				SipUri fromUri = null;
				SipProfile profile = VippieApplication.getSipManager().getSipProfile();
				// With no SIP profile the CPIM sender is left null and generate gets null as from.
				if (profile != null) {
					fromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
				}
				
				MessageCPIM impl = new MessageCPIM();
				// The CPIM header carries the current device time as the sending time.
				msg = impl.generate(toUri, fromUri, Calendar.getInstance().getTime(), messageText);
			} else {
				Log.d("Send message format: Text/Plain");
				msg = new ISipMessagesManager.Message("text/plain", toUri, null, messageText);
			}
			successfullySent = VippieApplication.getSipManager().getMessagesManager().sendMessage(msg,confirmationId);
		}
		return successfullySent;
	}
	
	private String appendAddressHandleDispatcherPrefix(String address) {
		return AddressHandleDispatcher.appendPrefixIfNeeded("sip", address);
	}
	
	/**
	 * Sends a quick reply by letting AddressHandleDispatcher pick the callback that matches the
	 * address form. Only the SIP callback sends anything; an unresolved address is only logged.
	 */
	private class MessageSendHandler implements IAddressHandler {

		//members specific for currently sent message - both assumed to be not null
		private String mMessage;
		private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();
		/**
		 * Synchronized so one caller's text cannot be replaced by another's between storing it and
		 * the dispatch that reads it back in handleAsSipAddress.
		 */
		public synchronized void sendMessage(String address, String message) {
			this.mMessage = message;
			mAddressHandleDispatcher.dispatch(address, this);
		}

		@Override
		public void handleAsSipAddress(String address) {
			boolean messageSentSuccessfully = false;
			// A blank reply is dropped before anything is stored.
			if (mMessage == null || mMessage.trim().equals("")) {
				return;
			}
			// The sent flag is still false here, so the entry is stored as outgoing and
			// unconfirmed under a freshly created confirmation id; the send result later confirms
			// or fails it.
			final SipUri uri = SipUri.parse(address);
			final com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(
							uri.getDisplayName(),
							mMessage, 
							uri.getUser(), 
							0, 
							messageSentSuccessfully, 
							com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

			// A null repository entry means nothing is sent, because the body and confirmation id
			// both come from that entry.
			if (message != null) {
				Log.v(String.format("Sending message to: %s, but added by %s",address, uri.getDisplayName()));
				try {
					// The wire body is the repository's confirmation id followed by the escaped
					// text, while the repository keeps the raw text. An exception marks the stored
					// entry as failed; a refused send is marked failed by the messages manager.
					messageSentSuccessfully = PushNotificationActivity.this.sendMessage(uri, message.getVippieConfirmationId()+MessageBodyEscapingHelper.escape(mMessage), message.getConfirmationId());
					Log.v(String.format("SIP message sent: %b", messageSentSuccessfully));
					if(messageSentSuccessfully) {
						NotificationHelper.clearMessageNotification(getApplicationContext());
					}
				} catch (Exception e) {
					Log.w("Error while sending message: "+ e);
					handleMessageSentError(message);
				}
			}
		}

		private void handleMessageSentError(com.jalvatra.messages.Message msg) {
			// Marks the stored entry as not sent, matched by its address and confirmation id.
			VippieApplication.getMessagesRepository().confirmMesssageSent(msg.getAddress(), msg.getConfirmationId(), false);
		}

		@Override
		public void handleAsXmppAddress(String address) {
		}

		@Override
		public void handleUnresolvedAddress(String address) {
			// Logged only; the text is neither stored nor sent.
			Log.e("MessagesActivity - unresolved address: "+address);
		}

	}

private void hideKeyboard() {
	try {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			// With no focused view getCurrentFocus returns null and the call throws; the catch
			// below logs it and leaves the keyboard as is.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		}
	} catch (Exception e) {
		Log.e("Problem hiding keyboard, will not hide", e);
	}
}
	

	/**
	 * The only what-code posted to mHandler.
	 */
	private static final int HANDLER_MESSAGE_SCREEN_TIMEOUT = 1;
	/**
	 * Starts true so a timeout or system finish reenables the keyguard; only
	 * finishPushNotificationActivity changes it.
	 */
	private boolean mEnableKeyguardAfterFinish = true;


}
