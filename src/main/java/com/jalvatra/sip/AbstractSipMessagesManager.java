package com.jalvatra.sip;

public abstract class AbstractSipMessagesManager implements ISipMessagesManager {

	/**
	 * A message received, also one that waited on the server while offline.
	 */
	protected abstract void onNewMessage(Message message);
}
