/*
 * Adapts a Smack VCard to the app's XmppVCard type by passing each getter straight to the wrapped
 * card. Address and phone getters take an int type, which the static converters map to a Smack
 * type string. An int with no mapping gives null, and the getter then returns an empty string
 * without querying the card. The convertFrom methods reverse the mappings and return 0 for any
 * string they do not recognise.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.dalromex.easicall.service.xmpp.XmppVCard;

import org.jivesoftware.smackx.packet.VCard;

public class AsmackXmppVCard extends XmppVCard {

	/**
	 * Every getter reads through this card, so it must be non-null when a getter is called.
	 */
	private VCard mVCard;
	
	public AsmackXmppVCard(VCard vCard) {
		mVCard = vCard;
	}
	@Override
	public String getAddressFieldHome(int type) {
		String aType = convertToAsmackAddressType(type);
		// Example: type 1 maps to "CTRY" and reads that home field; type 9 maps to null and
		// returns "".
		return aType != null ? mVCard.getAddressFieldHome(aType) : "";
	}

	@Override
	public String getAddressFieldWork(int type) {
		String aType = convertToAsmackAddressType(type);
		return aType != null ? mVCard.getAddressFieldWork(aType) : "";
	}

	@Override
	public byte[] getAvatar() {
		return mVCard.getAvatar();
	}

	@Override
	public String getAvatarHash() {
		return mVCard.getAvatarHash();
	}

	@Override
	public String getEmailHome() {
		return mVCard.getEmailHome();
	}

	@Override
	public String getEmailWork() {
		return mVCard.getEmailWork();
	}

	@Override
	public String getJid() {
		return mVCard.getJabberId();
	}

	@Override
	public String getFirstName() {
		return mVCard.getFirstName();
	}

	@Override
	public String getLastName() {
		return mVCard.getLastName();
	}

	@Override
	public String getMiddleName() {
		return mVCard.getMiddleName();
	}

	@Override
	public String getNickName() {
		return mVCard.getNickName();
	}

	@Override
	public String getPhoneHome(int type) {
		String aType = convertToAsmackPhoneType(type);
		return aType != null ? mVCard.getPhoneHome(aType) : "";
	}

	@Override
	public String getPhoneWork(int type) {
		String aType = convertToAsmackPhoneType(type);
		return aType != null ? mVCard.getPhoneWork(aType) : "";
	}
	
	/**
	 * Maps 1 to 5 onto Smack phone type strings; any other int, including 0, yields null, which
	 * the phone getters turn into "".
	 */
	public static String convertToAsmackPhoneType(int type) {
		String result = null;
		switch (type) {
		case 1:
			result = "VOICE";
			break;
		case 2:
			result = "FAX";
			break;
		case 3:
			result = "PAGER";
			break;
		case 4:
			result = "MSG";
			break;
		case 5:
			result = "CELL";
			break;
		}
		return result;
	}
	
	/**
	 * Reverses convertToAsmackPhoneType, so convertFrom(convertTo(3)) is 3. Each comparison calls
	 * equals on the literal, so a null argument falls through and returns 0.
	 */
	public static int convertFromAsmackPhoneType(String type) {
		int result = 0;
		if ("VOICE".equals(type)) {
			result = 1;
		} else if ("FAX".equals(type)) {
			result = 2;
		} else if ("PAGER".equals(type)) {
			result = 3;
		} else if ("MSG".equals(type)) {
			result = 4;
		} else if ("CELL".equals(type)) {
			result = 5;
		}
		return result;
	}

	/**
	 * Only 1, 2 and 3 have an address mapping; any other int yields null.
	 */
	public static String convertToAsmackAddressType(int type) {
		String result = null;
		switch (type) {
		case 1:
			result = "CTRY";
			break;
		case 2:
			result = "LOCALITY";
			break;
		case 3:
			result = "STREET";
			break;
		}
		return result;
	}
	
	/**
	 * Reverses convertToAsmackAddressType; an unmatched or null string returns 0.
	 */
	public static int convertFromAsmackAddressType(String type) {
		int result = 0;
		if ("CTRY".equals(type)) {
			result = 1;
		} else if ("LOCALITY".equals(type)) {
			result = 2;
		} else if ("STREET".equals(type)) {
			result = 3;
		}
		return result;
	}
}
