/*
 * Activates the app against an operator code in two HTTP steps. First, a provider_data request
 * with the operator code returns provider settings as JSON, which are stored. Then a license
 * request follows, and its answer must equal calculateSerialNumber of an empty string before the
 * activation time is recorded and the codes are cached. Requests go to a list of prefix addresses
 * chosen by mUrlPrefixNr; a connection failure advances the index and retries, and when the list
 * runs out a dialog asks the user for an address. A repeating alarm re-runs the app-start
 * activation every eight hours, and a failed refresh is tolerated for a limited number of days.
 */
package com.dalromex.easicall.activation;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.EditText;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.reporting.IReportSenderProvider;
import com.dalromex.easicall.features.reporting.Report;
import com.dalromex.easicall.features.reporting.ReportsManager;
import com.dalromex.easicall.http.HttpAction;
import com.dalromex.easicall.http.HttpActionResponse;
import com.dalromex.easicall.http.HttpRequestAsyncTask;
import com.dalromex.easicall.http.IHttpAction;
import com.dalromex.easicall.settings.SettingsEditor;
import com.dalromex.easicall.util.GlobalDialog;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle activation. <br>
 * 
 */
public class OperatorCodeActivationHandler extends CodeBaseActivationHandler implements IReportSenderProvider {
	/**
	 * Grace period for failed refreshes, compared against whole elapsed days in
	 * isValidActivationTime, so activation stays valid until six full days have passed.
	 */
	private static final int MAX_ACTIVATION_DELAY_IN_DAYS = 5;
	/**
	 * Interval of the repeating alarm set in RefreshActivationAlarm.scheduleActivation.
	 */
	private static final int ACTIVATION_REFRESH_IN_HOURS = 8;

	/**
	 * Format arguments in order are the device id, the operator code and calculateSerialNumber of
	 * the operator code, appended to the prefix returned by getPrefixUrl.
	 */
	private static final String SIP_CREDENTIAL_URL = "?f=provider_data&imei=%s&system=Android&id=3&opcode=%s&iac=%s";
	private static final String SIP_PROVISIONING_URL = "?f=license&imei=%s&provider=%s&system=Android&id=3&iac=%s";
	/**
	 * The problem_message slot is filled with the report's ip in getProblemsReportUrl.
	 */
	private static final String PROBLEMS_REPORT_URL = "?f=raport_problem&imei=%s&provider=%s&id=3&problem_type=%s&problem_message=%s&iac=%s";

	private static final int MSG_SHOW_ALERT = 1;
	/**
	 * In milliseconds, HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private static final long DAY = 24 * HOUR;

	protected String mActivationCode = "";
	private String mOperatorCode = "";

	/**
	 * Index into the address list of getPrefixUrl; it is reset to 0 at the start of each activate
	 * call and by the address dialog, and advanced on each connection failure.
	 */
	private int mUrlPrefixNr = 0;

	/**
	 * Set from the Name field of the provider_data response and used by the license and report
	 * URLs, so those need a parsed provider response first.
	 */
	protected String mProviderName;

