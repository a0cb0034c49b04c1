/*
 * Base for payment back ends: it holds the context, subclasses implement support checks,
 * purchases, the current action and transaction restore, and results go to a single registered
 * observer.
 */
package com.dalromex.easicall.payment;

import android.content.Context;

public abstract class PaymentsProvider {
	public enum PaymentAction {RECHARGE};
	
	public static class PaymentsObserverStub implements PaymentsObserver {
		public void onPaymentSupported(boolean supported) {}
		public void onPurchaseResponse(ConstantsUtils.PurchaseState state) {}
	};
	
	protected Context mContext;
	/**
	 * Starts as a no-op stub, so a subclass can notify before any observer registers.
	 */
	protected PaymentsObserver mPaymentsObserver = new PaymentsObserverStub();
	
	protected PaymentsProvider(Context context) {
		mContext = context;
	}
	
	public void registerObserver(PaymentsObserver observer) {
		// Replaces any earlier observer, since only one is held.
		mPaymentsObserver = observer;
	}
	
	public void unregisterObserver() {
		mPaymentsObserver = null;
	}
	
	public void close() {
		unregisterObserver();
	}
	
	// operations
	public abstract boolean isPaymentsSupported();
	public abstract boolean requestPurchase(String itemId);
	public abstract void setAction(PaymentAction action);
	public abstract void restoreTransaction();
}
