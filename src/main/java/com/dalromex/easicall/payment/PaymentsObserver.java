/*
 * Callback for payment providers, reporting payment support and purchase outcomes.
 */
package com.dalromex.easicall.payment;

public interface PaymentsObserver {
	void onPaymentSupported(boolean supported);
	void onPurchaseResponse(ConstantsUtils.PurchaseState state);
}
