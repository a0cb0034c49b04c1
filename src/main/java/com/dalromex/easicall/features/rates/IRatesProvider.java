/*
 * Callback that receives the parsed call and SMS rates for one request.
 */
package com.dalromex.easicall.features.rates;

public interface IRatesProvider {
	public void onRates(RateEntries rateEntries);
}
