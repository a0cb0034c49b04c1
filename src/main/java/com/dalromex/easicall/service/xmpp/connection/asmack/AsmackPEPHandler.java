/*
 * Registers one packet listener on the connection when it is built, filtered to pubsub event
 * extensions. Each parsed event is fanned out to every listener in the set. Close detaches the
 * packet listener and drops all listeners, after which the handler delivers nothing.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.jalvatra.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Listens for PEP notifications on one connection and hands each event, with its sender, to the
 * added listeners.
 */
public class AsmackPEPHandler {
	private final Connection mConnection;
	/**
	 * Copy-on-write, so listeners can be added or removed while Smack's thread is iterating over
	 * them; adding the same listener twice has no effect.
	 */
	private final Set<IAsmackPEPListener> mListeners = new CopyOnWriteArraySet<IAsmackPEPListener>();

	private final PacketListener mPacketListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			PacketExtension extension = packet.getExtension(AsmackPEPEvent.ELEMENT, AsmackPEPEvent.NAMESPACE);
			// The filter checks only element and namespace, so an extension that another provider
			// parsed into a different class is skipped here.
			if (!(extension instanceof AsmackPEPEvent)) {
				return;
			}
			AsmackPEPEvent event = (AsmackPEPEvent) extension;
			Log.v(String.format("XMPP asmack - PEP event from: %s node: %s", packet.getFrom(), event.getNode()));
			for (IAsmackPEPListener listener : mListeners) {
				listener.eventReceived(packet.getFrom(), event);
			}
		}
	};

	public AsmackPEPHandler(Connection connection) {
		mConnection = connection;
		mConnection.addPacketListener(mPacketListener,
				new PacketExtensionFilter(AsmackPEPEvent.ELEMENT, AsmackPEPEvent.NAMESPACE));
	}

	public void addPEPListener(IAsmackPEPListener listener) {
		mListeners.add(listener);
	}

	public void removePEPListener(IAsmackPEPListener listener) {
		mListeners.remove(listener);
	}

	public void close() {
		mConnection.removePacketListener(mPacketListener);
		mListeners.clear();
	}
}
