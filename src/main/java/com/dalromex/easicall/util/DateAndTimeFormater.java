package com.dalromex.easicall.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and durations as the lists show them. The methods taking a Context follow the user's date
 * and time settings. A null date gives null text.
 */
public class DateAndTimeFormater {

	/**
	 * Dates in the server's lists, e.g. "03/25/2013 02:05:09 PM".
	 */
	private static final String SERVER_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss aa";

	/**
	 * True when both dates fall on the same calendar day; the time of day is ignored.
	 */
	public static boolean compareDatesByDate(Date first, Date second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatDateAsDateAndTime(Context context, Date date) {
		if (date == null) {
			return null;
		}
		return formatDateDayAsListRow(context, date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	public static String formatDateAsDateAndTimeTwoLines(Context context, Date date) {
		if (date == null) {
			return null;
		}
		return formatDateDayAsListRow(context, date) + "\n"
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * The time for a date of today, the date for any other.
	 */
	public static String formatDateAsDateOrTime(Date date) {
		if (date == null) {
			return null;
		}
		if (compareDatesByDate(date, new Date())) {
			return formatDateTimeAsListRow(date);
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	public static String formatDateDayAsListRow(Context context, Date date) {
		return date == null ? null : android.text.format.DateFormat.getDateFormat(context).format(date);
	}

	public static String formatDateDayMedium(Date date) {
		return date == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatDateTimeAsListRow(Date date) {
		return date == null ? null : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * A duration in seconds: 125 gives "02:05", 3725 gives "1:02:05".
	 */
	public static String formatTimeAsListRow(int seconds) {
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format("%d:%02d:%02d", h, m, s);
		}
		return String.format("%02d:%02d", m, s);
	}

	public static Date parseToDate(String date) throws ParseException {
		return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
	}
}
