package com.jalvatra.messages;

import java.util.Vector;

/**
 * Stored messages of both types (0 SIP, 1 XMPP), and the sent messages still waiting for the
 * result of their sending.
 */
public interface IMessagesRepository {

	interface IMessagesRepositoryChangeListener {
		/**
		 * Messages of this type were added or removed.
		 */
		void onMessageRepositoryChanged(int type);

		/**
		 * A stored message was changed.
		 */
		void onMessageChanged(Message message);
	}

	void registerListener(IMessagesRepositoryChangeListener listener);

	void unregisterListener(IMessagesRepositoryChangeListener listener);

	/**
	 * Stores the message and returns it with its new id. With addToAwaitingForConfirmation it waits
	 * for confirmMesssageSent under its confirmation id.
	 */
	Message add(Message msg, boolean addToAwaitingForConfirmation);

	void modify(Message msg);

	Vector<Message> fetch(int type);

	Message fetch(int type, long id);

	Vector<Message> fetch(int type, String address);

	void remove(int type);

	void remove(int type, long id);

	void remove(int type, String address);

	Vector<MessagesThread> fetchThreads(int type);

	boolean isWaitingForConfirmation(Message msg);

	/**
	 * The result of sending the message that waits under confirmationId.
	 */
	void confirmMesssageSent(String recipient, String confirmationId, boolean confirmed);

	/**
	 * The peer got the message whose delivery mark has this id.
	 */
	void confirmMessageDelivered(String vippieConfirmationId);
}
