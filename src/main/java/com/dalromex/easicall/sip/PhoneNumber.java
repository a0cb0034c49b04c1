package com.dalromex.easicall.sip;

/**
 * The SIP side's name for util.PhoneNumber.
 */
public class PhoneNumber {

	public static String normalize(String phoneNumber) {
		return com.dalromex.easicall.util.PhoneNumber.normalize(phoneNumber);
	}
}
