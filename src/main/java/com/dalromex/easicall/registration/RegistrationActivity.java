/*
 * Runs phone-number registration: the user picks a country and enters a number, confirms an SMS or
 * callback request, then enters or receives the activation code and is signed in. onCreate finds
 * the views and fills the spinner and the number field, and RegistrationHandler carries the two
 * server steps. The handler reports results through the anonymous IRegistrationStateProvider,
 * whose callbacks post UI work to mHandler. RegistrationActivityStateHandler switches the view
 * layout for each registration state, but only between open() and close(), which follow the
 * resume/pause cycle. A CountDownTimer and a code broadcast receiver move the screen out of the
 * pending state.
 */
package com.dalromex.easicall.registration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.Main;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.activation.ActivationCodeFromSms;
import com.dalromex.easicall.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.dalromex.easicall.dialer.SimpleWebView;
import com.dalromex.easicall.settings.SettingsEditor;
import com.dalromex.easicall.widget.DefocusableEditText;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

public class RegistrationActivity extends VippieActivity {
	/**
	 * Country code that getRawNumberNormalized never strips from the start of a number.
	 */
	private static final String					KAZAKHSTAN_CC = "7";

	/**
	 * Callback countdown length in ms (2 minutes), ticking every REGISTRATION_TIMEOUT_TICK ms.
	 */
	private static final int					REGISTRATION_TIMEOUT = 120000;
	private static final int					REGISTRATION_TIMEOUT_TICK = 1000;
	/**
	 * Delay in ms before the logo reappears after the number field loses focus.
	 */
	public static final long					VIPPIE_LOGO_HIDE_DELAY = 500;
    public static final String  				ACTION_UPDATE_PHONE_NUMBER="action_update_phone_number";
    /**
     * Passed to registerStepOne by the SMS confirmation dialog; REGISTRATION_CREATE_CODE_CALLBACK
     * is passed by the callback dialog instead.
     */
    public static final String					REGISTRATION_CREATE_CODE_SMS = "-1";
	public static final String					REGISTRATION_CREATE_CODE_CALLBACK = "-2";

	/**
	 * Both bounds are exclusive in isNumberProperLength, so normalized numbers of 6 to 14 digits
	 * are accepted.
	 */
	public static final int						NUMBER_MIN_LENGTH = 5;
	public static final int						NUMBER_MAX_LENGTH = 15;

	private static final String 				dialogTextFormat = "%s +%s %s"; // "text +number text"
	private static final String					numberOnDialogFormat = "+%s";	
	private DefocusableEditText 				mNumber;
	private DefocusableEditText					mCode;
	private ImageButton 						mCreateSend;
	private ImageButton							mActivateSend;
	private ImageButton 						mEdit;
	private Button 								mTerms;
	private Button								mPrivacy;
	private Spinner 							mCountriesSpinner;
	private LinearLayout						mCodeSection;
	private LinearLayout						mTermsSection;
	
	private TextView							mCodeSent;
	private TextView							mNeverGet;
	private TextView							mCountdown;
	
	private RegistrationHandler					mRegistrationHandler;
	private RegistrationTimeoutCounter 			mCounter;
	private ActivationCodeReceiver				mActivationCodeReceiver;

