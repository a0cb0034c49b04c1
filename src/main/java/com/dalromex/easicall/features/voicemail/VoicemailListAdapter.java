/*
 * Array adapter that sorts the list it is given in place at construction, newest first. It binds
 * each row's caller name, formatted date, duration and call button. Dates go through
 * DateAndTimeFormater both for sorting and for display. The call button leads to
 * VoicemailList.callToVoicemail with the message id, the same path a row click takes.
 */
package com.dalromex.easicall.features.voicemail;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.voicemail.VoicemailXmlParser.VoiceMessage;
import com.dalromex.easicall.util.DateAndTimeFormater;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VoicemailListAdapter extends ArrayAdapter<VoiceMessage> {

	/**
	 * The same list object is handed to the superclass, so sorting it reorders what ArrayAdapter
	 * shows.
	 */
	private ArrayList<VoiceMessage> list;
	private Context mContext;

	public VoicemailListAdapter(final Context context, final int textViewResourceId, final ArrayList<VoiceMessage> objects) {
		super(context, textViewResourceId, objects);

		list = objects;
		mContext = context;
		// Sorting runs only here, so items added later are not re-sorted.
		sortVoicemails();
	}

	private void sortVoicemails() {
		// Orders by date, latest first; equal dates compare as 0. A date that fails to parse is
		// logged, and such voicemails go after all parseable ones.
		final Comparator<VoiceMessage> comp = new Comparator<VoiceMessage>() {
			@Override
			public int compare(final VoiceMessage object1, final VoiceMessage object2) {
				int compare = 0;
				Date date1 = null;
				Date date2 = null;
				
				try {
					date1 = parseVoicemailDate(object1.date);
				} catch (final ParseException e) {
					Log.e("VoicemailListAdapter error during compare: parsing date error ", e);
				}
				try {
					date2 = parseVoicemailDate(object2.date);
				} catch (final ParseException e) {
					Log.e("VoicemailListAdapter error during compare: parsing date error ", e);
				}

				// If date1 fails to parse and date2 is valid, the result is 1 - 0 = 1 and object1
				// sorts later; if both fail, the result is 0.
				if (date1 == null || date2 == null)
					compare = (date1 == null ? 1 : 0) - (date2 == null ? 1 : 0);
				else
					compare = date2.compareTo(date1);

				return compare;
			}
		};
		Collections.sort(list, comp);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Reuses the recycled row when one is given; a new row is inflated without a parent.
		View v = convertView;
		if (v == null) {
			final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.voicemail_list_row, null);
		}
		final TextView from = (TextView) v.findViewById(R.id.voicemail_from);
		final TextView date = (TextView) v.findViewById(R.id.voicemail_date);
		final TextView duration = (TextView) v.findViewById(R.id.voicemail_duration);
		final ImageButton callBtn = (ImageButton) v.findViewById(R.id.voicemail_call);
		// Keeps the button from taking focus, so clicks on the rest of the row still reach
		// onListItemClick.
		callBtn.setFocusable(false);

		final VoiceMessage message = list.get(position);
		if (message != null) {
			if (from != null) {
				
				
				// The caller's number is looked up first. When it maps to no number, the from
				// field is not set here.
				final String aniNumber = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getNumberForVippie(message.from);
				if (aniNumber != null) {
					// Falls back to the display name from the XML when the contact has no name.
					String title = VippieApplication.getContactsRepository().fetch(aniNumber, true).getDisplayName();
					if(title == null ) 
						title = message.displayName;
					
				// Spaces become non-breaking (&#160;) through Html.fromHtml, so the name does not
				// wrap between words.
				from.setText( Html.fromHtml( title.replace(" ","&#160;")) );
				}
			}
			if (date != null) {
				date.setText(prepareDateFormat(message.date));
			}
			
			if (duration != null)
				duration.setText(DateAndTimeFormater.formatTimeAsListRow(message.duration));

			// A new listener is attached on each bind, so a recycled button calls the message now
			// at this position.
			setOnCallBtnListener(callBtn, message, v.getContext());
		}

		return v;
	}

	private void setOnCallBtnListener(final ImageButton callBtn, final VoiceMessage message, final Context context) {
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				VoicemailList.callToVoicemail(context, message.id);
			}
		});
	}

	/**
	 * Returns empty text when the date fails to parse, so the row shows a blank date.
	 */
	private CharSequence prepareDateFormat(final String date) {
		CharSequence tempString = "";
		try {
			final Date tempDate = parseVoicemailDate(date);
			tempString = DateAndTimeFormater.formatDateAsDateAndTimeTwoLines(mContext, tempDate);
		} catch (final ParseException e) {
			Log.e( "VoicemailListAdapter: error parsing voicemail date: " , e);
		}
		return tempString;
	}

	/**
	 * Single parsing point shared by sorting and display.
	 */
	protected Date parseVoicemailDate(final String date) throws ParseException {
			return DateAndTimeFormater.parseToDate( date );
	}

}