	/**
	 * Created with no Looper argument, so messages run on the Looper of the thread that constructs
	 * this handler.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_ALERT:
				// Shows the dialog asking the user for an activation service address, sent only
				// after every prefix has been tried.
				GlobalDialog.show(new InputAddressOfAcivationService());
			default:
				break;
			}
		};
	};
	private ReportsManager mReportManager = new ReportsManager();
	private RefreshActivationAlarm mRefreshActivationAlarm = new RefreshActivationAlarm();

	/**
	 * Every instance, subclasses included, schedules the repeating refresh alarm as it is built.
	 */
	public OperatorCodeActivationHandler() {
		mRefreshActivationAlarm.scheduleActivation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalromex.easicall.activation.IActivationHandler#isActivated()
	 */
	@Override
	public boolean isActivated() {
		// Reloads both codes from settings, overwriting codes held in memory from an activation
		// page, so only a saved operator code counts as activated.
		loadCodesFromCache();
		return isCorrectCode(mOperatorCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalromex.easicall.activation.IActivationHandler#activate(com.dalromex.easicall
	 * .activation.IActivationHandler.Action, java.lang.String[])
	 */
	@Override
	public boolean activate(IActivationHandler.Action action, String... params) {
		boolean activated = true;
		// Each activation starts again from the primary prefix address.
		mUrlPrefixNr = 0;

		if (IActivationHandler.Action.ACTIVATION_PAGE.equals(action)) {
			// on activation page
			mActivationCode = params[0];
			mOperatorCode = params[1];
			activated = makeActivation(false);
		} else if (IActivationHandler.Action.ON_APP_START.equals(action)) {
			// on app start
			loadCodesFromCache();
			// With no cached operator code there is nothing to refresh, and the method returns
			// true.
			if (!"".equals(mOperatorCode)) {
				if (!makeActivation(true)) {
					// a failed refresh is tolerated while the last activation is recent enough
					if (isValidActivationTime()) {
						Log.d("OperatorCodeActivationHandler Activation invalid. Activation time still valid");
					} else {
						Log.d("OperatorCodeActivationHandler Activation invalid. Activation time expired");
						return false;
					}
				}
			}
		}
		// Any other action leaves activated at true.
		return activated;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalromex.easicall.activation.CodeBaseActivationHandler#isCorrectCode
	 * (java.lang.String)
	 */
	@Override
	protected boolean isCorrectCode(String code) {
		return code != null && !"".equals(code);
	}

	/**
	 * Make activation, depends on current state (i.e. first. activation, second
	 * activation etc.
	 * 
	 * @param isSyncMode
	 *            if true, method will wait until activation will be finish,
	 *            else will make activation in background.
	 * @return true if activation succeeded
	 */
	private boolean makeActivation(boolean isSyncMode) {
		boolean activationProcess;
		// null means every prefix has been tried; the user is then asked for an address after a 10
		// second delay, and this call returns false.
		String url = getSipCredentialUrl();
		if (url != null) {
			Log.v("OperatorCodeActivationHandler Make activation on url: " + url);
			activationProcess = activationProcess(url, isSyncMode);
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_ALERT, 10 * 1000);
			activationProcess = false;
		}

		return activationProcess;
	}

	/**
	 * @return null if no more prefix urls are available.
	 */
	private String getSipCredentialUrl() {

		String url = getPrefixUrl();
		// Empty prefixes are skipped. Example: primary set, backup empty, first attempt fails; the
		// index goes from 0 to 1, the empty backup moves it to 2 and the built-in address is used;
		// if that fails too, index 3 is empty and 4 yields null.
		while ("".equals(url)) {
			mUrlPrefixNr++;
			url = getPrefixUrl();
		}

		if (url == null) {
			return null;
		} else {
			return String.format(url + SIP_CREDENTIAL_URL, mImei, mOperatorCode,
					calculateSerialNumber(mOperatorCode));
		}
	}

	/**
	 * Uses the prefix at the current index, which parseCustomData may just have replaced when the
	 * index is 0 or 1.
	 */
	protected String getSipProvisioningUrl() {
		return String.format(getPrefixUrl() + SIP_PROVISIONING_URL, mImei, mProviderName,
				calculateSerialNumber(mProviderName));
	}

	protected String getProblemsReportUrl(String problemType, String ip) {
		return String.format(getPrefixUrl() + PROBLEMS_REPORT_URL, mImei, mProviderName, problemType, ip,
				calculateSerialNumber(mProviderName));
	}

	/**
	 * An OK status with an empty or -1 result rejects the operator code. For a provider_data URL
	 * the JSON is stored and the license request is made, and its outcome becomes this result. Any
	 * non-OK status reports the failure and restarts from the provider_data request on the next
	 * prefix in synchronous mode, so a failed license step also repeats the first step.
	 */
	@Override
	protected boolean parseResult(String url, HttpActionResponse response) {
		boolean activated = true;

		String prefixUrl = getPrefixUrl();
		// The same report records success or failure for the prefix that served this response.
		Report connectionReport = new Report("vsl", prefixUrl, System.currentTimeMillis());

		if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
			String result = response.getResults()[0];
			mReportManager.reportSuccesConnection(connectionReport);

			if ("".equals(result) || "-1".equals(result)) {
				// operator code is invalid
				Log.d("OperatorCodeActivationHandler Invalid operator code");
				activated = false;
			} else {
				// A license URL whose result does not match falls through to the final else and
				// fails.
				if (url.contains("?f=license&")
						&& (result.equals(calculateSerialNumber("")))) {
					setActivationTime();
					saveCodesToCache();
					Log.d("OperatorCodeActivationHandler Activation passed");
				} else if (url.contains("?f=provider_data&")) {
					try {
						parseJSONbody(result);
						Log.d("OperatorCodeActivationHandler Sip credential correctly parsed from serwer");
						// The second request is built from the same prefix index that answered
						// this one.
						activated = activationProcess(getSipProvisioningUrl());
					} catch (JSONException e) {
						Log.e("OperatorCodeActivationHandler Problem with parsing JSON response", e);
						activated = false;
					}
				} else {
					activated = false;
				}
			}
		} else {
			// error doing http request.
			Log.w(String.format("OperatorCodeActivationHandler Problem with connection to server [%s]",
					prefixUrl));
			mReportManager.reportFailedConnection(connectionReport);
			Log.d("OperatorCodeActivationHandler try to connect to next possible address");
			// Recursion ends once getSipCredentialUrl returns null, which makeActivation turns
			// into false.
			mUrlPrefixNr++;
			activated = makeActivation(true);
		}

		return activated;
	}

	/**
	 * ServerAddress, SipServerPort and Name are required and throw JSONException when missing,
	 * before any setting is changed; every other field defaults to an empty string.
	 */
	protected void parseJSONbody(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		SettingsEditor settings = VippieApplication.getSettings().getEditor();

		String sip_server = json.getString("ServerAddress");
		int sip_port = json.getInt("SipServerPort");
		mProviderName = json.getString("Name");
		String advertisementName = json.optString("LongName");
		String customData = json.optString("CustomData");
		parseCustomData(customData, settings);

		String tunnelA = json.optString("Tunnel");
		String tunnelA_port = json.optString("TunnelPort");
		String tunnelA_ip = json.optString("TunnelSipListener");
		String tunnelA_port_ip = json.optString("TunnelSipListenerPort");

		String tunnelB = json.optString("BackupTunnel");
		String tunnelB_port = json.optString("BackupTunnelPort");
		String tunnelB_ip = json.optString("BackupTunnelSipListener");
		String tunnelB_port_ip = json.optString("BackupTunnelSipListenerPort");

		settings.get("settings_key_sip_server").setValue(sip_server);
		settings.get("settings_key_sip_port").setValue(sip_port);
		settings.get("settings_key_status_bar_custom_text").setValue(advertisementName);

		// Each tunnel setting holds the primary value followed by the backup value, passed to
		// StringUtils.join with a ';' separator.
		settings.get("settings_key_sip_tunnel_local_id").setValue(StringUtils.join(";", tunnelA, tunnelB));
		settings.get("settings_key_sip_tunnel_port").setValue(
				StringUtils.join(";", tunnelA_port, tunnelB_port));
		settings.get("settings_key_sip_tunnel_remote_ip").setValue(
				StringUtils.join(";", tunnelA_ip, tunnelB_ip));
		settings.get("settings_key_sip_tunnel_remote_port").setValue(
				StringUtils.join(";", tunnelA_port_ip, tunnelB_port_ip));
		// The backup tunnel is listed only when all four of its fields are non-empty; otherwise
		// only tunnelA is used, even though the backup values were still joined above.
		if (!"".equals(tunnelB) && !"".equals(tunnelB_port) && !"".equals(tunnelB_ip) && !"".equals(tunnelB_port_ip)) {
			settings.get("settings_key_tunnel_ids").setValue(
					StringUtils.join(";", "tunnelA", "tunnelB"));
		} else {
			settings.get("settings_key_tunnel_ids").setValue(
					"tunnelA");
		}
		settings.commit();
	}

	/**
	 * Overwrites both in-memory codes with the saved values.
	 */
	protected void loadCodesFromCache() {

		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		mActivationCode = settings.get("settings_key_activation_code").getValue();
		mOperatorCode = settings.get("settings_key_operator_code").getValue();
	}

	/**
	 * Called only after a successful final step, so isActivated turns true only then.
	 */
	protected void saveCodesToCache() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.get("settings_key_activation_code").setValue(mActivationCode);
		settings.get("settings_key_operator_code").setValue(mOperatorCode);
		settings.commit();
	}

