package com.dalromex.easicall.payment.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.dalromex.easicall.payment.ConstantsUtils;
import com.dalromex.easicall.payment.PaymentsObserver;
import com.dalromex.easicall.payment.PaymentsProvider;
import com.jalvatra.util.Log;

/**
 * Payments through the store's in-app billing. The observer hears, on the main thread, whether
 * billing is supported and how each purchase ended.
 */
public class GooglePaymentsProvider extends PaymentsProvider {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PaymentAction mAction;

	public GooglePaymentsProvider(Context context) {
		super(context);
	}

	@Override
	public boolean isPaymentsSupported() {
		final boolean supported = MarketBillingService.isBillingSupported();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PaymentsObserver observer = mPaymentsObserver;
				if (observer != null) {
					observer.onPaymentSupported(supported);
				}
			}
		});
		return supported;
	}

	/**
	 * Asks the store for the product; false when billing cannot take the request.
	 */
	@Override
	public boolean requestPurchase(final String itemId) {
		if (!MarketBillingService.isBillingSupported()) {
			return false;
		}
		Log.d("GooglePaymentsProvider purchase of " + itemId + " for " + mAction);
		new Thread("purchase") {
			@Override
			public void run() {
				final ConstantsUtils.PurchaseState state = ConstantsUtils.PurchaseState.valueOf(MarketBillingService
						.requestPurchase(itemId));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PaymentsObserver observer = mPaymentsObserver;
						if (observer != null) {
							observer.onPurchaseResponse(state);
						}
					}
				});
			}
		}.start();
		return true;
	}

	@Override
	public void setAction(PaymentAction action) {
		mAction = action;
	}

	/**
	 * Recharges are used up when bought, so there is nothing to restore.
	 */
	@Override
	public void restoreTransaction() {
	}
}
