/*
 * Null-tolerant string helpers that ignore leading and trailing whitespace.
 */
package com.dalromex.easicall.service.xmpp;

/**
 * Miscellaneous utilities used with Xmpp manager
 */
public class Util {
	
	/**
	 * Null matches only null; otherwise the trimmed values are compared, so " a " equals "a".
	 */
	public static boolean compareStringsIncludingNulls(String first, String second) {
		if ((first != null && second == null) || (first == null && second != null)) {
			return false;
		}
		else if (first == null && second == null) {
			return true;
		}
		else {
			return first.trim().equals(second.trim());
		}
	}
	
	public static boolean isNullOrEmpty(String str) {
		return (str == null || str.trim().equals(""));
	}
}
