/*
 * Strips all but digits and '+', so "+1 (555) 12" becomes "+155512"; null stays null.
 */
package com.dalromex.easicall.util;

public class PhoneNumber {
	public static String normalize(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		return phoneNumber.replaceAll("[^\\d\\+]", "");
	}

}
