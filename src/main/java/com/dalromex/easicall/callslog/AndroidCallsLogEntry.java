/*
 * Subclass of CallsLogEntry whose package-private setters fill the inherited fields one by one, so
 * code in this package can build entries field by field.
 */
package com.dalromex.easicall.callslog;

import com.jalvatra.callslog.CallsLogEntry;

import java.util.Date;

public class AndroidCallsLogEntry extends CallsLogEntry{
	AndroidCallsLogEntry() {
		super();
	}

	void setId(long id) {
		mId = id;
	}

	void setNumber(String number) {
		mNumber = number;
	}

	void setType(int type) {
		mType = type;
	}

	void setDuration(int duration) {
		mDuration = duration;
	}

	void setDate(Date date) {
		mDate = date;
	}

	void setDisplayname(String displayname) {
		mDisplayname = displayname;
	}
}
