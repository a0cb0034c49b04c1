package com.dalromex.easicall.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalromex.easicall.R;

/**
 * Country spinner adapter over R.array.countries. Each entry reads "Name (+code) [ISO]", e.g.
 * "Poland (+48) [PL]": callers look for "(+code)" and "[ISO]" in getItem(i).toString().
 */
public class CountryAdapter extends BaseAdapter implements SpinnerAdapter {

	private static final String ISO_BEGIN = " [";

	protected Context mContext;
	protected String[] mEntries;

	public CountryAdapter(Context context) {
		mContext = context;
		mEntries = context.getResources().getStringArray(R.array.countries);
	}

	@Override
	public int getCount() {
		return mEntries.length;
	}

	@Override
	public Object getItem(int position) {
		return mEntries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	/**
	 * One row: the flag, then the name with its dialling code, e.g. "Poland (+48)".
	 */
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);
		}
		String entry = mEntries[position];
		TextView label = (TextView) convertView.findViewById(R.id.label);
		int isoBegin = entry.indexOf(ISO_BEGIN);
		label.setText(isoBegin > 0 ? entry.substring(0, isoBegin) : entry);
		updateFlag(convertView, entry);
		return convertView;
	}

	/**
	 * Shows the entry's ISO code ("PL" for "... [PL]") in the row's flag view, R.id.flag.
	 */
	protected void updateFlag(View view, String entry) {
		TextView flag = (TextView) view.findViewById(R.id.flag);
		int begin = entry.indexOf('[') + 1;
		int end = entry.indexOf(']', begin);
		flag.setText(begin > 0 && end > begin ? entry.substring(begin, end) : "");
	}
}
