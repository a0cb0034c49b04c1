// Stand-in for the store's in-app billing service (Market billing), which cannot be had here.
// Billing is always supported, and every purchase comes back unpaid (canceled); only test code may
// change sAnswer, by reflection.
package com.android.vending.billing;

public class MarketBillingService {

	/** The purchase states of Market billing. */
	public static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

	private static volatile int sAnswer = CANCELED;
	private static volatile String sLastProductId;

	public static boolean isBillingSupported() {
		return true;
	}

	/** Buys the product; returns its purchase state. */
	public static int requestPurchase(String productId) {
		sLastProductId = productId;
		return sAnswer;
	}

	/** The product of the last purchase request, or null. */
	public static String getLastProductId() {
		return sLastProductId;
	}
}
