package com.dalromex.easicall.payment;

/**
 * Constants of the store's in-app billing.
 */
public class ConstantsUtils {

	/**
	 * The state of a purchase, in the billing service's order (0 purchased, 1 canceled, 2
	 * refunded).
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}
}
