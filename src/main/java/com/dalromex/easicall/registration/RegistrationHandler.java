/*
 * Drives a two-step phone-number registration against a web service and reports each outcome
 * through an IRegistrationStateProvider. registerStepOne posts the number on a new thread, unless
 * a state saved in SharedPreferences for that number settles the case locally. A "sent" reply
 * starts delayed SMS delivery checks on mHandler, with growing delays, until a final delivery code
 * arrives or a 120000 ms budget runs out. registerStepTwo posts the activation code with a locally
 * generated password and, on success, saves the number as active. open must run before any method
 * that reads or writes saved states, and close commits the editor and cancels pending checks.
 */
package com.dalromex.easicall.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.http.FastPostHttpUserAuth;
import com.dalromex.easicall.http.HttpAction;
import com.dalromex.easicall.http.HttpActionResponse;
import com.dalromex.easicall.http.HttpRequestAsyncTask;
import com.dalromex.easicall.http.HttpRequestToWebApiAsyncTask;
import com.dalromex.easicall.http.IHttpAction;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationHandler {
	
	/**
	 * Name of the private preferences file that maps each full number (country code followed by
	 * raw number) to the last state string saved for it.
	 */
	private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";

	private static final String REGISTRATION_CURRENT_NUMBER = "registration_current_number";
	
	/**
	 * JSON key holding the login in a step-one reply that comes back as an object instead of a
	 * code.
	 */
	private static final String JSON_RESPONSE_LOGIN = "l";

	private static final String JSON_RESPONSE_PASSWORD = "p";
	
	/**
	 * New-account posts for both steps go here; WS_UPDATE_PHONE_LINK replaces it when
	 * isUpdatePhone is true, and WS_NEVER_GOT_LINK receives doNeverGot posts.
	 */
	private static final String WS_CREATE_LINK = "https://registration.example/register.ashx";
	private static final String WS_DELIVERY_STATUS = "https://registration.example/ds.ashx";
	private static final String WS_UPDATE_PHONE_LINK = "https://registration.example/spn.ashx";
	private static final String WS_NEVER_GOT_LINK = "https://registration.example/nc.ashx";
	
	// Saved number states:
	// -1 - no saved state for the number
	// 201 - sms was sent
	// 202 - callback started
	// 403 - too many sms requests
	// 414 - api error
	// 421 - wrong number
	// 422 - blocked number
	// 1100 - account active
	private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";
	
	private static final int REGISTRATION_NUMBER_STATE_SENT = 201;
	
	private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;
	
	private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;
	
	private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;
	
	private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;
	
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;
	
	private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;
	
	/**
	 * Budget in milliseconds for the summed delays of SMS checks since the last resetHandler; no
	 * new check is scheduled once mHandlerAliveTime exceeds it.
	 */
	private static final int SMS_STATE_CHECKER_ALIVE_TIME = 120000;

	/**
	 * Codes that either step's reply can carry; each maps to its own provider callback and is
	 * never saved as a number state.
	 */
	private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

	private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;
	

	private Context mContext;

	/**
	 * Receiver of every outcome; the one-argument constructor installs a no-op implementation so
	 * callers need not supply one.
	 */
	private IRegistrationStateProvider stateProvider;

	/**
	 * Both are null until open runs; getNumberState, saveSmsState, clearSavedStates and close
	 * depend on them.
	 */
	private SharedPreferences mPreferences;
	
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Message id for a delayed sms state check.
	 */
	private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;
	
	/**
	 * Device id sent as udid in both steps and passed to each SMS check; set in open.
	 */
	private String mDeviceId;
		
	/**
	 * Delay of the last scheduled SMS check in ms; getProperSmsDelay steps it from 1000 to 2000,
	 * 5000 and 10000, then keeps it at 10000.
	 */
	private int mHandlerLastDelay = 1000;


	/**
	 * Sum of the delays scheduled since the last reset, compared against
	 * SMS_STATE_CHECKER_ALIVE_TIME.
	 */
	private int mHandlerAliveTime = 0;

	/**
	 * Number inputs of the latest registerStepOne; handleCheckSmsState reads these fields when it
	 * schedules another check.
	 */
	private String mRawNumber;

	private String mCountryCode;

	private String mCode;
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * this object, and each delayed check runs on that thread. Each message carries the callback
	 * for that check's result, and a new checker is built per message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTRATION_HANDLER_MSG_CHECK_SMS:
				IRegistrationSmsStateChecker iChecker = (IRegistrationSmsStateChecker)msg.obj;
				RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(iChecker);
				checker.check(mDeviceId);
			default:
				break;
			}
		};
	};

	/**
	 * Uses the no-op provider from getEmptyStateProvider, so every outcome is dropped.
	 */
	public RegistrationHandler(final Context context) {
		mContext = context;
		stateProvider = getEmptyStateProvider();
	}

	public RegistrationHandler(final Context context, final IRegistrationStateProvider stateProvider) {
		mContext = context;
		this.stateProvider = stateProvider;
	}

	/**
	 * Checked before each new schedule, so the last check scheduled may push the sum past the
	 * limit.
	 */
	private boolean isSmsCheckHandlerStillAlive() {
		return mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME;
	}

	/**
	 * Cancels any pending SMS check and restarts both the delay sequence and the budget; called at
	 * the start of each registerStepOne and by close.
	 */
	private void resetHandler() {
		mHandler.removeMessages(REGISTRATION_HANDLER_MSG_CHECK_SMS);
		mHandlerAliveTime = 0;
		mHandlerLastDelay = 1000;
	}

	private void resetSmsDelay() {
		mHandlerLastDelay = 1000;
	}

	/**
	 * Advances mHandlerLastDelay one step and returns the new value; from 10000 or any unlisted
	 * value it returns 10000 unchanged. Traced from a reset: 2000, 5000, 10000, 10000 and so on.
	 * The sums before scheduling are 0, 2000, 7000, 17000, then steps of 10000 up to 117000,
	 * giving 14 checks over 127000 ms before isSmsCheckHandlerStillAlive turns false.
	 */
	private int getProperSmsDelay() {
		int i = 10000;
		switch (mHandlerLastDelay) {
		case 1000:
			i = mHandlerLastDelay = 2000;
			break;
		case 2000:
			i = mHandlerLastDelay = 5000;
			break;
		case 5000:
			i = mHandlerLastDelay = 10000;
			break;
		default:
			break;
		}
		return i;
	}

	/**
	 * Must be called before registerStepOne, close or clearSavedStates, since they use the
	 * preferences and the editor created here; that single editor serves every later write.
	 */
	public void open(final String deviceId) {
		mPreferences = mContext.getSharedPreferences(REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mDeviceId = deviceId;
	}

	/**
	 * Commits pending edits and cancels any scheduled SMS check.
	 */
	public void close() {
		mEditor.commit();
		resetHandler();
	}

	/**
	 * Removes every saved number state and returns whether the commit succeeded.
	 */
	public Boolean clearSavedStates() {
		mEditor.clear();
		return mEditor.commit();
	}

	/**
	 * Returns "-1" when the number has no saved state.
	 */
	private String getNumberState(final String number) {
		return mPreferences.getString(number, REGISTRATION_NUMBER_STATE_NONE);
	}

	/**
	 * Every value this class saves is a decimal code, so the parse succeeds for them; a number
	 * with no state parses to -1 and gives false.
	 */
	public boolean wasSmsSent(String number) {
		String state = getNumberState(number);
		int i = Integer.parseInt(state);
		return REGISTRATION_NUMBER_STATE_SENT == i;
	}

	/**
	 * Stores the inputs for later checks, cancels checks left from an earlier call, then decides
	 * from the saved state whether to post. Country code "48" and raw number "123" look up key
	 * "48123": with no state it posts, with "421" it only reports a wrong number, and with "201"
	 * it reports pending and schedules a check without posting.
	 */
	public void registerStepOne(final String rawNumber, final String countryCode, final String code, boolean isUpdatePhone) {
		mRawNumber = rawNumber;
		mCountryCode = countryCode;
		mCode = code;
		
		resetHandler();
		
		String number =  countryCode+rawNumber;
		String state = getNumberState(number);

		Boolean normalRegister  = false;	
		
		if (REGISTRATION_NUMBER_STATE_NONE.equals(state)) {
			normalRegister = true;
			resetSmsDelay();
		} else {
			// A code of "-2" routes the saved state through hadleCallbackRequest; any other code
			// goes through handleSavedNumberState.
			if (code.equals("-2")) {
				normalRegister = hadleCallbackRequest(state);
			} else {
				normalRegister = handleSavedNumberState(state);
			}
		} 
		
		if (normalRegister) {
			sendRegisterStepOneRequest(rawNumber, countryCode, code, isUpdatePhone);
		}
	}

	/**
	 * Handles a callback request for a number that already has a saved state.
	 * @param state - saved number state
	 * @return Boolean - true if the registration request should be sent
	 */
	private Boolean hadleCallbackRequest(final String state) {
		// A saved "202" reports that the callback was used and a saved "421" stops silently; any
		// other state, including one that fails to parse and so stays 0, lets the request go out.
		Boolean normalRegister = false;
		int stateCode = 0;
		try {
			stateCode = Integer.valueOf(state);
		} catch (Exception e) {
			Log.e("RegistrationHandler: error parsing saved state (int convertison error): " + state);
		}
		switch (stateCode) {
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackUsed();
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			break;
		default:
			Log.e("RegistrationHandler: starting callback, last state was: " + state);
			normalRegister = true;
		}
		return normalRegister;
	}

	/**
	 * Handles saved number state. 
	 * if return value is true you should procced with normal register on "No response"
	 * @param state - saved number state
	 * @return boolean
	 */
	private boolean handleSavedNumberState(final String state) {
		// Only 421, 422, 201 and 414 stop the post, each after its callback. States 403, 202 and
		// 1100, and an unparseable state (0), match no case and return true, so saved "1100" posts
		// a fresh step-one request.
		boolean normalRegister = true;
		int response_code = 0;
		try {
			response_code = Integer.parseInt(state);
			Log.d("RegistrationActivity: on saved state " + response_code);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (response_code) {
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			normalRegister = false;
			break;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog();
			normalRegister = false;
			break;
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending();
			normalRegister = handleCheckSmsState();
			break;
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			normalRegister = false;
			showTryAgainDialog();
		}
		return normalRegister;
	}

	/**
	 * Schedules the next delivery check while the budget lasts and always returns false, so
	 * callers never post from here; once the budget is spent, nothing is scheduled and no callback
	 * fires.
	 */
	private boolean handleCheckSmsState() {
		if (isSmsCheckHandlerStillAlive()) {
			String countryCode = mCountryCode;
			String rawNumber = mRawNumber;
			String code = mCode;
			IRegistrationSmsStateChecker checker = prepareSmsCheckerProvider(countryCode, rawNumber, code);
			int delay = getProperSmsDelay();
			checkSmsState(checker, delay);
		}
		return false;
	}

	/**
	 * The returned callback captures these values and hands each check result to doHandleSmsState.
	 */
	private IRegistrationSmsStateChecker prepareSmsCheckerProvider(final String countryCode, final String rawNumber, final String code) {
		IRegistrationSmsStateChecker provider = new IRegistrationSmsStateChecker() {
			@Override
			public void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state) {
				doHandleSmsState(udid, state, countryCode, rawNumber, code);
			}
		};
		return provider;
	}

	/**
	 * Code 0 reports delivered, 4 and 6 report not delivered, and 9, 11 and 15 report a wrong
	 * number. Any other code schedules another check with the next delay, taking the number from
	 * the fields set by the latest registerStepOne.
	 */
	private void doHandleSmsState(final String udid, final RegistrationSmsStateChecker.RegistrationSmsState state, final String countryCode, final String rawNumber,
			final String code) {
		Log.e("Registration test: " + udid + " " + state.toString());
		int smsCode = state.code;
		switch (smsCode) {
		case 0:
			stateProvider.onSmsState(true);
			break;
		case 4:
		case 6:
			stateProvider.onSmsState(false);
			break;
		case 9:
		case 11:
		case 15:
			showWrongNumberDialog();
			break;
		default:
			handleCheckSmsState();
			break;
		}
	}

	private void showTooManySmsDialog() {
		stateProvider.onTooManySmsRequests();
	}

	private void showCallbackLanguageDialog() {
		stateProvider.onBlacklistedNumberSmsSentError();
	}

	private void showCallbackStarted() {
		stateProvider.onCallbackStarted();
	}
	
	private void showTryAgainDialog() {
		stateProvider.onApiErrorSmsSentError();
	}

	private void showWrongNumberDialog() {
		stateProvider.onWrongNumberSmsSentError();
	}

	/**
	 * Adds the delay to the budget before posting, so the next isSmsCheckHandlerStillAlive sees a
	 * total that includes this check.
	 */
	private void checkSmsState(final IRegistrationSmsStateChecker checker, final int delay) {
		Message msg = mHandler.obtainMessage(REGISTRATION_HANDLER_MSG_CHECK_SMS, checker);
		mHandlerAliveTime = mHandlerAliveTime + delay;
		mHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Posts on a new thread, so each provider callback reached from here runs off the caller's
	 * thread; isUpdatePhone selects the authenticated poster and the update endpoint.
	 */
	private void sendRegisterStepOneRequest(final String rawNumber, final String countryCode, final String code, final boolean isUpdatePhone) {
		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = createRegistrationStepOneParameters(rawNumber, countryCode, mDeviceId, code);
				Log.d("RegistrationHandler: step 1" + nameValuePairs.toString());
				FastPostHttp httpPoster;
				String link;
				if (isUpdatePhone) {
					httpPoster = new FastPostHttpUserAuth();
					link = RegistrationHandler.WS_UPDATE_PHONE_LINK;
				} else {
					httpPoster = new FastPostHttp();
					link = RegistrationHandler.WS_CREATE_LINK;	
				}
				String response;
				try {															
					response = httpPoster.request(nameValuePairs, link);

					// An empty reply and a thrown request both become "001", which parses to 1 and
					// reaches onConnectionError.
					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e);
					response = handleResponseAsError();
				}	

				// sometimes server responds with json string instead of response code
				if (response.length() > 3) {
					// A four-digit code such as "1100" also goes this way, fails to parse as an
					// object and ends in onUnknownError.
					handleCreateResponseAsJson(response, countryCode, rawNumber);
				} else {
					handleCreateResponseAsCode(response, (countryCode+rawNumber));
				}
			};
		};
		t.start();
	}
	

	/**
	 * pn joins country code and raw number, so "48" and "123" give "48123", the same key under
	 * which states are saved.
	 */
	private List<NameValuePair> createRegistrationStepOneParameters(final String rawNumber,final  String countryCode, final String deviceId, final String code) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);        
		nameValuePairs.add(new BasicNameValuePair("os", "and"));        
		nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		nameValuePairs.add(new BasicNameValuePair("pn", (countryCode+rawNumber)));
		nameValuePairs.add(new BasicNameValuePair("code", code));

		return nameValuePairs;
	}

	private void setupDevelopersDeviceIds(final String number){
		if(number.equals("48600000000")){
			mDeviceId = "350000000000000";
		}
	}

	private String handleResponseAsError() {
		return "001";
	}

	/**
	 * Only 421, 422, 201, 403 and 202 are saved for the number, so a later registerStepOne can act
	 * on them. Other codes are reported without saving, leaving any earlier state in place, and an
	 * unparseable reply stays 0 and reaches onUnknownError. For 201 the first check is scheduled
	 * before the state is written.
	 */
	private void handleCreateResponseAsCode(final String response, final String preparedNumber) {
		int response_code = 0;
		try {
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivity: step 1 response code " +response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (response_code) {
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending();
			handleCheckSmsState();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
			showTooManySmsDialog();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackStarted();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			showTryAgainDialog();
			break;
		case RegistrationHandler.UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		case RegistrationHandler.UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		case 500:
			stateProvider.seServerInternalError();
			break;
		default:
			stateProvider.onUnknownError();
            break;
		}
	}

	/**
	 * commit writes synchronously before returning.
	 */
	private void saveSmsState(final String preparedNumber, final String response) {
		mEditor.putString(preparedNumber, response);
		mEditor.commit();
	}

	/**
	 * Keys "l" and "p" must both be present. A reply that is not such JSON reaches onUnknownError,
	 * as an unknown code does.
	 */
	private void handleCreateResponseAsJson(final String response, final String countryCode, final String rawNumber) {	
		try {
			JSONObject accountData = new JSONObject(response);
			String login = accountData.getString(JSON_RESPONSE_LOGIN);
			String password = accountData.getString(JSON_RESPONSE_PASSWORD);

			// getString throws JSONException when either key is missing, which the catch below
			// turns into onUnknownError.
			handleCreateResponseAsExisting(password, login, countryCode, rawNumber);
		} catch (JSONException e) {
			Log.d("Registration Activity: error or not a JsonObject " + response);
			e.printStackTrace();
			stateProvider.onUnknownError();
		}
	}

	/**
	 * When both values are non-empty it reports the existing account, then saves 1100 for the
	 * number; otherwise it reports onBadlyDeactivatedAccount and saves nothing.
	 */
	private void handleCreateResponseAsExisting(final String password, final String login, final String countryCode, final String rawNumber) {		
		if (!StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(login) ) { // everything seems to be cool
			stateProvider.onAccountAlreadyExists(login, password, countryCode, rawNumber);
			String state = String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE);
			saveSmsState(countryCode+rawNumber, state);
		} else {
			stateProvider.onBadlyDeactivatedAccount();
			Log.d("RegistrationHandler: login:" + login + " pass empty:" + StringUtils.isNullOrEmpty(password));
		}
	}

	/**
	 * Reads no saved state and does not touch the SMS checks; the result arrives through the
	 * provider on a background thread.
	 */
	public void registerStepTwo(final String rawNumber, final String countryCode, final String activationCode, boolean isUpdatePhone) {
		sendRegisterStepTwoRequest( rawNumber,  countryCode,  activationCode,  isUpdatePhone);
	}

	private void sendRegisterStepTwoRequest(final String rawNumber, final String countryCode, final String activationCode, final boolean isUpdatePhone) {
		Thread t = new Thread() {
			public void run() {
				// The password is created here and sent with the code; on success the same value
				// goes to onAccountActivated.
				String password = RegistrationUtils.generatePass();				
				List<NameValuePair> nameValuePairs = createRegistrationStepTwoParameters(password, mDeviceId, rawNumber, countryCode, activationCode);
				Log.d("RegistrationHandler step 2: " + countryCode + rawNumber);
				FastPostHttp httpPoster;
				String link;
				if (isUpdatePhone) {
					httpPoster = new FastPostHttpUserAuth();
					link = RegistrationHandler.WS_UPDATE_PHONE_LINK;
				} else {
					httpPoster = new FastPostHttp();
					link = RegistrationHandler.WS_CREATE_LINK;
				}
				String response;
				try {															
					response = httpPoster.request(nameValuePairs, link);
					Log.d("response: " + response);
					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e);
					response = handleResponseAsError();
				}

				// sometimes server response with login instead of response code
				if (response.length() >= 7) {
					// A reply of seven or more characters is taken as the login; shorter replies,
					// including "001", are parsed as codes.
					handleFinalizeResponseAsSucces(password, response, countryCode, rawNumber);	
				} else {
					handleFinalizeResponseAsCode(response);
				}
			};
		};
		t.start();
	}

	/**
	 * Adds the OS release, manufacturer with model, and the generated password to the step-one
	 * fields.
	 */
	private List<NameValuePair> createRegistrationStepTwoParameters(final String password,  final String deviceId, final String rawNumber, final String countryCode, final String activationCode) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);        
		nameValuePairs.add(new BasicNameValuePair("os", "and"));        
		nameValuePairs.add(new BasicNameValuePair("osvn", android.os.Build.VERSION.RELEASE));        
		nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
		nameValuePairs.add(new BasicNameValuePair("d", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL ));
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		nameValuePairs.add(new BasicNameValuePair("pn", (countryCode+rawNumber)));
		nameValuePairs.add(new BasicNameValuePair("p", password));
		nameValuePairs.add(new BasicNameValuePair("code", activationCode));


		return nameValuePairs;
	}

	/**
	 * onAccountActivationError fires first for every code, then one specific callback, so "405"
	 * gives onAccountActivationError followed by onWrongAuthorizationCode. A reply that does not
	 * parse stays 0 and also reaches onUnknownError.
	 */
	private void handleFinalizeResponseAsCode(final String response) {
		int response_code = 0;
		try {
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivity: step 2 response code " +response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		stateProvider.onAccountActivationError();

		switch (response_code) {
		case 405:
			stateProvider.onWrongAuthorizationCode();
			break;
		case 412:
			stateProvider.onTooManyAuthorizationAttempts();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		case 500:
			stateProvider.seServerInternalError();
			break;
		default:
			stateProvider.onUnknownError();
            break;
		}
	}

	/**
	 * Checks all the response from server to be sure that in Response is everything right
	 * @param password
	 * @param response
	 * @param countryCode 
	 * @param rawNumber 
	 */
	private void handleFinalizeResponseAsSucces(final String password, final String response, final String countryCode, final String rawNumber) {
		// From sendRegisterStepTwoRequest the response has at least seven characters, so on that
		// path the outcome hinges on the password being non-empty.
		if (!StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(response) ) { // everything seems to be cool
			stateProvider.onAccountActivated(response, password, countryCode, rawNumber);

			// A saved 1100 does not stop handleSavedNumberState, so a later registerStepOne for
			// this number posts again.
			String state = String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE);
			saveSmsState(countryCode+rawNumber, state);

		} else {
			stateProvider.onBadlyDeactivatedAccount();
		}
	}
	
	private void checkDeliveryStatus(final String deviceID) {
		Thread t = new Thread() {
			public void run() {
				doCheckDeliveryStatus(deviceID);
			};
		};
		t.start();		
	}
	
	private String doCheckDeliveryStatus(final String deviceID) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);        
		nameValuePairs.add(new BasicNameValuePair("udid", deviceID));		
		FastPostHttp http = new FastPostHttp();
		
		try {
			String response = http.request(nameValuePairs, WS_CREATE_LINK);
			Log.d("response: " + response);			
		} catch (Exception e) {
			Log.e("Error sending registration set one request ", e);
			handleResponseAsError();
		}
		
		return "";
	}

	/**
	 * Posts the number with OS release, device, app version and udid on a new thread. A reply of
	 * exactly "200" reports true and any other reply false; a thrown request is only logged, with
	 * no callback.
	 */
	public void doNeverGot(final String number, final String udid) {
		Thread t = new Thread() {
			public void run() {
				VippieApplication.getSettings();

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);      
				nameValuePairs.add(new BasicNameValuePair("pn", number));				

				nameValuePairs.add(new BasicNameValuePair("os", "and"));
				nameValuePairs.add(new BasicNameValuePair("osvn", android.os.Build.VERSION.RELEASE));
				nameValuePairs.add(new BasicNameValuePair("d", android.os.Build.DEVICE));
				nameValuePairs.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				nameValuePairs.add(new BasicNameValuePair("udid", udid));

				FastPostHttp http = new FastPostHttp();
				String result = "";
				try {
					result = http.request(nameValuePairs, WS_NEVER_GOT_LINK);
					Log.d("FeedbackActivity: feedback send response" + result);	
					if ("200".equals(result)) {
						stateProvider.onFeedbackSent(true);
					} else {
						stateProvider.onFeedbackSent(false);
					}
				} catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
				}
			};
		};
		t.start();
	}

	/**
	 * Every method is empty, so a handler built without a provider still runs its requests but
	 * drops all outcomes.
	 */
	private IRegistrationStateProvider getEmptyStateProvider() {
		return new IRegistrationStateProvider() {

			@Override
			public void seServerInternalError() {
			}

			@Override
			public void onWrongNumberSmsSentError() {
			}

			@Override
			public void onWrongAuthorizationCode() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onTooManySmsRequests() {
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
			}

			@Override
			public void onSmsState(Boolean sent) {
			}

			@Override
			public void onSmsPending() {
			}

			@Override
			public void onRegistrationStepOneResponse() {
			}

			@Override
			public void onRedistrationStepTwoResponse() {
			}

			@Override
			public void onFeedbackSent(boolean b) {
			}

			@Override
			public void onConnectionError() {
			}

			@Override
			public void onCallbackUsed() {
			}

			@Override
			public void onCallbackStarted() {
			}

			@Override
			public void onBlacklistedNumberSmsSentError() {
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onApiErrorSmsSentError() {
			}

			@Override
			public void onAccountAlreadyExists(String login, String password,
					String countryCode, String rawNumber) {
			}

			@Override
			public void onAccountActivated(String login, String password,
					String countryCode, String rawNumber) {
			}

			@Override
			public void onWrongUserPass() {
			}

			@Override
			public void onAccountActivationError() {
			}

			@Override
			public void onAlreadyExistNumberError() {
			}

			@Override
			public void onAlreadyAssignedNumberError() {
			}
		};
	}
	
	/**
	 * On OK the first two results are passed as login and password, with empty country code and
	 * number. A verification failure reports wrong credentials, and any other status is reported
	 * as a connection error; nothing is saved to the preferences.
	 */
	public void registerUserPass(final String user, final String pass) {
		HttpRequestAsyncTask task = new HttpRequestToWebApiAsyncTask() {
			
			@Override
			public IHttpAction getAction() {
				IHttpAction action = HttpAction.RegisterLoginPass;
				action.setRequestBody(new String[]{user, pass});
				return action;
			}

			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					String[] results = response.getResults();
					stateProvider.onAccountActivated(results[0], results[1], "", "");
				} else if (HttpActionResponse.Status.VERIFICATION_FAIL.equals(response.getStatus())) {
					stateProvider.onWrongUserPass();
				} else {
					stateProvider.onConnectionError();
				}
			}
		};
		
		task.execute();		
	}
}
