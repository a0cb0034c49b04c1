/*
 * Turns avatar metadata events into avatar-info notifications, and fetches one avatar's data on
 * request with a pubsub items query. It registers itself with the shared PEP handler when built
 * and stays attached until close. Events arrive on the handler's packet thread, while
 * downloadAvatar blocks its caller until a reply comes or the Smack reply timeout ends.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.jalvatra.util.Log;

import java.util.Collections;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.jivesoftware.smackx.pubsub.packet.PubSub;

/**
 * User avatars (XEP-0084): announces each contact's avatar metadata as XmppAvatarInfo and fetches
 * the avatar data on request.
 */
public class AsmackAvatarManager implements IAsmackPEPListener {
	/**
	 * Events from any other node are ignored; a download asks the data node for the item whose id
	 * is the announced hash.
	 */
	private static final String NODE_METADATA = "urn:xmpp:avatar:metadata";
	private static final String NODE_DATA = "urn:xmpp:avatar:data";

	private final Connection mConnection;
	private final AsmackPEPHandler mPEPHandler;
	private final AsmackXmppConnectionListenersNotifierWrapper mNotifier;

	public AsmackAvatarManager(Connection connection, AsmackPEPHandler pepHandler,
			AsmackXmppConnectionListenersNotifierWrapper notifier) {
		mConnection = connection;
		mPEPHandler = pepHandler;
		mNotifier = notifier;
		mPEPHandler.addPEPListener(this);
	}

	@Override
	public void eventReceived(String from, AsmackPEPEvent event) {
		// A metadata event without an info id announces no avatar and gives no notification; the
		// sender's jid is cut to the bare jid so it matches the roster's key.
		if (NODE_METADATA.equals(event.getNode()) && event.getAvatarId() != null) {
			mNotifier.notifyOnAvatarInfo(
					new XmppAvatarInfo(StringUtils.parseBareAddress(from), event.getAvatarId(), event.getAvatarUrl()));
		}
	}

	/**
	 * Asks the contact's data node for the item named by the hash, then passes the decoded bytes
	 * on. A missing or failed reply gives error 0.
	 */
	public void downloadAvatar(XmppAvatarInfo info) throws XmppException {
		PubSub request = new PubSub();
		request.setTo(info.getJid());
		request.setType(IQ.Type.GET);
		request.addExtension(new ItemsExtension(ItemsExtension.ItemsElementType.items, NODE_DATA,
				Collections.singletonList(new Item(info.getHash()))));
		// The collector exists before the request is sent, so a fast reply is not missed; the
		// finally block cancels it whether sending throws or the wait ends.
		PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		Packet reply;
		try {
			mConnection.sendPacket(request);
			reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}
		// On timeout nextResult gives null, which fails the instanceof test and is reported like
		// an error reply.
		if (!(reply instanceof PubSub) || ((IQ) reply).getType() != IQ.Type.RESULT) {
			Log.w(String.format("XMPP asmack - no avatar data for: %s", info));
			throw new XmppException(new XmppError(0));
		}
		ItemsExtension items = (ItemsExtension) ((PubSub) reply).getExtension(PubSubElementType.ITEMS);
		if (items == null || items.getItems().isEmpty() || !(items.getItems().get(0) instanceof PayloadItem)) {
			throw new XmppException(new XmppError(0));
		}
		PacketExtension payload = ((PayloadItem<?>) items.getItems().get(0)).getPayload();
		// The payload is <data xmlns='urn:xmpp:avatar:data'>base64</data>.
		String xml = payload.toXML();
		// A self-closing payload such as <data/> gives a start equal to its length and an end of
		// 0, so end < start and error 0 is thrown.
		int start = xml.indexOf('>') + 1;
		int end = xml.lastIndexOf('<');
		if (end < start) {
			throw new XmppException(new XmppError(0));
		}
		mNotifier.notifyOnAvatar(info, StringUtils.decodeBase64(xml.substring(start, end).trim()));
	}

	/**
	 * Only detaches from the PEP handler; the connection is left as it is.
	 */
	public void close() {
		mPEPHandler.removePEPListener(this);
	}
}
