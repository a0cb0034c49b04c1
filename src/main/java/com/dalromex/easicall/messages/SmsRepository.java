/*
 * Points DbMessageRepository at the "messages" table for message type 0, with "sip" as the address
 * prefix.
 */
package com.dalromex.easicall.messages;

public class SmsRepository extends DbMessageRepository
{
    public SmsRepository() {
    }

    @Override
    protected String getTableName() {
        return "messages";
    }

    @Override
    protected int getMessagesType() {
        return 0;
    }

    @Override
    protected String getAddressPrefix() {
        return "sip";
    }

}
