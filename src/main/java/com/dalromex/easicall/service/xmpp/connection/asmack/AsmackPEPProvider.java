/*
 * Registered by AsmackInitHandler, so Smack calls it with the parser on the start tag of each
 * incoming pubsub event element.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a pubsub event into an AsmackPEPEvent: the items' node, the first item's id and the first
 * avatar info's id and url.
 */
public class AsmackPEPProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String node = null;
		String itemId = null;
		String avatarId = null;
		String avatarUrl = null;
		// This is the depth of the event start tag. The loop stops at the matching end tag,
		// leaving the parser there as Smack expects, or stops at the end of input.
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("items".equals(name)) {
					// A later items element would overwrite the node; an absent attribute gives
					// null.
					node = parser.getAttributeValue(null, "node");
				} else if ("item".equals(name) && itemId == null) {
					itemId = parser.getAttributeValue(null, "id");
				} else if ("info".equals(name) && avatarId == null) {
					avatarId = parser.getAttributeValue(null, "id");
					avatarUrl = parser.getAttributeValue(null, "url");
				}
			} else if ((eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)
					|| eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return new AsmackPEPEvent(node, itemId, avatarId, avatarUrl);
	}
}
