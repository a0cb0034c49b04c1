package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.XmppPresence;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Maps the app's presence codes (see XmppPresence) to Smack's presence type and mode and back.
 */
public class AsmackPresence {

	/**
	 * 7 makes the presence unavailable; 3 to 6 set the mode away, chat, dnd and xa; any other code
	 * leaves it available.
	 */
	public static void convertToAsmackPresence(int presence, Presence asmackPresence) {
		switch (presence) {
		case 3:
			asmackPresence.setMode(Presence.Mode.away);
			break;
		case 4:
			asmackPresence.setMode(Presence.Mode.chat);
			break;
		case 5:
			asmackPresence.setMode(Presence.Mode.dnd);
			break;
		case 6:
			asmackPresence.setMode(Presence.Mode.xa);
			break;
		case 7:
			asmackPresence.setType(Presence.Type.unavailable);
			break;
		default:
			asmackPresence.setMode(Presence.Mode.available);
			break;
		}
	}

	/**
	 * An available presence without a mode counts as available (2); types other than available and
	 * unavailable give -1.
	 */
	public static int convertFromAsmackPresence(Presence asmackPresence) {
		if (asmackPresence.getType() == Presence.Type.unavailable) {
			return 7;
		}
		if (asmackPresence.getType() != Presence.Type.available) {
			return -1;
		}
		Presence.Mode mode = asmackPresence.getMode();
		if (mode == null) {
			return 2;
		}
		switch (mode) {
		case away:
			return 3;
		case chat:
			return 4;
		case dnd:
			return 5;
		case xa:
			return 6;
		default:
			return 2;
		}
	}

	/**
	 * Keyed by the bare jid, as contacts are.
	 */
	public static XmppPresence createFromAsmackPresence(Presence asmackPresence) {
		return new XmppPresence(StringUtils.parseBareAddress(asmackPresence.getFrom()),
				convertFromAsmackPresence(asmackPresence), asmackPresence.getStatus());
	}
}
