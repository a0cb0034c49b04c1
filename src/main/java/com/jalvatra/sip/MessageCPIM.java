package com.jalvatra.sip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Message/CPIM wrapping (RFC 3862) of a text message: message headers (From, To, DateTime), an
 * empty line, the content headers of the text, an empty line and the text.
 */
public class MessageCPIM {

	public static final String CONTENT_TYPE = "message/cpim";

	private static final String CRLF = "\r\n";

	/**
	 * A message to "to" whose body is the text wrapped in CPIM; a null "from" leaves the From
	 * header out.
	 */
	public ISipMessagesManager.Message generate(SipUri to, SipUri from, Date date, String body) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder();
		if (from != null) {
			sb.append("From: ").append(from.getUriStringWithSchemeWithDisplayname()).append(CRLF);
		}
		sb.append("To: ").append(to.getUriStringWithSchemeWithDisplayname()).append(CRLF);
		sb.append("DateTime: ").append(format.format(date)).append(CRLF);
		sb.append(CRLF);
		sb.append("Content-Type: text/plain;charset=utf-8").append(CRLF);
		sb.append(CRLF);
		sb.append(body);
		return new ISipMessagesManager.Message(CONTENT_TYPE, to, null, sb.toString(), date);
	}

	/**
	 * The text inside a CPIM body: what follows the second empty line. A body without it is
	 * returned as it is.
	 */
	public String getText(String cpim) {
		String s = cpim.replace("\r\n", "\n");
		int headersEnd = s.indexOf("\n\n");
		int contentStart = headersEnd < 0 ? -1 : s.indexOf("\n\n", headersEnd + 2);
		return contentStart < 0 ? cpim : s.substring(contentStart + 2);
	}
}
