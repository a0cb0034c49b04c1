/*
 * Click and context-menu handler type for XMPP contact entries, adding no methods.
 */
package com.dalromex.easicall.contacts;

public interface IXmppContactEntryHandler extends IContactEntryClickHandler, IContactEntryContextMenuHandler {

}
