package com.jalvatra.messages;

import com.jalvatra.util.Uri;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chat message. Type 0 goes over SIP MESSAGE, type 1 over XMPP. Attachment type -1 is plain
 * text, 0 an image, 1 a video, 2 an audio clip. The status is a set of flags: outgoing, read, sent
 * and delivered, so a new incoming message has status 0 and a new outgoing one status 1.
 * 
 * Delivery marks: an outgoing SIP message is given a new id (createOnOutgoingMessageConfirmationId()),
 * kept with it as its raw id. On the wire its body is the mark "~id~" followed by the text, with
 * every "~" of the text doubled (MessageBodyEscapingHelper), so a single "~" comes only from a mark.
 * The receiver reads the id with getVippieIDId(), keeps the body without the mark
 * (trimConfirmationMark()) and sends back a delivery confirmation: a message whose body is the mark
 * alone, with no text. The sender passes that id to IMessagesRepository.confirmMessageDelivered().
 * A single "~" left in a stored body is a mark this version does not know (SpecialMessage).
 */
public class Message {

	private static final int STATUS_OUTGOING = 1;
	private static final int STATUS_READ = 2;
	private static final int STATUS_SENT = 4;
	private static final int STATUS_DELIVERED = 8;

	private static final Pattern MARK = Pattern.compile("^~([0-9A-Za-z-]+)~");

	private long mId;
	private final int mType;
	private final String mAddress;
	private final String mLogin;
	private final String mBody;
	private Date mDate;
	private int mStatus;
	private final int mAttachmentType;
	private final String mVippieId;

	protected Message(long id, int type, String address, String login, String body, Date date,
			int status, int attachmentType, String vippieId) {
		mId = id;
		mType = type;
		mAddress = address;
		mLogin = login;
		mBody = body;
		mDate = date;
		mStatus = status;
		mAttachmentType = attachmentType;
		mVippieId = vippieId;
	}

	/**
	 * A new id for the delivery mark of an outgoing message.
	 */
	public static String createOnOutgoingMessageConfirmationId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The mark put in front of a sent body; empty for a null or empty id.
	 */
	public static String createOnOutgoingMessageConfirmationId(String id) {
		return (id == null || id.length() == 0) ? "" : "~" + id + "~";
	}

	/**
	 * The id of the mark the text starts with, or null when it has none.
	 */
	public static String getVippieIDId(String text) {
		Matcher matcher = MARK.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The text without its leading mark.
	 */
	public static String trimConfirmationMark(String text) {
		return MARK.matcher(text).replaceFirst("");
	}

	/**
	 * 1 for an "xmpp" uri, 0 for any other.
	 */
	public static int determineMessageTypeFromUriScheme(Uri uri) {
		return "xmpp".equals(uri.getScheme()) ? 1 : 0;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getBody() {
		return mBody;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getAttachmentType() {
		return mAttachmentType;
	}

	/**
	 * 0 incoming, 1 outgoing.
	 */
	public int getDirection() {
		return mStatus & STATUS_OUTGOING;
	}

	/**
	 * The delivery mark id as stored.
	 */
	public String getRawVippieIDid() {
		return mVippieId;
	}

	/**
	 * The delivery mark to put in front of the body when sending.
	 */
	public String getVippieConfirmationId() {
		return createOnOutgoingMessageConfirmationId(mVippieId);
	}

	/**
	 * The key this message waits under for the result of its sending. Row ids count per type, so
	 * the type is part of it.
	 */
	public String getConfirmationId() {
		return mType + ":" + mId;
	}

	public boolean isRead() {
		return isSet(STATUS_READ);
	}

	public void setAsRead(boolean read) {
		set(STATUS_READ, read);
	}

	public boolean isSent() {
		return isSet(STATUS_SENT);
	}

	public void setAsSent(boolean sent) {
		set(STATUS_SENT, sent);
	}

	public boolean isDelivered() {
		return isSet(STATUS_DELIVERED);
	}

	public void setAsDelivered(boolean delivered) {
		set(STATUS_DELIVERED, delivered);
	}

	private boolean isSet(int flag) {
		return (mStatus & flag) != 0;
	}

	private void set(int flag, boolean on) {
		mStatus = on ? (mStatus | flag) : (mStatus & ~flag);
	}
}