	/**
	 * Parse custom data and sets in settings proper values.
	 * 
	 * @param customData
	 *            custom data to parse
	 */
	private void parseCustomData(String customData, SettingsEditor settings) {
		try {
			JSONObject data = new JSONObject(customData);
			String adUrl = data.optString("android_logo");
			if (!"".equals(adUrl)) {
				settings.get("settings_key_advertisement_url").setValue(adUrl);
			}
			String info = data.optString("balance_url");
			if (!"".equals(info)) {
				settings.get("settings_key_balance_url").setValue(info);
			}

			String primaryServiceUrl = data.optString("primary_service_url");
			settings.get("settings_key_activation_prefix_url").setValue(primaryServiceUrl);

			String backupServiceUrl = data.optString("backup_service_url");
			settings.get("settings_key_activation_prefix_url_backup").setValue(backupServiceUrl);
		} catch (JSONException e) {
			Log.w("Could not parse JSON from CustomData:" + e.getMessage());
		}
	}

	protected void setActivationTime() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		// Stored as a decimal millisecond string and read back by getActivationTime.
		settings.get("settings_key_activation_timestamp").setValue(Long.toString(System.currentTimeMillis()));
		settings.commit();
	}

	private long getActivationTime() {
		String stamp = VippieApplication.getSettings().getEditor().get("settings_key_activation_timestamp").getValue();
		return Long.parseLong(stamp);
	}

	private boolean isValidActivationTime() {
		long lastActivationTime = getActivationTime();
		long currentTime = System.currentTimeMillis();
		// Integer division truncates: 5 days 23 hours gives 5 and passes, while 6 days gives 6 and
		// fails.
		int activatedDaysAgo = (int) ((currentTime - lastActivationTime) / DAY);
		Log.d("OperatorCodeActivationHandler last activation time (in days ago):" + activatedDaysAgo);
		return MAX_ACTIVATION_DELAY_IN_DAYS >= activatedDaysAgo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalromex.easicall.features.reporting.IReportSenderProvider#sendReport
	 * (com.dalromex.easicall.features.reporting.Report)
	 */
	@Override
	public boolean sendReport(Report report) {
		// Builds the report URL from the current prefix and waits for the request; only an OK
		// status counts as sent.
		Log.d("IReportSenderProvider sending report type:");
		String url = getProblemsReportUrl(report.getType(), report.getIp());
		ReportProblemsHttpTask task = new ReportProblemsHttpTask(url);
		HttpActionResponse runInSyncMode = task.runInSyncMode();
		return HttpActionResponse.Status.OK.equals(runInSyncMode.getStatus());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalromex.easicall.activation.CodeBaseActivationHandler#getPrefixUrl()
	 */
	@Override
	protected String getPrefixUrl() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		// Indexes 0 and 1 are the primary and backup addresses from settings, 2 is a built-in
		// address, 3 is empty and gets skipped, and any higher index returns null to end the
		// search.
		switch (mUrlPrefixNr) {
		case 0:
			return settings.get("settings_key_activation_prefix_url").getValue();
		case 1:
			return settings.get("settings_key_activation_prefix_url_backup").getValue();
		case 2:
			return "https://www.voip-provider.example/VSL/export.ashx";
		case 3:
			return "";
		default:
			return null;
		}
	}

	/**
	 * As the receiver named in the PendingIntent, it is also instantiated by the system when the
	 * alarm fires, which runs this constructor each time.
	 */
	public static class RefreshActivationAlarm extends BroadcastReceiver {

		private AlarmManager alarmMgr;

		public RefreshActivationAlarm() {
			alarmMgr = (AlarmManager) VippieApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		}

		public void scheduleActivation() {

			PendingIntent pendingIntent = getPendingIntent();
			// First fires at once, then every eight hours, waking the device; the same Intent and
			// request code 0 give the same PendingIntent, so each new schedule replaces the
			// previous alarm.
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), ACTIVATION_REFRESH_IN_HOURS
					* HOUR, pendingIntent);
		}

		private PendingIntent getPendingIntent() {
			Context context = VippieApplication.getContext();
			Intent intent = new Intent(context, RefreshActivationAlarm.class);
			return PendingIntent.getBroadcast(context, 0, intent, 0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("OperatorCodeActivationHandler RefreshActivation after " + ACTIVATION_REFRESH_IN_HOURS + " hours");
			// Runs the app-start refresh, with no parameters, through whichever activation handler
			// the features manager holds.
			VippieApplication.getFeaturesManager().getActivationHandler().activate(IActivationHandler.Action.ON_APP_START);
		}

	}

	private class ReportProblemsHttpTask extends HttpRequestAsyncTask {
		private final String mUrl;

		ReportProblemsHttpTask(String url) {
			mUrl = url;
		};

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dalromex.easicall.http.HttpRequestAsyncTask#getAction()
		 */
		@Override
		public IHttpAction getAction() {
			// Returns COMMON_GET carrying this task's URL; sendReport reads the outcome from
			// runInSyncMode rather than from onResponseResult.
			IHttpAction action = HttpAction.COMMON_GET;
			action.setUrl(mUrl);
			return action;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.dalromex.easicall.http.HttpRequestAsyncTask#onResponseResult(com.dalromex.easicall.http.HttpActionResponse
		 * )
		 */
		@Override
		public void onResponseResult(HttpActionResponse response) {

		}

	}

	/**
	 * Dialog to show when we want to make activation on user address
	 */
	private class InputAddressOfAcivationService implements GlobalDialog.IDialogCreator {
		/**
		 * Built once per instance in create and returned on later calls.
		 */
		private AlertDialog mMissingCountryCodeDialog;

		@Override
		public Dialog create(Context context) {
			if (mMissingCountryCodeDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);

				builder.setMessage(R.string.activation_ask_for_input_address);

				final EditText input = new EditText(context);
				input.setText("http://");
				builder.setView(input);

				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String address = input.getText().toString();
						if (!"".equals(address)) {
							SettingsEditor settings = VippieApplication.getSettings().getEditor();
							settings.get("settings_key_activation_prefix_url").setValue(address);
							settings.commit();
							// Restarts from the newly entered primary address in synchronous mode.
							mUrlPrefixNr = 0;
							makeActivation(true);
						}

					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mMissingCountryCodeDialog.dismiss();
					}
				});

				mMissingCountryCodeDialog = builder.create();
			}
			return mMissingCountryCodeDialog;
		}

		@Override
		public DialogInterface.OnDismissListener getUsedDismissListener() {
			return null;
		}

	}

}
