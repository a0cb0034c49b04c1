/*
 * Value object built by AsmackPEPProvider for each pubsub event and read by PEP listeners; any of
 * its four fields is null when the event lacked that element or attribute.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A PEP notification: the node, the item id and, for avatar metadata, the announced avatar's id
 * (its hash) and url.
 */
public class AsmackPEPEvent implements PacketExtension {
	/**
	 * AsmackInitHandler registers the provider under this element and namespace, and
	 * AsmackPEPHandler filters packets with the same pair.
	 */
	public static final String ELEMENT = "event";
	public static final String NAMESPACE = "http://jabber.org/protocol/pubsub#event";

	private final String mNode;
	private final String mItemId;
	private final String mAvatarId;
	private final String mAvatarUrl;

	public AsmackPEPEvent(String node, String itemId, String avatarId, String avatarUrl) {
		mNode = node;
		mItemId = itemId;
		mAvatarId = avatarId;
		mAvatarUrl = avatarUrl;
	}

	public String getNode() {
		return mNode;
	}

	public String getItemId() {
		return mItemId;
	}

	public String getAvatarId() {
		return mAvatarId;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * Writes back only the node and the item id; the avatar id and url are not serialized.
	 */
	@Override
	public String toXML() {
		return String.format("<event xmlns='%s'><items node='%s'><item id='%s'/></items></event>", NAMESPACE, mNode, mItemId);
	}
}
