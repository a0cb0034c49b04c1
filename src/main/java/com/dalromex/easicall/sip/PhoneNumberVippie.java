package com.dalromex.easicall.sip;

/**
 * Brings a phone number to the international form the service uses: country code and number,
 * digits only, e.g. "48600100200".
 */
public class PhoneNumberVippie {

	/**
	 * "+48 600-100-200" and "0048600100200" keep their country code; "0600100200" and
	 * "600100200" get the user's. null stays null, and a number without digits gives the user's
	 * country code alone.
	 */
	public static String prepareNumber(String number, String userCountryCode) {
		String digits = PhoneNumber.normalize(number);
		if (digits == null || digits.replace("+", "").length() == 0) {
			return digits == null ? null : userCountryCode;
		}
		if (digits.startsWith("+")) {
			digits = digits.substring(1);
		} else if (digits.startsWith("00")) {
			digits = digits.substring(2);
		} else if (digits.startsWith("0")) {
			digits = userCountryCode + digits.substring(1);
		} else if (!digits.startsWith(userCountryCode)) {
			digits = userCountryCode + digits;
		}
		return digits.replace("+", "");
	}
}
