package com.dalromex.easicall.service.xmpp.connection.asmack;

import com.jalvatra.util.Log;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * One-time Smack set-up, safe to call before every connection. The vCard provider comes from the
 * library's own provider list.
 */
public class AsmackInitHandler {
	private static boolean sInitialized;

	public static synchronized void init() {
		if (sInitialized) {
			return;
		}
		Log.d("XMPP asmack - initializing");
		// Smack would otherwise open a file-transfer proxy port on every interface.
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		ProviderManager.getInstance().addExtensionProvider(AsmackPEPEvent.ELEMENT, AsmackPEPEvent.NAMESPACE,
				new AsmackPEPProvider());
		sInitialized = true;
	}
}
