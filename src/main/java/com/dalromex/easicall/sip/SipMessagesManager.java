package com.dalromex.easicall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.messages.AndroidMessage;
import com.dalromex.easicall.messages.MessageBodyEscapingHelper;
import com.dalromex.easicall.service.SipServiceCallbacks;
import com.dalromex.easicall.util.NotificationHelper;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.AbstractSiplinkManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sends messages and INFOs through the SIP service. An address without host goes to the
 * configured SIP server.
 * 
 * While open it hears the service: a received MESSAGE (a CPIM one unwrapped) is a siplink reply, a
 * delivery confirmation (a delivery mark alone) or a chat message, which is stored, confirmed to
 * the sender when it carries a mark, and notified; the result of sending goes to the messages
 * repository; an INFO goes to the info listeners. A sender is known by the phone number its login
 * is synchronized with, or else by its login: that is the address of its messages thread and the
 * name given to the info listeners.
 */
public class SipMessagesManager extends AbstractSipMessagesManager {

	private final CopyOnWriteArraySet<IOnSipInfoListener> mInfoListeners = new CopyOnWriteArraySet<IOnSipInfoListener>();

	@Override
	public boolean sendMessage(Message message, String confirmationId) {
		boolean taken = false;
		try {
			taken = SipManager.getService().sendMessage(message.getBody(), withHost(message.getUri()),
					message.getContentType(), null, confirmationId);
		} catch (Exception e) {
			Log.w("SipMessagesManager sending message failed: " + e);
		}
		if (!taken) {
			// No result will come for it: it failed now.
			onSendStatus(message.getUri().getUriString(), confirmationId, false);
		}
		return taken;
	}

	@Override
	public void sendInfo(String body, String contentType, String callId, SipUri to) {
		try {
			SipManager.getService().sendInfo(body, withHost(to), contentType, callId);
		} catch (Exception e) {
			Log.w("SipMessagesManager sending info failed: " + e);
		}
	}

	@Override
	public void addInfoListener(IOnSipInfoListener listener) {
		mInfoListeners.add(listener);
	}

	@Override
	public void removeInfoListener(IOnSipInfoListener listener) {
		mInfoListeners.remove(listener);
	}

	private volatile boolean mOpen;

	public void open(Context context) {
		mOpen = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(SipServiceCallbacks.INTENT_MESSAGE_RECEIVED);
		filter.addAction(SipServiceCallbacks.INTENT_MESSAGE_SEND_STATUS);
		filter.addAction(SipServiceCallbacks.INTENT_SIP_INFO_MSG);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mReceiver, filter);
		}
	}

	public void close(Context context) {
		mOpen = false;
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.w("SipMessagesManager unregistering receiver: " + e);
		}
	}

	@Override
	protected void onNewMessage(Message message) {
		Log.i("SipMessagesManager message from " + message.getUri());
		String body = message.getBody();
		if (body == null) {
			return;
		}
		if (body.contains("SIPLINK_COMMAND")) {
			SiplinkManager siplink = (SiplinkManager) SipManager.getInstance().getSiplinkManager();
			ISiplinkManager.SiplinkMessage command = AbstractSiplinkManager.parse(body);
			// The voicemail list's XML may hold ':', which parse cuts at: the screen takes the body.
			if (command.getType() == 4) {
				MainVoicemailActivity.onVoicemailMessages(body);
			}
			siplink.onSiplinkMessage(command);
			return;
		}
		String markId = com.jalvatra.messages.Message.getVippieIDId(body);
		String text = com.jalvatra.messages.Message.trimConfirmationMark(body);
		if (markId != null && text.length() == 0) {
			VippieApplication.getMessagesRepository().confirmMessageDelivered(markId);
			return;
		}
		String login = message.getUri().getUser();
		String address = getAddress(login);
		com.jalvatra.messages.Message msg = AndroidMessage.createNewIncoming(0, address, login, text,
				message.getDate(), AttachmentManager.getAttMessageType(text));
		VippieApplication.getMessagesRepository().add(msg, false);
		if (markId != null) {
			sendDeliveryConfirmation(message.getUri(), markId);
		}
		NotificationHelper.showMessageNotification(0, VippieApplication.getContext(), address,
				MessageBodyEscapingHelper.unescape(text), login);
	}

	/**
	 * The mark alone, in the format of the message-type setting, with no confirmation id.
	 */
	private void sendDeliveryConfirmation(SipUri to, String markId) {
		SipUri uri = SipUri.create(to.getUser(), to.getHost(), "", "");
		String mark = com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId(markId);
		Message confirmation;
		if (VippieApplication.getSettings().getMessageType() == 1) {
			confirmation = new MessageCPIM().generate(uri, ownUri(), new java.util.Date(), mark);
		} else {
			confirmation = new Message("text/plain", uri, null, mark);
		}
		sendMessage(confirmation, "");
	}

	private static SipUri ownUri() {
		com.jalvatra.sip.SipProfile profile = SipManager.getInstance().getSipProfile();
		return profile == null ? null : new SipUri(profile.userName, profile.proxy, profile.displayName, "");
	}

	/**
	 * The thread address of a login: the phone number it is synchronized with, or the login.
	 */
	private static String getAddress(String login) {
		String number = SipManager.getInstance().getSipContactsSynchronizationManager().getNumberForVippie(login);
		return StringUtils.isNullOrEmpty(number) ? login : number;
	}

	/**
	 * Siplink commands and delivery confirmations are sent with an empty confirmation id, and
	 * their results are not kept.
	 */
	private static void onSendStatus(String recipient, String confirmationId, boolean sent) {
		if (!StringUtils.isNullOrEmpty(confirmationId)) {
			VippieApplication.getMessagesRepository().confirmMesssageSent(recipient, confirmationId, sent);
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Android drops a broadcast still queued for a receiver unregistered meanwhile; a
			// Robolectric host does not, so one that comes after close is dropped here.
			if (!mOpen) {
				return;
			}
			String action = intent.getAction();
			String from = intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_FROM);
			if (SipServiceCallbacks.INTENT_MESSAGE_RECEIVED.equals(action)) {
				String body = intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY);
				String type = intent.getStringExtra(SipServiceCallbacks.EXTRA_CONTENT_TYPE);
				if (body != null && MessageCPIM.CONTENT_TYPE.equalsIgnoreCase(type)) {
					body = new MessageCPIM().getText(body);
				}
				onNewMessage(new Message(type, SipUri.parse(from), intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_ID), body));
			} else if (SipServiceCallbacks.INTENT_MESSAGE_SEND_STATUS.equals(action)) {
				int status = intent.getIntExtra(SipServiceCallbacks.EXTRA_STATUS, 0);
				onSendStatus(intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_TO),
						intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_CONFIRMATION_ID), status / 100 == 2);
			} else if (SipServiceCallbacks.INTENT_SIP_INFO_MSG.equals(action)) {
				String name = from == null ? null : getAddress(SipUri.parse(from).getUser());
				String body = intent.getStringExtra(SipServiceCallbacks.EXTRA_SIP_INFO_BODY);
				for (IOnSipInfoListener listener : mInfoListeners) {
					listener.onSipInfo(name, body);
				}
			}
		}
	};

	private static String withHost(SipUri uri) {
		if (uri.hasEmptyHost()) {
			uri = SipUri.create(uri.getUser(), VippieApplication.getSettings().getSipServer(), uri.getDisplayName(),
					uri.getParams());
		}
		return uri.getUriStringWithScheme();
	}
}
