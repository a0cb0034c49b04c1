package com.dalromex.easicall.util;

/**
 * Small string helpers shared across the app.
 */
public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True also for strings made only of whitespace, e.g. "  ".
	 */
	public static boolean isNullOrEmptyWhenTrimmed(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Joins every part, empty ones included, so join(";", "a", "") gives "a;" and each part keeps
	 * its position when the result is split again.
	 */
	public static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
