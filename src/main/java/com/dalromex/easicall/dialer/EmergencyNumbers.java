package com.dalromex.easicall.dialer;

/**
 * Numbers that must always go to the native dialer.
 */
public class EmergencyNumbers {

	private static final String[] NUMBERS = { "112", "911", "999", "000", "110", "118", "119" };

	public static boolean isEmergencyNumner(String number) {
		if (number != null) {
			for (String emergency : NUMBERS) {
				if (emergency.equals(number.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
