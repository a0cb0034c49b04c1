/*
 * Checked exception raised by the PJSIP layer, with or without a message.
 */
package com.dalromex.easicall.service.pjsip;

public class PJSIPException extends Exception {
	private static final long serialVersionUID = 6834103837700138412L;
	
	public PJSIPException() {
		super();
	}
	
	public PJSIPException(String message) {
		super(message);
	}
}
