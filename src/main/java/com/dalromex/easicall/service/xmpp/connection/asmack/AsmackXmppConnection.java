/*
 * Adapts the Smack (asmack) XMPP client to the app's XmppConnection API. connect saves the server
 * settings, builds a Smack connection with packet listeners for chat messages and subscribe
 * presences, then connects and logs in on the caller's thread, turning Smack failures into
 * XmppException with numeric XmppError codes. An in-progress flag written under mLock makes
 * isConnected report false until login finishes, and the roster, presence, message, vCard and
 * avatar calls check isConnected under that same lock before touching mConnection. Incoming
 * messages, subscription requests and connection closes are relayed to mListeners, and close shuts
 * down the helpers and listeners before disconnecting.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.Util;
import com.dalromex.easicall.service.xmpp.XmppAvatarInfo;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppMessage;
import com.dalromex.easicall.service.xmpp.XmppRoster;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.connection.XmppConnection;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;

public class AsmackXmppConnection extends XmppConnection {

    /**
     * Logs the XML of Presence packets only; any other packet type passes through with no effect.
     */
    private static class AllPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Presence) {
                Log.v(String.format("XMPP asmack - packet received %s", packet.toXML()));
            }
        }

    }

    /**
     * Relays Smack connection events to mListeners: a normal close becomes onConnectionClosed and
     * an error close becomes onConnectionClosedOnError with XmppError(9). The reconnection
     * callbacks only log, and createConnection turns Smack's own reconnection off.
     */
    private class AsmackXmppConnectionListener implements ConnectionListener {

        @Override
        public void connectionClosed() {
            Log.w("XMPP asmack - connection closed");
            mListeners.onConnectionClosed(AsmackXmppConnection.this);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.w(String.format("XMPP asmack - connection closed on error: %s", e));
            mListeners.onConnectionClosedOnError(AsmackXmppConnection.this, new XmppError(9));
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.w(String.format("XMPP asmack - reconnecting in: %d seconds", seconds));
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.w(String.format("XMPP asmack - reconnection failed: %s", e));
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i("XMPP asmack - reconnection successful");
        }

    }

    private class MessagePacketListener implements PacketListener {

        /**
         * Accepts message packets of type chat or normal, so other types such as groupchat or
         * headline never reach processPacket.
         */
        public PacketFilter getPacketFilter() {
            PacketFilter filter =
                    new OrFilter(new MessageTypeFilter(Message.Type.chat), new MessageTypeFilter(Message.Type.normal));
            return filter;
        }

        @Override
        public void processPacket(Packet packet) {
            // The cast relies on the filter from getPacketFilter, which admits only Message
            // packets.
            Message message = (Message)packet;
            Log.i(packetToString(message));
            String body = message.getBody();
            String sender = message.getFrom();
            // A message with a blank sender or body, for example a body of only spaces, is logged
            // above but not passed on.
            if (StringUtils.isNullOrEmptyWhenTrimmed(sender) || StringUtils.isNullOrEmptyWhenTrimmed(body)) {
                return;
            }
            XmppMessage xmppMessage = new XmppMessage(sender, body);
            mListeners.onMessage(AsmackXmppConnection.this, xmppMessage);
        }

        private String packetToString(Message packet) {
            String packetString = String.format("XMPP asmack - message packet received type: %s sender: %s body: %s",
                    packet.getType(), packet.getFrom(), packet.getBody());
            return packetString;
        }

    }

    private class SubscribePacketListener implements PacketListener {

        /**
         * Admits every Presence packet; processPacket then narrows them down to subscribe
         * requests.
         */
        public PacketFilter getPacketFilter() {
            PacketFilter filter = new PacketTypeFilter(Presence.class);
            return filter;
        }

        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence)packet;
            // Other presence types such as available or unavailable are ignored here; the request
            // is only forwarded, and nothing is sent back to the sender.
            if (presence.getType() != Presence.Type.subscribe) {
                return;
            }
            String sender = presence.getFrom();
            if (StringUtils.isNullOrEmptyWhenTrimmed(sender)) {
                return;
            }
            Log.i(String.format("XMPP asmack - subscription request arrived from: %s", sender));
            mListeners.onSubscriptionRequest(AsmackXmppConnection.this, sender);
        }

    }

    /**
     * A Smack error with this code keeps the default code 2 in interpretAsmackConnectionException
     * instead of becoming 3.
     */
    private static final int ASMACK_ERROR_CODE_REQUEST_TIMEOUT = 408;
    /**
     * A single provider instance is shared by all connections and is registered again by each
     * createConnection.
     */
    private static AsmackPEPProvider sPEPProvider = new AsmackPEPProvider();
    private final AsmackXmppConnectionListener mConnectionListener = new AsmackXmppConnectionListener();
    private XMPPConnection mConnection;
    /**
     * Set by connect and cleared by handleConnected or handleConnectionError; writes to it happen
     * under mLock.
     */
    private boolean mConnectionInProgress;
    private String mHost;
    private String mLogin;
    /**
     * Ties each connected check to the use of mConnection that follows it, so close, which holds
     * the same lock, cannot null the connection in between.
     */
    private final Object mLock = new Object();
    private final MessagePacketListener mMessagePacketListener = new MessagePacketListener();
    private String mPassword;
    private int mPort;
    private String mResource;
    private String mServiceName;
    private final SubscribePacketListener mSubscribePacketListener = new SubscribePacketListener();
    private AsmackPEPHandler mPEPHandler;
    private AsmackAvatarManager mAvatarManager;

    /**
     * Registers sPEPProvider in Smack's global ProviderManager for pubsub event extensions, so PEP
     * notifications are parsed by it; repeated calls register the same instance again.
     */
    private static void initPEPProvider() {
        Log.d("Initializing AsmackPEPProvider");
        ProviderManager providerManager = ProviderManager.getInstance();
        providerManager
                .addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", AsmackXmppConnection.sPEPProvider);
    }

    @Override
    public void connect(final String host, final int port, final String serviceName, final String login, final String password,
            final String resource) throws XmppException {
        // Checking both states and setting the flag inside one locked block means that of two
        // concurrent connect calls, the second fails with XmppError(1) instead of both building
        // connections.
        synchronized (mLock) {
            if (isConnectionInProgress()) {
                throw new XmppException(new XmppError(1));
            }

            if (isConnected()) {
                throw new XmppException(new XmppError(6));
            }
            
            setConnectionInProgress(true);
        }

        // The settings are stored so that createConnection, getMyJid, the log lines and later
        // reConnect calls can use them.
        mHost = host;
        mPort = port;
        mServiceName = serviceName;
        mLogin = login;
        mPassword = password;
        mResource = resource;

        mConnection = createConnection();
        // The packet listeners are attached before connecting, so a message or subscribe presence
        // that arrives right after login is not missed.
        mConnection.addPacketListener(mMessagePacketListener, mMessagePacketListener.getPacketFilter());
        mConnection.addPacketListener(mSubscribePacketListener, mSubscribePacketListener.getPacketFilter());

        // Blocks until login ends; on any failure it throws, and by then the in-progress flag has
        // already been cleared.
        startConnecting();
    }

    @Override
    public void reConnect() throws XmppException {
        // Does nothing while a connect is running. It also does nothing while isConnected reports
        // an authenticated connection.
        if (isConnectionInProgress()) {
            return;
        }
        if (isConnected()) {
            return;
        }

        // Builds a fresh connection from the settings stored by the last connect, reusing the same
        // listener objects.
        mConnection = createConnection();
        mConnection.addPacketListener(mMessagePacketListener, mMessagePacketListener.getPacketFilter());
        mConnection.addPacketListener(mSubscribePacketListener, mSubscribePacketListener.getPacketFilter());

        startConnecting();
    }

    private void setConnectionInProgress(boolean connectionInProgress) {
        this.mConnectionInProgress = connectionInProgress;
    }

    private boolean isConnectionInProgress() {
        return mConnectionInProgress;
    }

    /**
     * Creates an unconnected Smack connection and replaces the PEP handler and avatar manager with
     * new ones bound to it.
     */
    private XMPPConnection createConnection() {
        Log.v(String.format("XMPP asmack - creating connection: %s:%s", mHost, mPort));
        ConnectionConfiguration cfg;
        // A blank service name selects the host-and-port configuration, which matches getMyJid,
        // since it then uses the host as the domain.
        if (StringUtils.isNullOrEmptyWhenTrimmed(mServiceName)) {
            cfg = new ConnectionConfiguration(mHost, mPort);
        } else {
            cfg = new ConnectionConfiguration(mHost, mPort, mServiceName);
        }
        // Smack's automatic reconnection is off, so recovery goes through reConnect, and login
        // sends no initial presence, which leaves that to setPresence.
        cfg.setReconnectionAllowed(false);
        cfg.setSendPresence(false);
        XMPPConnection connection = new XMPPConnection(cfg);
        // PEP events and avatar downloads go through helpers bound to this connection.
        initPEPProvider();
        mPEPHandler = new AsmackPEPHandler(connection);
        mAvatarManager = new AsmackAvatarManager(connection, mPEPHandler,
                new AsmackXmppConnectionListenersNotifierWrapper(mListeners, this));
        return connection;
    }

    private String getMyJid() {
        // Builds a bare JID: login a with service s gives a@s, and with a blank service and host h
        // it gives a@h. No resource is appended.
        return String.format("%s@%s", mLogin, StringUtils.isNullOrEmptyWhenTrimmed(mServiceName) ? mHost : mServiceName);
    }

    private void startConnecting() throws XmppException {
        // establishing connection
        try {
            Log.v(String.format("XMPP asmack - connecting: %s@%s:%d service: %s", mLogin, mHost, mPort, mServiceName));
            // The connection listener is added only after connect succeeds; if connect throws,
            // handleConnectionError throws in turn, so login is never attempted.
            mConnection.connect();
            mConnection.addConnectionListener(mConnectionListener);
        } catch (XMPPException e) {
            Log.w(String.format("XMPP asmack - exception: %s", e));
            int errorCode = interpretAsmackConnectionException(e);
            handleConnectionError(errorCode, e);
        }

        // logging in, with a random number as the resource
        try {
            Log.v(String.format("XMPP asmack - sending credentials: %s@%s", mLogin, mHost));
            // Math.random() is always below 1, so the resource is an integer string from 0 to 999;
            // for example 0.4271 gives 427.
            mConnection.login(mLogin, mPassword, Integer.toString((int)(Math.random() * 1000.)));
        } catch (XMPPException e) {
            // The listener is removed before the disconnect, so closing after a failed login does
            // not report onConnectionClosed to mListeners.
            mConnection.removeConnectionListener(mConnectionListener);
            closeSafely();
            // A no-response message is reported as code 2, the same code a network failure gets in
            // interpretAsmackConnectionException; other login failures get code 4.
            if (e.getMessage().startsWith("No response from the server")) {
                handleConnectionError(2, e);
                return;
            }
            Log.w(String.format("XMPP asmack - exception: %s", e));
            handleConnectionError(4, e);
            return;
        } catch (IllegalStateException e) {
            Log.w(String.format("XMPP asmack - exception: %s", e));
            handleConnectionError(6, e);
        }
        // Reached only when login returned normally, because each error path above throws.
        handleConnected();
    }

    /**
     * Maps a connect failure to 2 or 3. An IOException cause, or a Smack error with code 408,
     * keeps the default 2; any other error code, for example 503, or no error object at all, gives
     * 3.
     */
    private int interpretAsmackConnectionException(XMPPException asmackException) {
        int errorCode = 2;
        Throwable innerThrowable = asmackException.getCause();
        if (innerThrowable != null && innerThrowable instanceof IOException) {
            errorCode = 2;
        } else {
            XMPPError asmackError = asmackException.getXMPPError();
            if (asmackError != null) {
                switch (asmackError.getCode()) {
                case ASMACK_ERROR_CODE_REQUEST_TIMEOUT:
                    break;
                default:
                    errorCode = 3;
                    break;
                }
            } else {
                errorCode = 3;
            }
        }
        return errorCode;
    }

    /**
     * Always ends by throwing. It first clears the in-progress flag so that a later connect is not
     * refused with XmppError(1).
     */
    private void handleConnectionError(final int errorType, final Exception exception) throws XmppException {
        Log.w(exception);
        synchronized (mLock) {
            setConnectionInProgress(false);
        }
        throw new XmppException(new XmppError(errorType));
    }

    /**
     * Clearing the flag here is what lets isConnected report true.
     */
    private void handleConnected() {
        Log.v(String.format("XMPP asmack - connected: %s@%s", mLogin, mHost));
        synchronized (mLock) {
            setConnectionInProgress(false);
        }
    }

    @Override
    public void close() {
        synchronized (mLock) {
            if (mConnection != null) {
                Log.v(String.format("XMPP asmack - connection closing: %s@%s connecting: %b", mLogin, mHost,
                        mConnectionInProgress));
                // The helpers are closed while the connection still exists. The listeners are then
                // removed, so the deliberate disconnect is not relayed through
                // AsmackXmppConnectionListener.
                if (mAvatarManager != null) {
                    mAvatarManager.close();
                }
                if (mPEPHandler != null) {
                    mPEPHandler.close();
                }
                mConnection.removePacketListener(mMessagePacketListener);
                mConnection.removePacketListener(mSubscribePacketListener);
                mConnection.removeConnectionListener(mConnectionListener);
                closeSafely();
                // Nulling the field makes isConnected false and turns a second close into the
                // logged no-op below.
                mConnection = null;
            } else {
                Log.v("XMPP asmack - connection close ignored - not connected");
            }
        }
    }

    /**
     * Catches and logs any exception from disconnect, so both close and the cleanup after a failed
     * login run to the end.
     */
    private void closeSafely() {
        try {
            mConnection.disconnect();
            Log.v(String.format("XMPP asmack - connection closed: %s@%s", mLogin, mHost));
        } catch (Exception e) {
            Log.w(e);
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (mLock) {
            // Returns false while connect or login is still running, even if Smack already reports
            // the session as connected and authenticated.
            if (null == mConnection || isConnectionInProgress() || !mConnection.isConnected() || !mConnection.isAuthenticated()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds a log line from the four flags; when no connection exists, all of them are false.
     */
    private String getConnectionState() {
        boolean created = mConnection != null;
        boolean isConnectionInProgress = false;
        boolean isConnected = false;
        boolean isAuthenticated = false;
        if (created) {
            isConnectionInProgress = this.isConnectionInProgress();
            isConnected = mConnection.isConnected();
            isAuthenticated = mConnection.isAuthenticated();
        }
        return String.format(
                "XMPP asmack - connection status - created: %b, connectionInProgress: %b, isConnected: %b, isAuthenticated: %b",
                created, isConnectionInProgress, isConnected, isAuthenticated);
    }

    @Override
    public void setPresence(int presenceType, String status) throws XmppException {
        // The packet is built outside the lock, with priority 0; only the connected check, the
        // sender and the send need mConnection.
        Presence presence = new Presence(Presence.Type.available);
        AsmackPresence.convertToAsmackPresence(presenceType, presence);
        presence.setStatus(status);
        presence.setPriority(0);
        synchronized (mLock) {
            throwIfNotConnected();
            // The sender is the JID that Smack reports after login, which includes the numeric
            // resource chosen in startConnecting.
            String from = mConnection.getUser();
            presence.setFrom(from);
            Log.v(String.format("XMPP asmack - sending presence: %s", presence));
            mConnection.sendPacket(presence);
        }
    }

    @Override
    public void sendSubscriptionRequest(String address) throws XmppException {
        // The packet is prepared before taking the lock; only the connected check and the send
        // happen under it.
        Presence presence = new Presence(Presence.Type.subscribe);
        presence.setTo(address);
        Log.v(String.format("XMPP asmack - sending subscription request to: %s", address));
        synchronized (mLock) {
            throwIfNotConnected();
            mConnection.sendPacket(presence);
        }
    }

    @Override
    public void acceptSubscriptionRequest(String address) throws XmppException {
    }

    @Override
    public XmppRoster getRoster() throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            // Each call wraps the current Smack roster in a new AsmackXmppRoster and copies its
            // entries in; that wrapper registers its own listener for later changes.
            Roster asmackRoster = mConnection.getRoster();
            Collection<RosterEntry> entries = asmackRoster.getEntries();
            final AsmackXmppRoster xmppRoster = new AsmackXmppRoster(asmackRoster);
            for (RosterEntry entry : entries) {
                final AsmackXmppRosterEntry xmppRosterEntry = new AsmackXmppRosterEntry(entry);
                xmppRoster.addEntry(xmppRosterEntry);
            }
            return xmppRoster;
        }
    }

    @Override
    public XmppVCard getVCard(String jid) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            VCard asmackVCard = new VCard();
            try {
                // Loads the vCard for jid over the connection; any Smack failure is logged and
                // becomes XmppError(0).
                asmackVCard.load(mConnection, jid);
                XmppVCard xmppVCard = new AsmackXmppVCard(asmackVCard);
                return xmppVCard;
            } catch (XMPPException e) {
                Log.w(e);
                throw new XmppException(new XmppError(0));
            }
        }
    }

    @Override
    public void sendMessage(XmppMessage message) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            // Always sent as a chat message, with the bare JID from getMyJid as sender.
            Message packet = new Message(message.getJid(), Message.Type.chat);
            packet.setFrom(getMyJid());
            packet.setBody(message.getBody());
            mConnection.sendPacket(packet);
        }
    }
    
    @Override
    public void downloadAvatar(XmppAvatarInfo avatarInfo) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            // If there is no avatar manager, the request is skipped without an error.
            if (mAvatarManager != null) {
                mAvatarManager.downloadAvatar(avatarInfo);
            }
        }
    }

    /**
     * Called inside mLock blocks; Java monitors are reentrant, so isConnected can take mLock
     * again.
     */
    private void throwIfNotConnected() throws XmppException {
        if (!isConnected()) {
            throw new XmppException(new XmppError(7));
        }
    }

    @Override
    public void addContact(XmppContact contact) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            try {
                Roster asmackRoster = mConnection.getRoster();
                // The URI string becomes the entry address and the contact name its nickname;
                // passing null puts the entry in no group.
                asmackRoster.createEntry(contact.getUri().getUriString(), contact.getName(), null);
            } catch (XMPPException e) {
                Log.e(e);
                throw new XmppException(new XmppError(0));
            }
        }
    }

    @Override
    public void deleteContact(XmppContact contact) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            try {
                Roster asmackRoster = mConnection.getRoster();
                Collection<RosterEntry> asmackRosterEntries = asmackRoster.getEntries();
                RosterEntry asmackRosterEntry = null;
                for (final RosterEntry entry : asmackRosterEntries) {
                    // An entry must match both the address and the name; the first such entry is
                    // removed.
                    if (entry.getUser().equals(contact.getUri().getUriString()) && Util.compareStringsIncludingNulls(entry.getName(), contact.getName())) {
                        asmackRosterEntry = entry;
                        break;
                    }
                }
                if (asmackRosterEntry == null) {
                    // XmppException is not the XMPPException caught below, so XmppError(11)
                    // reaches the caller unchanged.
                    throw new XmppException(new XmppError(11));
                }
                asmackRoster.removeEntry(asmackRosterEntry);
            } catch (XMPPException e) {
                Log.e(e);
                throw new XmppException(new XmppError(0));
            }
        }
    }

    @Override
    public void editContact(XmppContact mContact) throws XmppException {
        synchronized (mLock) {
            throwIfNotConnected();
            Roster asmackRoster = mConnection.getRoster();
            // The lookup is by address only; the contact name is the new value to set, not a match
            // key.
            RosterEntry asmackRosterEntry = asmackRoster.getEntry(mContact.getUri().getUriString());
            if (asmackRosterEntry == null) {
                throw new XmppException(new XmppError(0));
            } else {
                // The rename is applied through the Smack entry; this class sends no separate
                // request.
                asmackRosterEntry.setName(mContact.getName());
            }
        }
    }

}
