/*
 * Doubles each tilde in a message body and undoes it, so "a~b" escapes to "a~~b" and unescapes
 * back to "a~b".
 */
package com.dalromex.easicall.messages;

public class MessageBodyEscapingHelper {

	public static String escape(String body) {
		return body.replaceAll("~", "~~");
	}
	
	public static String unescape(String body) {
		return body.replaceAll("~~", "~");
	}
}
