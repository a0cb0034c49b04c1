package com.dalromex.easicall.service.xmpp;

/**
 * A contact's vCard. Phone types: 1 voice, 2 fax, 3 pager, 4 msg, 5 cell; address fields: 1
 * country, 2 locality, 3 street.
 */
public abstract class XmppVCard {
	public abstract String getAddressFieldHome(int type);

	public abstract String getAddressFieldWork(int type);

	/**
	 * The photo's bytes, or null when there is none.
	 */
	public abstract byte[] getAvatar();

	public abstract String getAvatarHash();

	public abstract String getEmailHome();

	public abstract String getEmailWork();

	public abstract String getJid();

	public abstract String getFirstName();

	public abstract String getLastName();

	public abstract String getMiddleName();

	public abstract String getNickName();

	public abstract String getPhoneHome(int type);

	public abstract String getPhoneWork(int type);

	@Override
	public String toString() {
		return String.format("jid: %s nick: %s name: %s %s avatar hash: %s", getJid(), getNickName(), getFirstName(),
				getLastName(), getAvatarHash());
	}
}
