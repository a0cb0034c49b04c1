// Stand-in for the store's in-app billing service (Market billing), which cannot be had here.
// Billing is always supported, and every purchase comes back unpaid (canceled) unless test code
// has called setPaidForTests(true).
package com.android.vending.billing;

public class MarketBillingService {

	/** The purchase states of Market billing. */
	public static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

	private static volatile int sAnswer = CANCELED;
	private static volatile String sLastProductId;

	/** For tests only: make the next purchases paid (true) or unpaid again (false). */
	public static void setPaidForTests(boolean paid) {
		sAnswer = paid ? PURCHASED : CANCELED;
	}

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
