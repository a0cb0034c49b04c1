/*
 * Country spinner adapter for the recharge screen. It reuses the registration adapter's entries
 * and flags, but its label shows only the country name with the phone prefix part cut off.
 */
package com.dalromex.easicall.features.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.easicall.R;

public class CountryAdapter extends com.dalromex.easicall.registration.CountryAdapter {

	private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
	
	public CountryAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; an existing convertView is reused and only its label and
			// flag are refreshed.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_recharge, null);
		}
		final String entry = mEntries[position];
		final TextView label = (TextView) convertView.findViewById(R.id.label);
		label.setText(prepareCountryName(entry));
		updateFlag(convertView, entry);
		return convertView;
	}
	
	/**
	 * Trims the country phone number from the entry.
	 * @param entry
	 * @return Country name without phone number
	 */
	private String prepareCountryName(String entry) {
		String ret = entry;
		if (null != entry) {
			// Keeps the text before the first " (": for "Poland (+48)" the index is 6, giving
			// "Poland". A null entry is returned unchanged.
			int phoneNumIndex = entry.indexOf(PROFILE_COUNTRY_TRIM_SEQ);
			ret = entry.substring(0, phoneNumIndex);
		}
		return ret;
	}
}
