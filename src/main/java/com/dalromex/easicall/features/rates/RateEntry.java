/*
 * Holds one rate row as two strings: a country description and its rate, as read from the rates
 * reply.
 */
package com.dalromex.easicall.features.rates;

public class RateEntry {
	
	private String mCountry;
	private String mRate;
	
	public RateEntry(String country, String rate) {
		this.mCountry = country;
		this.mRate = rate;
	}
	
	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}

	public String getRate() {
		return mRate;
	}

	public void setRate(String mRate) {
		this.mRate = mRate;
	}
	
}
