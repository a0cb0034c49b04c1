/*
 * Renders call log rows in a compact layout with duration, day, time and a type icon, reusing the
 * parent's entry array, ViewHolder and formatting helpers. Rows are recycled through the view tag,
 * so every field is rewritten on each bind.
 */
package com.dalromex.easicall.callslog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.jalvatra.callslog.CallsLogEntry;

public class CallsLogAlternativeListAdapter extends CallsLogListAdapter {

	public CallsLogAlternativeListAdapter(Context context) {
		// Both flags are false, and this class's own getView does not read them.
		super(context, false, false);
	}

	@Override
	public void onItemButtonClick(CallsLogEntry entry) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallsLogEntry entry = mEntries[position];
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.contact_info_callslog_list_row, null);
			holder = new ViewHolder();
			holder.date_time = (TextView) convertView.findViewById(R.id.calllog_row_time);
			holder.numberOrDuration = (TextView) convertView.findViewById(R.id.calllog_row_duration);
			holder.date_day = (TextView) convertView.findViewById(R.id.calllog_row_day);
			
			holder.icon = (ImageView) convertView.findViewById(R.id.calllog_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.numberOrDuration.setTextColor(getDurationColor(entry, convertView));
		holder.numberOrDuration.setText(getDuration(entry));
		holder.date_day.setText(getDateDay(entry));
		holder.date_time.setText(getDateTime(entry));
		holder.icon.setImageResource(getItemIcon(entry));
		
		return convertView;
	}
	
	private int getDurationColor(CallsLogEntry entry, View convertView) {
		int color = 0;
		// Type 2 takes the incoming color; every other code, unknown ones included, falls through
		// to the outgoing color.
		switch (entry.getType()) {
		case 2:
			color = convertView.getResources().getColor(R.color.call_log_incoming);
			break;
		default:
			color = convertView.getResources().getColor(R.color.call_log_outgoing);
		}
		return color;
		
	}
	
}
