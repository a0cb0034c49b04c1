/*
 * Turns plain message text into HTML by scanning it with one combined pattern for web links, email
 * addresses and runs of emoticons. Text between matches is HTML-encoded and copied through. Each
 * match becomes an anchor, a mailto anchor or an img tag whose src is the emoticon string for
 * EmotIconsImageGetter to resolve.
 */
package com.dalromex.easicall.messages;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MessageHtmlFormater {

	/**
	 * Matches a host of dot-separated labels ending in a two- or three-letter label, with an
	 * optional scheme, port, path and query. The lookbehind and lookahead stop the domain of an
	 * email address from being taken as a link.
	 */
	public static final String WEB_URL_REGEX =
			"(?:(?:ftp|http|https):\\/\\/|)" +						// opt protocol
			"(?<![@\\.])(?:" +										// no '@' or '.' prefixing the host or domain options
			"\\b(?:(?:(?:[\\w\\-]+)\\.)+[a-zA-Z]{2,3})\\b)" +		// domain name
			"(?![@])" +												// @ must not follow host
			"(?::[0-9]{1,5})?"+										// opt :port
			"(?:(?:(?:\\/\\w+)(?=\\/))+)?" +						// opt path segments, each followed by '/'
			"(?:\\/?(?:[\\w#!:,\\.\\?@\\+=&%!\\-\\/\\(\\)]+)?)?";	// opt rest of path and query string
	
	// NOTE: The TLD names are not validated
	
	public static final String EMAIL_REGEX =
			"[\\w\\-\\.]+@(?:[\\w\\-\\.]+\\.[a-zA-Z]{2,3})";
	
	/**
	 * Group 1 is a link, group 2 an email, and group 3 the outer group of the emoticon pattern. At
	 * each position a link is tried first, then an email, then emoticons.
	 */
	private static final Pattern BODY_TOKENS_PATTERN = Pattern.compile(
			"(" + WEB_URL_REGEX + ")|(" + EMAIL_REGEX + ")|" + EmotIcons.ALL_EMOT_STRINGS_PATTERN.pattern());
	
	public static String formatAsHtml(String bodyText) {
		StringBuilder sb = new StringBuilder();
        Matcher m = BODY_TOKENS_PATTERN.matcher(bodyText);
        int lastEnd = 0;
        
        while(m.find()) {
        	sb.append(htmlEncode(bodyText.substring(lastEnd, m.start())));
        	if(m.group(1) != null) {
        		sb.append(formatLink(m.group(1)));
        	} else if(m.group(2) != null) {
        		sb.append(formatEmail(m.group(2)));
        	} else {
        		sb.append(formatEmotIcon(m.group(3)));
        	}
        	lastEnd = m.end();
        }
        
        sb.append(htmlEncode(bodyText.substring(lastEnd)));
        return sb.toString();
	}
	
	private static String formatLink(String link) {
		String linkPrefix = "<a href=\"%s\">%s</a>";
		String formattedLink;
		
		if(link.contains("://")) {
			formattedLink = String.format(linkPrefix, htmlEncode(link), htmlEncode(link));
		} else {
			String prefixedLink = "http://" + link;
			formattedLink = String.format(linkPrefix, htmlEncode(prefixedLink), htmlEncode(link));
		}
		
		return formattedLink;
	}
	
	private static String formatEmail(String email) {
		String emailPrefix = "<a href=\"mailto:%s\">%s</a>";
		String formattedEmail = String.format(emailPrefix, htmlEncode(email), htmlEncode(email));
		return formattedEmail;
	}
	
	private static String formatEmotIcon(String emotString) {
		String emot = String.format("<img src=\"%s\"/>", htmlEncode(emotString));
		return emot;
	}
	
	/**
	 * Replaces &, ", <, > and $ in a single pass, so an & produced by one replacement is not
	 * encoded again. Any error is logged and yields an empty string.
	 */
	private static String htmlEncode(String data) {
		String encodedData = "";
		try {
			encodedData = StringUtils.replaceEach(data, new String[] {"&", "\"", "<", ">", "$"}, new String[] {"&amp;", "&quot;", "&lt;", "&gt;", "&#36;"});
		} catch (Throwable e) {
			Log.w("MessageHtmlFormatter error encoding img tag: " + e);
		}
		return encodedData;
	}
	
	
}
