package com.dalromex.easicall.features.balance;

/**
 * Reads the account's balance. Listeners are called on the main thread with the balance as a
 * number in text ("12.34"), or onError when it could not be read.
 */
public interface IBalanceHandler {

	enum OnAction {
		REFRESH, ON_REGISTRATION
	}

	interface IBalanceListener {
		void onBalance(String balance);

		void onError();
	}

	/**
	 * Asks for the balance; regInfo is the info of the REGISTER answer for ON_REGISTRATION.
	 */
	void check(OnAction action, String... regInfo);

	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);

	/**
	 * The last balance read, or null before the first.
	 */
	String getCurrentBalance();
}
