package com.jalvatra.messages;

import java.util.Vector;

/**
 * The messages exchanged with one address, oldest first. The tag holds whatever the list showing
 * the thread attaches to it (the matching contact).
 */
public class MessagesThread {
	private final Vector<Message> mMessages;
	private final int mType;
	private Object mTag;

	public MessagesThread(Vector<Message> messages, int type) {
		mMessages = messages;
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public String getAddress() {
		return getLastMessage().getAddress();
	}

	public Message getLastMessage() {
		return mMessages.lastElement();
	}

	public int getMessagesCount() {
		return mMessages.size();
	}

	public boolean containsUnreadMessages() {
		for (Message msg : mMessages) {
			if (msg.getDirection() == 0 && !msg.isRead()) {
				return true;
			}
		}
		return false;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}
}
