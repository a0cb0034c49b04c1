/*
 * Callback that receives each PEP event together with its sender string.
 */
package com.dalromex.easicall.service.xmpp.connection.asmack;

public interface IAsmackPEPListener {
	void eventReceived(String from, AsmackPEPEvent event);
}
