package com.jalvatra.callslog;

import com.jalvatra.sip.SipUri;

import java.util.Date;

/**
 * The application's own log of calls. Types: 0 incoming, 1 outgoing, 2 missed, 3 failed; durations
 * are in seconds. Results are newest first.
 */
public interface CallsLog {

	/**
	 * Called after every add or remove.
	 */
	interface OnCallLogChangeListener {
		void onCallLogChanged();
	}

	void registerListener(OnCallLogChangeListener listener);

	void unregisterListener(OnCallLogChangeListener listener);

	void add(SipUri number, int type, int duration, Date date);

	CallsLogEntry[] fetch();

	CallsLogEntry[] fetch(String number);

	CallsLogEntry[] fetch(int type);

	CallsLogEntry[] fetch(int type, String number);

	CallsLogEntry[] fetchByTypeAndNumber(int type, String number);

	CallsLogEntry[] fetchIncomingByNumber(String number);

	CallsLogEntry[] fetchOutgoingByNumber(String number);

	/**
	 * One entry for each number in the log.
	 */
	CallsLogEntry[] getNumbers();

	void remove();

	void remove(CallsLogEntry entry);

	void remove(String number);

	void remove(int type);

	void remove(int type, String number);
}
