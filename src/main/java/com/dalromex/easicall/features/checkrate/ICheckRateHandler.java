package com.dalromex.easicall.features.checkrate;

/**
 * Finds the rate of calls and SMS to a number. Results come to the listeners on the main thread.
 */
public interface ICheckRateHandler {

	interface ICheckRateListener {
		void onCheckRate(RateInfo rateinfo);

		void onError();
	}

	/**
	 * A rate. mPrefix is the number checked (VPS may give it as "int" and the number); an empty
	 * mRate means the server knows no rate for it. mDuration is how many minutes the balance buys.
	 */
	class RateInfo {
		public String mPrefix = "";
		public String mDestination = "";
		public String mRate = "";
		public String mSmsRate = "";
		public String mDuration = "";
	}

	void registerListener(ICheckRateListener listener);

	void unregisterListener(ICheckRateListener listener);

	void check(String user, String pass, String prefix) throws Exception;
}