	private CountryAdapter 						mCountriesAdapter;
	private ActivationCodeFromSms				mActivationCodeFromSms = new ActivationCodeFromSms(this);
	/**
	 * Spinner index read by getChosenCountryPrefix; it is reset to 0 when the spinner reports
	 * nothing selected.
	 */
	private int 								mCurrentPosition = 0;
	private LinearLayout						mErrorView;
	/**
	 * Identifier sent with registration and "never got" requests; onCreate falls back to build
	 * fields when the telephony ID is null.
	 */
	private String								mDeviceId;
	private RegistrationActivityStateHandler	mStatehandler = new RegistrationActivityStateHandler();
	/**
	 * Set by onCallbackUsed; after that, tapping "never get" offers feedback instead of another
	 * callback.
	 */
	private boolean 							isCallbackUsed=false;
	private ImageView 							mVippieLogo;
	private Context 							mContext;
	/**
	 * Runs provider callbacks and the delayed logo reveal on the thread that built the activity.
	 */
	private Handler								mHandler = new Handler();
	private ImageButton mLoginBtn;
	private LinearLayout mLoginSection;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.registration_activity_step1_new);
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	
		// Falls back to Build.SERIAL on Gingerbread and later, or Build.ID on older releases, when
		// the telephony device ID is null.
		mDeviceId = mTelephonyMgr.getDeviceId();
		if(mDeviceId == null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				mDeviceId = Build.SERIAL;
			}else{
				mDeviceId = Build.ID;
			}
		}
		Log.d("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: " + mDeviceId);
		setupRegistrationHandler();
		setupActivityLayout();
		setupLoginComponent();
		setupVippieLogoHandler();
		setupCountriesSpiner();
		setupSavedNumber();
		setupListeners();
		// The state handler must be open, or setRegistrationState does nothing; state 1 is
		// REGISTRATION_STATE_START.
		mStatehandler.open();
		mStatehandler.setRegistrationState(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mStatehandler.open();
		if(mRegistrationHandler.wasSmsSent(getNumberFromTextView())){
			readActivationCodeFromInbox();
		}
		registerActivationCodeReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unRegisterActivationCodeReceiver();
		mStatehandler.close();
		mRegistrationHandler.close();
	}
		
	private void setupListeners(){
		setupCountryChooseListener();
		setupTermsListener();
		setupPrivacyListener();
		setupCreateSendListener();
		setupActivateSendListener();
		setupNeverGetCodeListener();		
	}
	
	private void setupVippieLogoHandler(){
		mNumber.setOnFocusChangeListener(new HideLogoOnFocusListener());
		
		mCode.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setVippieLogoVisibility(!hasFocus);			
			}
		});
	}
	
	/**
	 * The number must normalize to an accepted length before the SMS confirmation dialog appears;
	 * otherwise only a toast is shown.
	 */
	private void setupCreateSendListener(){
		mCreateSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				mNumber.clearFocus();
				if(isNumberProperLength()){
					showSmsAskDialog();
				}else{
					showWrongLengthError();
				}
			}
		});	
	}
	
	protected void showWrongLengthError() {
		Toast tost = Toast.makeText(mContext, getString(R.string.registration_wrong_number_length), Toast.LENGTH_LONG);
		tost.show();		
	}

	/**
	 * Checks the digits left after country-code stripping. For example, "0 12 345" with prefix 48
	 * becomes "4812345", then "12345" (5 digits), which is rejected because 5 is not greater than
	 * NUMBER_MIN_LENGTH.
	 */
	private boolean isNumberProperLength() {
		String number=getRawNumberNormalized();
		if(number.length() > NUMBER_MIN_LENGTH && number.length() < NUMBER_MAX_LENGTH ){
			return true;
		}
		return false;
	}
		
	/**
	 * A code that passes RegistrationUtils.isCodeValid switches to CODE_BTN_PRESSED, which
	 * disables this button until a later state enables it. The request is flagged as a phone
	 * update when the launching intent's action is ACTION_UPDATE_PHONE_NUMBER.
	 */
	private void setupActivateSendListener(){
		mActivateSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String code = mCode.getText().toString();
				
				if(RegistrationUtils.isCodeValid(code)){
					mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
					boolean isUpdatePhone=ACTION_UPDATE_PHONE_NUMBER.equals(getIntent().getAction())?true:false;
					mRegistrationHandler.registerStepTwo(getRawNumberNormalized(), getChosenCountryPrefix(), code,isUpdatePhone);
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), getText(R.string.registration_invalid_verification_code), Toast.LENGTH_LONG); 
					toast.show();
				}
			}
		});	
	}
	
	private void setupTermsListener(){
		mTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLegalWebView();
			}
		});		
	}
	
	private void setupPrivacyListener(){
		mPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicyWebView();
			}
		});		
	}
	
	/**
	 * The first "never get" tap offers a callback; once onCallbackUsed has fired, it offers to
	 * send feedback instead.
	 */
	private void setupNeverGetCodeListener(){
		mNeverGet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isCallbackUsed){
					showCallbackAskDialog();
				}else{
					showFeedbackSendDialog();
				}
			}
		});	
		
	}

	/**
	 * Prefers the stored registration number; if it is empty, uses the SIM's line number without
	 * its country code.
	 */
	private void setupSavedNumber(){
		String number=getRegistrationNumber();
		
		if("".equals(number)){
			number=getPhoneNumberWithoutCc();
		}	
		
		mNumber.setText(number);
	}
	
	/**
	 * Returns "" when the line number is null or the SIM country ISO is empty. Otherwise it drops
	 * "+" and one leading country code, so "+48123456789" with code 48 gives "123456789". If the
	 * ISO matches no spinner row, cc is "" and the digits stay as they are.
	 */
	private String getPhoneNumberWithoutCc() {
		TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE );

	    String number = telephonyManager.getLine1Number();
	    String iso = telephonyManager.getSimCountryIso();    
	    
	    String cc=findCountryCcByIso(iso);
	    
	    Log.e("Obtained phone number is: " + number);
	    
	    if(number == null || "".equals(iso)){
	    	number = "";
	    }else{
	    	number = number.replace("+", "");
	    	if(number.startsWith(cc)){
	    		number = number.replaceFirst(cc, "");
	    	}
	    	Log.d("RegistrationActivity setting number as: " + number);
	    }	    
	    
		return number;
	}	
	
	/**
	 * Selects the stored registration country by its code if there is one, otherwise the network
	 * country by ISO; either lookup falls back to row 0.
	 */
	private void setupCountriesSpiner(){
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
		TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = getRegistrationCountry();
		
		Log.d("Recieved countryCode: " + countryCode);
		
		if("".equals(countryCode)){
			String countryIso = telephonyManager.getNetworkCountryIso();
			Log.d("Recieved countryIso: " + countryIso);
			mCurrentPosition = findCountryPosByIso(countryIso);
		}else{
			mCurrentPosition = findCountryPosByCc(countryCode);
		}
		
		mCountriesSpinner.setSelection(mCurrentPosition);
	}
	
	private void setupCountryChooseListener(){
		mCountriesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mCurrentPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCurrentPosition = 0;
			}		
		});		
	}
	
	/**
	 * Binds every view field used by the listeners and the state handler, so it must run before
	 * them.
	 */
	private void setupActivityLayout(){
		mVippieLogo = (ImageView)findViewById(R.id.registration_vippie_logo);
		mNumber = (DefocusableEditText)findViewById(R.id.registration_phone_number_value);
		mCode = (DefocusableEditText)findViewById(R.id.verification_code_value);
		mCreateSend = (ImageButton)findViewById(R.id.registration_register_button);
		mActivateSend = (ImageButton)findViewById(R.id.registration_send_code_button);
		mEdit = (ImageButton)findViewById(R.id.registration_edit_number);					
		mTerms = (Button)findViewById(R.id.registration_terms);
		mPrivacy = (Button)findViewById(R.id.registration_privacy);
		mCountriesSpinner = (Spinner)findViewById(R.id.registration_country_spiner);
		mCodeSection = (LinearLayout)findViewById(R.id.verification_code_section);
		mTermsSection = (LinearLayout)findViewById(R.id.registration_terms_section);
		mErrorView = (LinearLayout)findViewById(R.id.registration_error);
		
		mCodeSent = (TextView)findViewById(R.id.registration_code_sent);
		mNeverGet = (TextView)findViewById(R.id.registration_never_get);
		mCountdown = (TextView)findViewById(R.id.registration_countdown);
	}
	
	private void setupLoginComponent() {
		mLoginSection=(LinearLayout)findViewById(R.id.registration_via_login_section);
		mLoginSection.setVisibility(View.GONE);
	}
	
	private void setupRegistrationHandler(){
		IRegistrationStateProvider stateProvider = createStateProvider();		
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);
		mRegistrationHandler.open(mDeviceId);
	}

	/**
	 * Each callback that touches the UI posts a Runnable to mHandler, because the calls may come
	 * from off the UI thread. Empty callbacks leave the screen unchanged.
	 */
	private IRegistrationStateProvider createStateProvider() {
		return new IRegistrationStateProvider() {
            
        	@Override
        	public void onRegistrationStepOneResponse() {}
            
        	@Override
        	public void onRedistrationStepTwoResponse() {}
            
            @Override
            public void onAccountAlreadyExists(final String login,
                    final String password, final String countryCode,
                    final String rawNumber) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        showExistingAccountDialog(login, password, countryCode, rawNumber);
                    }
                });    
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast tost = Toast.makeText(mContext, "Badly deactivated account error", Toast.LENGTH_LONG);
                        tost.show();
                        
                    }
                });
            }

            @Override
        	public void onApiErrorSmsSentError() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast tost = Toast.makeText(mContext, R.string.registration_try_in_hour, Toast.LENGTH_LONG);
                        tost.show();
                        
                    }
                });
			}
			
            @Override
			public void onWrongNumberSmsSentError() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast tost = Toast.makeText(mContext, R.string.registration_wrong_number, Toast.LENGTH_LONG);
                        tost.show();
                    }
                });
			}
			
            @Override
			public void onBlacklistedNumberSmsSentError() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // A blacklisted number gets an offer of a callback instead of an SMS.
                        showCallbackAskDialog();                        
                    }
                });
			}
        	
			@Override
			public void onConnectionError() {
			    mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
                        toast.show();                        
                    }
                });
			}

			@Override
			public void seServerInternalError() {
			}

			@Override
			public void onUnknownError() {
			}
			
			@Override
			public void onTooManySmsRequests() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG);
                        toast.show();
                        showCallbackAskDialog();
                    }
                });
                
			}

			@Override
			public void onWrongAuthorizationCode() {
				
                mHandler.post(new Runnable() {
                    @Override
		            public void run() {
				
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });                                                                       
            }

            @Override
			public void onTooManyAuthorizationAttempts() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG);
                        toast.show();                        
                    }
                });
			}

			@Override
			public void onSmsState(final Boolean sent) {	
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
            
                        // A sent SMS moves to the code-entry layout; a failed one offers the
                        // callback route.
                        if(sent){
                            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                        }else{
                            showCallbackAskDialog();			
                        }
                    }
                });
			}

			@Override
			public void onSmsPending() {
			    mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                });
				
			}

			@Override
			public void onAccountActivated(final String login, final String password, final String countryCode, final String rawNumber) {
			    mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        showAccountActivated(login, password, countryCode, rawNumber);
                    }
                });                
			}

			@Override
			public void onCallbackUsed() {
				// Shows the feedback dialog directly, without posting to mHandler like the other
				// callbacks.
				isCallbackUsed=true;
				showFeedbackSendDialog();		
			}
			
			@Override
			public void onFeedbackSent(final boolean sent) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast;
                        if(sent){
                            toast = Toast.makeText(mContext, getText(R.string.registration_we_will_get), Toast.LENGTH_LONG);
                        }else{
                            toast = Toast.makeText(mContext, getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);                    
                        }
                        toast.show();
                    }
                });                
			}
        	
			@Override
			public void onCallbackStarted() {
			    mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_callback_started), Toast.LENGTH_LONG);
                        toast.show();
                        // PENDING starts the two-minute countdown through fireCountdown.
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);    
                    }
                });				
			}
        	
			@Override
			public void onWrongUserPass() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });                
			}
			@Override
			public void onAccountActivationError() {
			    mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Returns to the SENT layout, which enables the activate button again
                        // after CODE_BTN_PRESSED disabled it.
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);    
                    }
                });
			}

			@Override
			public void onAlreadyExistNumberError() {
			    
			    mHandler.post(new Runnable() {
			        
			        @Override
			        public void run() {
			            Toast toast = Toast.makeText(mContext, getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG);
			            toast.show(); 
			        }
			    });                
			}

			@Override
			public void onAlreadyAssignedNumberError() {                
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
		};
	}
	
	private void openLegalWebView(){
		String uri = getString(R.string.dialer_eula);		
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}
	
	private void openPrivacyPolicyWebView(){
		String uri = getString(R.string.dialer_privacy);	
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}
		
	private String getNumberFromTextView(){
		return mNumber.getText().toString();
	}
	
	/**
	 * Reads the digits between "(+" and the next ")" of the selected row's text, so a row
	 * containing "(+48)" gives "48". A row without "(+" makes substring throw.
	 */
	private String getChosenCountryPrefix(){
		String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
		int begin = temp.indexOf("(+") + 2;
		int end = temp.indexOf(")", begin);
		String prefix = temp.substring(begin, end);			
		return prefix;
	}
	
	/**
	 * Normalizes the typed number, then removes a leading selected country code unless the code is
	 * KAZAKHSTAN_CC. With prefix 48, "0048 123" gives "48123" and then "123".
	 */
	private String getRawNumberNormalized(){
		String cc = getChosenCountryPrefix();
		String rawNumber = getNumberFromTextView();
		String number = prepareNumberForRegistration(rawNumber);

		if(number.startsWith(cc) && !cc.equals(KAZAKHSTAN_CC)){
			number = number.replaceFirst(cc, "");			
		}
		return number;
	}
	
	/**
	 * 
	 * @param number: raw phone number string
	 * @return number: number in format ready for registration process
	 */
	public String prepareNumberForRegistration(String number){
		// Only digits are kept. A leading "00" or "011" is dropped as an international prefix, and
		// a single leading "0" is replaced by the selected country code, so "0123" with prefix 48
		// becomes "48123".
		number = number.replaceAll("\\D","");
		if(number.startsWith("+")){
			number = number.substring(1);
		}else if(number.startsWith("00")){
			number = number.substring(2);
		}else if(number.startsWith("011")){
			number = number.substring(3);
		}else if(number.startsWith("0")){
			number = getChosenCountryPrefix() + number.substring(1);
		}
		return number;		
	}

	
	public String getRegistrationNumber() {
		Settings mSettings = VippieApplication.getSettings();
		return mSettings.getRegistrationNumber();
	}
	
	public String getRegistrationCountry() {
		Settings mSettings = VippieApplication.getSettings();
		return mSettings.getRegistrationCountry();
	}
	
	/**
	 * Matches the first adapter row whose text contains "[ISO]" in upper case; an empty ISO or no
	 * match gives 0, the first row.
	 */
	private int findCountryPosByIso(String iso){
		int ret = 0;
		if(!iso.equals("")){
			for(int i = 0; i < mCountriesAdapter.getCount(); i++){
				if(mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")){
					return i;
				}	
			}
		}	
		return ret;
	}
	
	/**
	 * Matches the first row containing "(+cc)"; an empty code or no match gives 0.
	 */
	private int findCountryPosByCc(String cc){
		int ret = 0;
		if(!cc.equals("")){
			for(int i = 0; i < mCountriesAdapter.getCount(); i++){
				if(mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")")){
					return i;
				}	
			}	
		}
		return ret;
	}
	
    /**
     * Returns the country code of the first row tagged "[ISO]", or "" when the ISO is empty or no
     * row matches.
     */
    private String findCountryCcByIso(String iso){
    	String ret = "";
    	if(!iso.equals("")){
    		for(int i = 0; i < mCountriesAdapter.getCount(); i++){
    			if(mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")){
    				return extractCountryCode(mCountriesAdapter.getItem(i).toString());
    			}	
    		}	
    	}
    	return ret;
    }	
    
    /**
     * Takes the text from after "(+" up to the first ")"; if that ")" does not come after the
     * start, it returns "" instead.
     */
    private String extractCountryCode(String countryRow){
    	String ret = "";
    	try{
    		int begin = countryRow.indexOf("(+") + "(+".length();
    		int end = countryRow.indexOf(")");
    		if(begin > -1 && end > begin){
    			ret = countryRow.substring(begin, end);
    		}
    	}
    	catch (Exception e) {
    		Log.e("Error getting country code from iso", e);
    	}
    	return ret;
    }	
	
	/**
	 * getCurrentFocus can be null when nothing has focus; the catch logs that case instead of
	 * crashing the click handler.
	 */
	private void hideKeyboard() {
		 try{
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        if(imm!=null){
		            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		        }
		    }catch (Exception e)
		    {
		        Log.e("Problem hiding keyboard, will not hide", e);
		    }
		 }
	
    private void setVippieLogoVisibility(boolean visible){
    	if(visible){
    		mVippieLogo.setVisibility(View.VISIBLE);
    	}else{
    		mVippieLogo.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Hides the logo as soon as the number field gains focus and shows it again after
     * VIPPIE_LOGO_HIDE_DELAY once focus is lost, whereas the code field toggles it immediately.
     */
    private class HideLogoOnFocusListener implements OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if(hasFocus){
				setVippieLogoVisibility(false);
			}else{
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setVippieLogoVisibility(true);
					}
				}, VIPPIE_LOGO_HIDE_DELAY);				
			}						
		}    	
    }
    
	/**
	 * The number and prefix are captured when the dialog opens, so changes to the spinner or field
	 * made while it is showing do not alter the request. The message reads like "<text> +48123456
	 * <text>".
	 */
	private void showSmsAskDialog(){
		
		if (!isFinishing()) {
			final String rawNumber = getRawNumberNormalized();
			final String cPrefix = getChosenCountryPrefix();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			String dialogText = String.format(dialogTextFormat, getText(R.string.registration_we_will_send_you_an_sms),cPrefix + rawNumber, getText(R.string.registration_is_this_number_correct));
			
			builder.setTitle(R.string.app_name)
			.setMessage(dialogText)
			
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
	            	boolean isUpdatePhone=ACTION_UPDATE_PHONE_NUMBER.equals(getIntent().getAction())?true:false;
	            	mRegistrationHandler.registerStepOne(rawNumber, cPrefix, REGISTRATION_CREATE_CODE_SMS, isUpdatePhone);
	            		               
	            }}
			)		
			
			.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();	                 
	            }}
			) 			
			;
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Unlike the SMS dialog, this one reads the number and prefix when OK is pressed and asks for
	 * a callback code instead.
	 */
	protected void showCallbackAskDialog(){
	
		if (!isFinishing()) {		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
			
			builder.setTitle(R.string.app_name)
			.setMessage(getText(R.string.registration_we_will_call_you))
			
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    boolean isUpdatePhone=ACTION_UPDATE_PHONE_NUMBER.equals(getIntent().getAction())?true:false;
	                mRegistrationHandler.registerStepOne(getRawNumberNormalized(), getChosenCountryPrefix(), REGISTRATION_CREATE_CODE_CALLBACK, isUpdatePhone);	               
	            	dialog.dismiss();
	            }}
			)
			
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();	                 
	            }}
			) 			
			;	
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * OK sends the "never got" report with the full number and device ID through sendNeverGot.
	 */
	private void showFeedbackSendDialog(){
	
		if (!isFinishing()) {		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
			
			builder.setTitle(R.string.app_name)
			.setMessage(getText(R.string.registration_feedback_sending))
			
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	                sendNeverGot();
	            	dialog.dismiss();
	            }}
			)
			
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();	                 
	            }}
			) 			
			;
			AlertDialog alert = builder.create();
			alert.show();
		}		
	}
	
	/**
	 * The only button is OK, which stores the returned credentials and opens the main screen.
	 */
	private void showExistingAccountDialog(final String login, final String password, final String countryCode, final String rawNumber){
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			String dialogText = getText(R.string.registration_existing_account).toString();
			
			builder.setTitle(R.string.app_name)
			.setMessage(dialogText)
			
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	                onExistingAccount(login, password, countryCode, rawNumber);
	            }}
			)				
			;
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private void showAccountActivated(final String login, final String password, final String countryCode, final String rawNumber){
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            String dialogText = getText(R.string.registration_activated_account).toString();
            
            builder.setTitle(R.string.app_name)
            .setMessage(dialogText)
            
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onExistingAccount(login, password, countryCode, rawNumber);
                }}
            )               
            ;
            AlertDialog alert = builder.create();
            alert.show();
        }
	}	
	
	private void onExistingAccount(String login, String password, String countryCode, String rawNumber) {		
		setUserDataAndGo(login, password, countryCode, rawNumber);
	}
	
	/**
	 * Stores credentials and flags the app as registered and past first run. The display name is
	 * the country code followed by the raw number, e.g. "48" + "123456" gives "48123456". Commit
	 * happens before Main starts and this activity finishes.
	 */
	private void setUserDataAndGo(String login, String password, String countryCode, String rawNumber){
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_first_run").setValue(false);
        editor.get("settings_key_registered").setValue(true);
        editor.get("settings_key_country_code").setValue(countryCode);
        editor.get("settings_key_display_name").setValue(countryCode + rawNumber);
        editor.commit();
		
		startActivity(new Intent(this, Main.class));
		finish();
	}
		
	private void sendNeverGot(){
		String rawNumber = getRawNumberNormalized();
		String cPrefix = getChosenCountryPrefix();
		String udid = mDeviceId;
		mRegistrationHandler.doNeverGot(cPrefix + rawNumber, udid);
	}
	
	/**
	 * Fills the code field only when the inbox reader finds a code; null leaves the field
	 * unchanged.
	 */
	private void readActivationCodeFromInbox(){
		String code = mActivationCodeFromSms.readActivationCodeFromInbox();
		if(code != null){
			mCode.setText(code);
			
			Toast toast = Toast.makeText(this, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * From API 33 the receiver is registered as not exported, so only this app's own broadcasts
	 * reach it. Registration failures are only logged.
	 */
	private void registerActivationCodeReceiver(){
		try {
			IntentFilter intentFilter = new IntentFilter(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE_ACTION);
			mActivationCodeReceiver = new ActivationCodeReceiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mActivationCodeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mActivationCodeReceiver, intentFilter);
			}
		}
		catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}
	
	/**
	 * Any exception from unregistering is logged rather than thrown, and the field is cleared only
	 * when unregistering succeeds.
	 */
	private void unRegisterActivationCodeReceiver(){
		try {
			unregisterReceiver(mActivationCodeReceiver);
			mActivationCodeReceiver = null;
		}
		catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}
	
	class ActivationCodeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A non-empty code fills the field and stops the countdown, which also switches the
			// screen to the SENT_TIMEOUT layout.
			String activationCode = intent.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE);
			if(activationCode != null && !"".equals(activationCode)){
				mCode.setText(activationCode);
				finishCounter();
				Toast toast = Toast.makeText(RegistrationActivity.this, getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT);
				toast.show();
				
			}			
		}
	}
	
	/**
	 * Each call makes a new timer and overwrites mCounter; finishCounter only reaches the latest
	 * one.
	 */
	protected void fireCountdown()
    {
        mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
		mCounter.start();
    }
    
    /**
     * Does nothing when no countdown was ever started; exceptions from ending the timer are
     * logged.
     */
    protected void finishCounter()
    {
        if(mCounter != null)
		{
			try{
				mCounter.end();
			}
			catch (Exception e) {
				Log.w("RegistrationActivityStepTwo error finish counter: " + e);
			}			
		}
    }
    
    private class RegistrationTimeoutCounter extends CountDownTimer
    {
        public RegistrationTimeoutCounter(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);           
        }
        
    	/**
    	 * Cancels the timer and then applies SENT_TIMEOUT, the same layout onFinish uses.
    	 */
    	public void end(){
    		cancel();
    		mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
    	}

		@Override
		public void onFinish() {			
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Remaining ms are truncated to whole seconds, so a first tick near 119999 ms shows
			// "01:59".
			mCountdown.setText(convertToTime((int)(millisUntilFinished/1000)));			
		}
		
		/**
		 * Formats seconds as zero-padded mm:ss: 9 gives "00:09", 45 gives "00:45", and 125 gives 2
		 * minutes 5 seconds, "02:05".
		 */
		private String convertToTime(int time){
			String newTime;		
			if(time < 60){
				if(time < 10){
					newTime = "00:0" + time;
				}else{
					newTime = "00:" + time;
				}
			}else{
				Integer mins = time/60;
				if(mins < 10){
					newTime = "0" + mins + ":";
				}else{
					newTime = mins + ":";
				}
				
				Integer sec = time%60;
				if(sec < 10){
					newTime = newTime + "0" + sec;
				}else{
					newTime = newTime + sec;
				}
			}		
			return newTime;
		}
    }
	
    /**
     * Maps state numbers to view visibility and enabled flags; values with no matching case fall
     * to default and change nothing.
     */
    private class RegistrationActivityStateHandler
	{
    	private boolean mWorking = false;
    	
    	public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE=	6;
    	public static final int REGISTRATION_STATE_SENT_TIMEOUT = 		3;
    	public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 	5;
    	public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 	4;
    	public static final int REGISTRATION_STATE_CODE_BTN_PRESSED =   9;
    	public static final int REGISTRATION_STATE_PROBLEM	 = 			8;
    	public static final int REGISTRATION_STATE_PENDING	 = 			7;
    	
		public static final int REGISTRATION_STATE_SENT	= 				2;
		public static final int REGISTRATION_STATE_START = 				1;
		
		public void showErrorMessagePopup(String message){
		}
		
		public void open(){
			mWorking = true;
		}
		
		public void close(){
			mWorking = false;
		}
		
		/**
		 * SENT, PROBLEM and CODE_BTN_PRESSED call finishCounter first because ending a running
		 * timer applies the SENT_TIMEOUT layout; their own view settings then overwrite it.
		 */
		public void setRegistrationState(int state){
			if(mWorking){
				switch (state){
					case REGISTRATION_STATE_START:{
						mNumber.setEnabled(true);
						mCreateSend.setVisibility(View.VISIBLE);
						mEdit.setVisibility(View.GONE);
						mCodeSection.setVisibility(View.GONE);	
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.GONE);
						mErrorView.setVisibility(View.GONE);
						
						break;
					}
					case REGISTRATION_STATE_SENT:{	
						finishCounter();				
						mNumber.setEnabled(false);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(true);
						
						mCodeSent.setVisibility(View.VISIBLE);
						mCountdown.setVisibility(View.GONE);
						mCreateSend.setVisibility(View.GONE);
						mEdit.setVisibility(View.VISIBLE);
						mTermsSection.setVisibility(View.GONE);												
						mNeverGet.setVisibility(View.VISIBLE);
						mErrorView.setVisibility(View.GONE);
						
						break;
					}
					// Like SENT, but the number field is editable again and the "code sent" text
					// is hidden.
					case REGISTRATION_STATE_SENT_TIMEOUT:{
						mNumber.setEnabled(true);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(true);
						
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mCreateSend.setVisibility(View.GONE);
						mEdit.setVisibility(View.VISIBLE);
						mTermsSection.setVisibility(View.GONE);												
						mNeverGet.setVisibility(View.VISIBLE);
						mErrorView.setVisibility(View.GONE);
						
						break;
					}
					case REGISTRATION_STATE_PROBLEM:{
						finishCounter();
						mNumber.setEnabled(true);
						mCreateSend.setVisibility(View.VISIBLE);
						mEdit.setVisibility(View.GONE);
						mCodeSection.setVisibility(View.GONE);	
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.GONE);
						mErrorView.setVisibility(View.VISIBLE);
						
						break;
					}
					// Disables the activate button and shows the countdown while a callback is
					// expected, then starts a new timer.
					case REGISTRATION_STATE_PENDING:{
						mNumber.setEnabled(false);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(false);
						
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.VISIBLE);
						mCreateSend.setVisibility(View.GONE);
						mEdit.setVisibility(View.VISIBLE);
						mTermsSection.setVisibility(View.GONE);												
						mNeverGet.setVisibility(View.GONE);
						mErrorView.setVisibility(View.GONE);
						
						fireCountdown();
						
						break;
					}
					case REGISTRATION_STATE_CODE_BTN_PRESSED:{
						finishCounter();
						mNumber.setEnabled(false);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(false);
						
						mCodeSent.setVisibility(View.VISIBLE);
						mCountdown.setVisibility(View.GONE);
						mCreateSend.setVisibility(View.GONE);
						mEdit.setVisibility(View.VISIBLE);
						mTermsSection.setVisibility(View.GONE);												
						mNeverGet.setVisibility(View.VISIBLE);
						mErrorView.setVisibility(View.GONE);
						
						break;
					}
					default:{
						break;
					}
				}				
			}
		}		
	}


}
