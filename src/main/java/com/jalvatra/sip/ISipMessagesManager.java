package com.jalvatra.sip;

import com.dalromex.easicall.sip.IOnSipInfoListener;

import java.util.Date;

/**
 * Text messages (SIP MESSAGE) and in-call or typing information (SIP INFO).
 */
public interface ISipMessagesManager {

	class Message {
		private final String mContentType;
		private final SipUri mUri;
		private final String mId;
		private final String mBody;
		private final Date mDate;

		public Message(String contentType, SipUri uri, String id, String body) {
			this(contentType, uri, id, body, new Date());
		}

		public Message(String contentType, SipUri uri, String id, String body, Date date) {
			mContentType = contentType;
			mUri = uri;
			mId = id;
			mBody = body;
			mDate = date;
		}

		public String getContentType() {
			return mContentType;
		}

		/**
		 * The other side: the recipient of a sent message, the sender of a received one.
		 */
		public SipUri getUri() {
			return mUri;
		}

		public String getId() {
			return mId;
		}

		public String getBody() {
			return mBody;
		}

		public Date getDate() {
			return mDate;
		}
	}

	/**
	 * Hands the message to the stack; true when it was taken. Its delivery is reported later
	 * with the confirmation id.
	 */
	boolean sendMessage(Message message, String confirmationId);

	/**
	 * callId null sends the INFO outside any call.
	 */
	void sendInfo(String body, String contentType, String callId, SipUri to);

	void addInfoListener(IOnSipInfoListener listener);

	void removeInfoListener(IOnSipInfoListener listener);
}
