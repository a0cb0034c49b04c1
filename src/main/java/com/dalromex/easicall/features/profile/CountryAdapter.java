/*
 * Profile variant of the registration country adapter: it keeps the inherited entries and flag
 * handling and only replaces the closed spinner view, using a profile item layout and a label cut
 * short before the first " (" sequence.
 */
package com.dalromex.easicall.features.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.easicall.R;

public class CountryAdapter extends com.dalromex.easicall.registration.CountryAdapter{
	
	private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
	
	public CountryAdapter (Context c){
		super(c);
	}
	
	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent){
		if (convertView == null){ // not recycled, inflate a new view
	    	convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_profile, null);
	    }
		String entry = mEntries[position];
	    
	    TextView label = (TextView) convertView.findViewById(R.id.label);
	    label.setText(prepareCountryName(entry));
	    
	    updateFlag(convertView, entry);
	    
	    return convertView;
	}
	
	/**
	 * Keeps the text before the first " (", so an entry "Abc (xyz)" is shown as "Abc"; a null name
	 * is returned unchanged.
	 */
	private String prepareCountryName(String name){
		String s= name;
		if(name != null){
			int pos = name.indexOf(PROFILE_COUNTRY_TRIM_SEQ);
			s = name.substring(0, pos);
		}
		return s;
	}

}
