/*
 * Checks how XMPP addresses and presences are normalised: a JID loses its scheme and resource and
 * compares without regard to case, presence codes convert to Smack's type and mode and back, and
 * roster events reach listeners under the bare JID. The first two tests call the mapping methods
 * directly. The third drives a real Smack Roster, wrapped in AsmackXmppRoster, through a
 * connection that never opens, and records each listener callback as a string in arrival order so
 * every step is checked by its position.
 */
package com.dalromex.easicall.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Parcel;

import com.dalromex.easicall.R;
import com.dalromex.easicall.service.xmpp.connection.asmack.AsmackPresence;
import com.dalromex.easicall.service.xmpp.connection.asmack.AsmackXmppRoster;
import com.jalvatra.sip.SipUri;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The JID and presence rules the XMPP code keys its contacts, presences and threads on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmppMappingTest {

	@Test
	public void jidsAreKeyedBare() {
		XmppUri uri = XmppUri.parse("xmpp:bob@example.org/phone");
		assertEquals("bob@example.org", uri.getUriString());
		assertEquals(uri, XmppUri.parse("XMPP:bob@Example.ORG"));
		assertEquals(uri.hashCode(), XmppUri.parse("bob@Example.ORG").hashCode());
		assertNotEquals(uri, new SipUri("bob", "example.org"));
		// A JID with no domain part is kept as given rather than rejected.
		assertEquals("bob", XmppUri.parse("bob").getUriString());

		Parcel parcel = Parcel.obtain();
		uri.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading; without it createFromParcel would start after the
		// written data.
		parcel.setDataPosition(0);
		assertEquals("bob@example.org", XmppUri.CREATOR.createFromParcel(parcel).getUriString());

		// XmppMessage keys its JID the same way, cutting the resource from the address it is
		// given.
		assertEquals("bob@example.org", new XmppMessage("xmpp:bob@example.org/phone", "hi").getJid());
	}

	@Test
	public void presenceCodesMapToSmackAndBack() {
		// Each code from 2 to 7 goes into a fresh available presence and is read back, so a mode
		// left by an earlier code cannot make a later round trip pass.
		for (int code = 2; code <= 7; code++) {
			Presence presence = new Presence(Presence.Type.available);
			AsmackPresence.convertToAsmackPresence(code, presence);
			assertEquals(code, AsmackPresence.convertFromAsmackPresence(presence));
		}
		Presence dnd = new Presence(Presence.Type.available);
		AsmackPresence.convertToAsmackPresence(5, dnd);
		assertEquals(Presence.Mode.dnd, dnd.getMode());
		Presence off = new Presence(Presence.Type.available);
		AsmackPresence.convertToAsmackPresence(7, off);
		assertEquals(Presence.Type.unavailable, off.getType());

		// A plain available presence with no mode reads as 2, and a subscribe presence reads as
		// -1.
		assertEquals(2, AsmackPresence.convertFromAsmackPresence(new Presence(Presence.Type.available)));
		assertEquals(-1, AsmackPresence.convertFromAsmackPresence(new Presence(Presence.Type.subscribe)));

		Presence away = new Presence(Presence.Type.available, "lunch", 0, Presence.Mode.away);
		away.setFrom("bob@example.org/phone");
		// The away mode maps to 3 and the status text is kept, while the sender's resource is cut
		// from the JID.
		XmppPresence mapped = AsmackPresence.createFromAsmackPresence(away);
		assertEquals("bob@example.org", mapped.getJid());
		assertEquals(3, mapped.getPresence());
		assertEquals("lunch", mapped.getPresenceStatus());

		assertEquals(R.drawable.ic_xmpp_online, XmppPresence.getIconForPresence(4));
		assertEquals(R.drawable.ic_xmpp_dnd, XmppPresence.getIconForPresence(5));
		assertEquals(R.drawable.ic_xmpp_away, XmppPresence.getIconForPresence(6));
	}

	@Test
	public void rosterPushesAndPresencesReachListenersByBareJid() throws Exception {
		FakeConnection connection = new FakeConnection();
		// The constructor is called by reflection with setAccessible; when built, the roster
		// registers its packet listeners on the fake connection, which is what deliver() later
		// walks.
		Constructor<Roster> constructor = Roster.class.getDeclaredConstructor(Connection.class);
		constructor.setAccessible(true);
		AsmackXmppRoster roster = new AsmackXmppRoster(constructor.newInstance(connection));
		Recorder recorder = new Recorder();
		roster.addRosterListener(recorder);

		// A SET roster push with one item; the callback gets the item's JID and name.
		RosterPacket push = new RosterPacket();
		push.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		push.addRosterItem(new RosterPacket.Item("bob@example.org", "Bob"));
		connection.deliver(push);
		assertEquals(List.of("added bob@example.org Bob"), recorder.events);

		Presence away = new Presence(Presence.Type.available, "lunch", 0, Presence.Mode.away);
		away.setFrom("bob@example.org/phone");
		connection.deliver(away);
		// The presence comes from the full JID but is reported, and stored for getPresence(),
		// under the bare one.
		assertEquals("presence bob@example.org 3 lunch", recorder.events.get(1));
		assertEquals(3, roster.getPresence("bob@example.org").getPresence());

		Presence gone = new Presence(Presence.Type.unavailable);
		gone.setFrom("bob@example.org/phone");
		connection.deliver(gone);
		// An unavailable presence maps to 7 with no status, which the recorder's string
		// concatenation prints as "null".
		assertEquals("presence bob@example.org 7 null", recorder.events.get(2));

		RosterPacket removal = new RosterPacket();
		removal.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item("bob@example.org", "Bob");
		// An item of type remove is reported through onEntriesDeleted as a list of bare JIDs, not
		// as an update.
		item.setItemType(RosterPacket.ItemType.remove);
		removal.addRosterItem(item);
		connection.deliver(removal);
		assertEquals("deleted [bob@example.org]", recorder.events.get(3));

		roster.removeRosterListener(recorder);
		// The same presence is delivered again after the listener is removed, and the count must
		// stay at four.
		connection.deliver(away);
		assertEquals(4, recorder.events.size());
	}

	private static class Recorder implements IXmppRosterListener {
		/**
		 * Kept in arrival order, as the test reads events by index; updates record only how many
		 * entries came.
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		public void onEntriesAdded(XmppRoster roster, Collection<XmppRosterEntry> entries) {
			for (XmppRosterEntry e : entries) {
				events.add("added " + e.getJid() + " " + e.getName());
			}
		}

		@Override
		public void onEntriesUpdated(XmppRoster roster, Collection<XmppRosterEntry> entries) {
			events.add("updated " + entries.size());
		}

		@Override
		public void onEntriesDeleted(XmppRoster roster, Collection<String> jids) {
			events.add("deleted " + jids);
		}

		@Override
		public void onPresenceChanged(XmppRoster roster, XmppPresence p) {
			events.add("presence " + p.getJid() + " " + p.getPresence() + " " + p.getPresenceStatus());
		}
	}

	/**
	 * A Smack connection that is never opened: packets handed to deliver() reach its listeners as
	 * if they had been read from the server.
	 */
	private static class FakeConnection extends Connection {
		FakeConnection() {
			// The configuration only satisfies Connection's constructor; connect() does nothing,
			// so no socket is opened to this host and port.
			super(new ConnectionConfiguration("example.org", 5222));
		}

		/**
		 * Hands the packet to each registered listener on the caller's thread; the checks right
		 * after each deliver() expect the events already recorded.
		 */
		void deliver(Packet packet) {
			for (ListenerWrapper listener : getPacketListeners().values()) {
				listener.notifyListener(packet);
			}
		}

		/**
		 * Fixed answers for a link that reports itself connected and authenticated; sendPacket
		 * drops whatever the roster sends out.
		 */
		public String getUser() { return "me@example.org/app"; }
		public String getConnectionID() { return "1"; }
		public boolean isConnected() { return true; }
		public boolean isAuthenticated() { return true; }
		public boolean isAnonymous() { return false; }
		public boolean isSecureConnection() { return false; }
		public boolean isUsingCompression() { return false; }
		public void connect() {}
		public void login(String user, String password, String resource) {}
		public void loginAnonymously() {}
		public void sendPacket(Packet packet) {}
		public Roster getRoster() { return null; }
		public void disconnect(Presence presence) {}
	}
}
