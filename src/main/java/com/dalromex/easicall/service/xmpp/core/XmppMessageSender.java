package com.dalromex.easicall.service.xmpp.core;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.messages.MessageBodyEscapingHelper;
import com.dalromex.easicall.messages.MessageRepositoryHelper;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppListenerStub;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the messages typed in the messages screen over XMPP (type 1). A new message is stored as
 * outgoing first and confirmed when the connection reports it sent; messages still pending when
 * the connection fails or closes are confirmed as not sent, since the queued commands are dropped
 * then.
 */
public class XmppMessageSender extends XmppListenerStub {
	private final IXmppManager mManager;
	/**
	 * Keyed by identity: the command reports the very XmppMessage it was given.
	 */
	private final Map<XmppMessage, Message> mPending = new IdentityHashMap<XmppMessage, Message>();

	public XmppMessageSender(IXmppManager manager) {
		mManager = manager;
		mManager.addListener(this);
	}

	/**
	 * The address may carry the "xmpp:" prefix; it is stored as given, and the body escaped as all
	 * stored bodies are.
	 */
	public void send(String address, String body) {
		Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(address, body, "", 1, false, "");
		if (message != null) {
			send(message, body);
		}
	}

	public void resend(Message message) {
		send(message, MessageBodyEscapingHelper.unescape(message.getBody()));
	}

	private void send(Message message, String body) {
		XmppMessage xmppMessage = new XmppMessage(message.getAddress(), body);
		synchronized (mPending) {
			mPending.put(xmppMessage, message);
		}
		try {
			mManager.sendMessage(xmppMessage);
		} catch (XmppException e) {
			Log.w(String.format("XMPP message sender - sending failed: %s", xmppMessage), e);
			onResult(xmppMessage, false);
		}
	}

	@Override
	public void onMessageSent(XmppAccount account, XmppMessage message) {
		onResult(message, true);
	}

	@Override
	public void onConnectionError(XmppAccount account, XmppError error) {
		failPending();
	}

	@Override
	public void onDisconnected(XmppAccount account) {
		failPending();
	}

	private void onResult(XmppMessage xmppMessage, boolean sent) {
		Message message;
		synchronized (mPending) {
			message = mPending.remove(xmppMessage);
		}
		if (message != null) {
			confirm(message, sent);
		}
	}

	private void failPending() {
		List<Message> messages;
		synchronized (mPending) {
			messages = new ArrayList<Message>(mPending.values());
			mPending.clear();
		}
		for (Message message : messages) {
			confirm(message, false);
		}
	}

	/**
	 * A resent message no longer waits for confirmation; like a resent SIP message it is only
	 * marked sent and re-dated on success.
	 */
	private void confirm(Message message, boolean sent) {
		IMessagesRepository repository = VippieApplication.getMessagesRepository();
		if (repository.isWaitingForConfirmation(message)) {
			repository.confirmMesssageSent(message.getAddress(), message.getConfirmationId(), sent);
		} else if (sent) {
			message.setAsSent(true);
			message.setDate(Calendar.getInstance().getTime());
			repository.modify(message);
		}
	}
}
