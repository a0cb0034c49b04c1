/*
 * Collects rate rows in two separate lists, one for calls and one for SMS, filled as a rates reply
 * is parsed.
 */
package com.dalromex.easicall.features.rates;

import java.util.ArrayList;

public class RateEntries {
	ArrayList<RateEntry> mCallRates = new ArrayList<RateEntry>();
	ArrayList<RateEntry> mSmsRates = new ArrayList<RateEntry>();
	
	public void addCallRateEntry(RateEntry CallRateEntry) {
		mCallRates.add(CallRateEntry);
	}
	
	public void addSmsRateEntry(RateEntry SmsRateEntry) {
		mSmsRates.add(SmsRateEntry);
	}
	
	/**
	 * Returns the backing list itself, so later additions show up in lists already handed out.
	 */
	public ArrayList<RateEntry> getCallRatesList() {
		return mCallRates;
	}
	
	public ArrayList<RateEntry> getSmsRatesList() {
		return mSmsRates;
	}
}
