package com.dalromex.easicall.features.reporting;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsManager
{
	public static final long HOUR = 1000 * 60 * 60;
	/**
	 * 24 hours in milliseconds: 24 * 3,600,000 = 86,400,000.
	 */
	public static final long SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS = 24 * HOUR;

	/**
	 * Clears the stored report of a service that connected successfully and sends pending reports.
	 * @param report
	 */
	public void reportSuccesConnection(Report report)
	{
		try
		{
			 // Get current settings and get already stored reports
			SettingsEditor editor = VippieApplication.getSettings().getEditor();

			String jsonValue = editor.get("settings_key_complex_connection_info").getValue();
			Set<Report> storedReports = deserialiseStoredReports(jsonValue);

			// HashSet membership uses Report.equals and hashCode, so those decide which stored
			// entry this success clears.
			if (storedReports.contains(report))
			{
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]. Clearing its history report", report.getType(), report.getIp()));
				storedReports.remove(report);
			}
			else
			{
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]", report.getType(), report.getIp()));
			}
			
			// Send reports if they should be sent
			if (!storedReports.isEmpty())
			{
				// Delivered reports are removed from the set during sending, so the save below
				// keeps only those still pending.
				sendFailedConnectionReports(storedReports);
			}
			
			// Written back even when nothing was removed, so removals from sending are never lost.
			jsonValue = serialiseReports(storedReports);
			editor.get("settings_key_complex_connection_info").setValue(jsonValue);
			editor.commit();
		}
		catch (JSONException jex)
		{
			// A parse failure leaves the stored value untouched and sends nothing.
			Log.w("ReportsManager.reportSuccesConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info", jex);
		}
	}

	/**
	 * Stores a failed connection report unless one for the same service is already stored.
	 * @param newReport
	 */
	public void reportFailedConnection(Report newReport)
	{
		try
		{
			// Get current settings and get already stored reports
			SettingsEditor editor = VippieApplication.getSettings().getEditor();

			String jsonValue = editor.get("settings_key_complex_connection_info").getValue();
			Set<Report> storedReports = deserialiseStoredReports(jsonValue);

			// Only the first failure is kept, so its date marks when the outage began and repeated
			// failures do not restart the 24-hour wait.
			if (!storedReports.contains(newReport))
			{
				Log.d(String.format("ReportsManager Set unavaiable service [%s] with IP [%s] with date [%s]", newReport.getType(), newReport.getIp(), new Date(newReport.getDate()).toString()));
				storedReports.add(newReport);
				
				jsonValue = serialiseReports(storedReports);
				editor.get("settings_key_complex_connection_info").setValue(jsonValue);
				editor.commit();
			}
		}
		catch (JSONException jex)
		{
			Log.w("ReportsManager.reportFailedConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info", jex);
		}
	}

	/**
	 * Send failed reports only if more than 24 hours elapsed since the reported failure. 
	 * @param reportsToSend
	 */
	private void sendFailedConnectionReports(Set<Report> reportsToSend)
	{
		long currentTime = System.currentTimeMillis();
		IReportSenderProvider senderProvider = VippieApplication.getFeaturesManager().getReportSenderProvider();
		Iterator<Report> iterator = reportsToSend.iterator();
		while (iterator.hasNext())
		{
			Report dbReport = iterator.next();

			// Strictly greater: a failure stamped exactly 86,400,000 ms ago waits for a later
			// successful connection.
			if (currentTime - dbReport.getDate() > SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS)
			{
				Log.d(String.format("ReportsManager Service [%s] with IP [%s] is unavaiable since [%s]. Sending report", dbReport.getType(), dbReport.getIp(), new Date(dbReport.getDate()).toString()));
				boolean reportSendSuccess = senderProvider.sendReport(dbReport);
				// Reports that fail to send stay in the set and are retried on a later success.
				if (reportSendSuccess)
				{
					iterator.remove();
				}
			}
			else
			{
				Log.d(String.format("ReportsManager Still unavaiable service [%s] with IP [%s] since [%s]", dbReport.getType(), dbReport.getIp(), new Date(dbReport.getDate()).toString()));
			}
		}
	}

	/**
	 * Method for serialise list of reports to JSON string.
	 * @param reports
	 * @throws JSONException
	 */
	private String serialiseReports(Set<Report> reports) throws JSONException
	{
		JSONArray array = new JSONArray();
		
		for (Report rep : reports)
		{
			array.put(rep.serialise());
		}

		return array.toString();
	}
	
	/**
	 * Method for deserialise string format of reports from application settings.
	 * @param serialisedStrings
	 * @throws JSONException
	 */
	private Set<Report> deserialiseStoredReports(String serialisedStrings) throws JSONException
	{
		Set<Report> set = new HashSet<Report>();
		// An empty stored value means no reports; any other text that is not a JSON array throws
		// to the caller.
		if (!"".equals(serialisedStrings))
		{
			JSONArray array = new JSONArray(serialisedStrings);
			for (int i=0; i<array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				if (obj != null)
				{
					Report report = Report.deserialise(obj);
					set.add(report);
				}
			}
		}

		return set;
	}
}
