package com.dalromex.easicall.messages;

/**
 * XMPP threads (type 1), stored in table "xmpp_messages" with address prefix "xmpp".
 */
public class XmppRepository extends DbMessageRepository {

	@Override
	protected String getTableName() {
		return "xmpp_messages";
	}

	@Override
	protected int getMessagesType() {
		return 1;
	}

	@Override
	protected String getAddressPrefix() {
		return "xmpp";
	}
}
