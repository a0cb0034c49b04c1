/*
 * Builds Message objects for new incoming and outgoing messages, giving each an id of -1 and a
 * default status. DbMessageRepository.add later replaces the id with the inserted row id.
 */
package com.dalromex.easicall.messages;

import com.jalvatra.messages.Message;

import java.util.Date;

public class AndroidMessage extends Message {

	protected AndroidMessage(long id, int type, String address,
			String login, String body, Date date, int status,
			String folder, int attachmentType, String vippieId) {
		super(id, type, address, login, body, date, status, attachmentType, vippieId);
	}

	/**
	 * Incoming messages get an empty delivery id, while outgoing ones carry the caller's vippieId.
	 */
	public static Message createNewIncoming(int messagesType, String address, String login, String body, Date date, int attType) {
		return new AndroidMessage(-1, messagesType, address, login, body, date, getDefaultIncomingMessageStatus(), null, attType, "");
	}
    
    public static Message createNewOugoing(int messagesType, String address, String login, String body, Date date, int attType, String vippieId) {
		return new AndroidMessage(-1, messagesType, address, login, body, date, getDefaultOutgoingMessageStatus(), null, attType, vippieId);
	}
    
    /**
     * Status values for new messages as stored in the status column: 0 for incoming, 1 for
     * outgoing.
     */
    public static int getDefaultIncomingMessageStatus() {
    	return 0;
    }
    
	public static int getDefaultOutgoingMessageStatus() {
		return 1;
	}
}
