package com.dalromex.easicall.messages;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.util.Calendar;

/**
 * Static helpers that build an outgoing message, store it in the messages repository and return
 * it, or return null if anything fails.
 */
public class MessageRepositoryHelper {
	
	/**
	 * Adds an outgoing message content to message repository and returns it.
	 * 
	 * @param url
	 * @param content
	 * @param login
	 * @param type
	 * @param isSent
	 * @param conferenceId
	 */
	public static Message addOutgoingMessageToRepository(String url, String content, String login, int type, boolean isSent, String conferenceId) {
		try {
			IMessagesRepository repository = VippieApplication.getMessagesRepository();
			// Text bodies are escaped before storing, and -1 is passed where attachments pass
			// their attachment message type.
			Message msg = AndroidMessage.createNewOugoing(
					type,
					url,
					login,
					MessageBodyEscapingHelper.escape(content),
					Calendar.getInstance().getTime(),
					-1,
					conferenceId);
			
			msg.setAsSent(isSent);
			
			// True registers the message as waiting for its send confirmation.
			repository.add(msg, true);
			return msg;
		} catch (Exception e) {
			Log.w(e);
			return null;
		}
	}

	/**
	 * Adds an outgoing attachment url to message repository and returns it.
	 *
	 * @param url
	 * @param content
	 * @param login
	 * @param type
	 * @param isSent
	 * @param conferenceId
	 */
	public static Message addOutgoingAttachmentToRepository(String url, String content, String login, int type, boolean isSent, String conferenceId) {
		try {
			IMessagesRepository repository = VippieApplication.getMessagesRepository();
			// The body is stored unescaped, and its attachment message type is derived from the
			// content.
			Message msg = AndroidMessage.createNewOugoing(
					type,
					url,
					login,
					content,
					Calendar.getInstance().getTime(),
					AttachmentManager.getAttMessageType(content),
					conferenceId);

			msg.setAsSent(isSent);

			repository.add(msg, true);
			return msg;
		} catch (Exception e) {
			Log.w(e);
			return null;
		}
	}
}
