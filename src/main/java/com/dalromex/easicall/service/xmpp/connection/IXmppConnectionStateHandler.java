/*
 * Declares how a connection is started for an account with a listener for state changes,
 * reconnected asynchronously, closed, and asked whether an attempt is in progress.
 */
package com.dalromex.easicall.service.xmpp.connection;

import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppError;

public interface IXmppConnectionStateHandler {

	public void connectAndRetainConnectedState(XmppAccount account, XmppConnection connection, IConnectionStateListener listener);
	
	public void reconnectionAsync();
	
	public void close();

	public boolean isConnecting();
	
	/**
	 * Receives the connect, disconnect, error and close events of the connection being managed.
	 */
	public static interface IConnectionStateListener {
	    public abstract void onConnected(XmppConnection connection);
        
        public abstract void onDisconnected(XmppConnection connection);
        
        public abstract void onConnectionError(XmppConnection connection, XmppError error);
        
        public void onClosed(XmppConnection connection);
	}
}
