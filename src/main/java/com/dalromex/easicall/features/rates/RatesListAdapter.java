/*
 * Serves a list of RateEntry items to a list view, filling a reused row layout with each entry's
 * country and rate text. setEntries swaps the whole list, and position is the only identity a row
 * has.
 */
package com.dalromex.easicall.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalromex.easicall.R;

import java.util.ArrayList;

/**
 * Rows of a country's rates: the destination and its rate as the server gave them.
 */
public class RatesListAdapter extends BaseAdapter {

	private final Context mContext;
	private ArrayList<RateEntry> mEntries = new ArrayList<RateEntry>();

	public RatesListAdapter(Context context) {
		mContext = context;
	}

	public void setEntries(ArrayList<RateEntry> entries) {
		// Null becomes an empty list, so getCount and getItem never see null. The list given is
		// kept as it is, and this method does not itself notify the list view of the change.
		mEntries = entries == null ? new ArrayList<RateEntry>() : entries;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public RateEntry getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids do not stay with an entry across setEntries.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is none to recycle. A recycled row gets both texts
			// overwritten below, so no old values show.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.rates_list_row, parent, false);
		}
		RateEntry entry = getItem(position);
		((TextView) convertView.findViewById(R.id.rates_row_country)).setText(entry.getCountry());
		((TextView) convertView.findViewById(R.id.rates_row_rate)).setText(entry.getRate());
		return convertView;
	}
}
