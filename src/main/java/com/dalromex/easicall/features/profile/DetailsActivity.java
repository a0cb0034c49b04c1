/*
 * Edits a user profile. The activity receives a UserProfile as the extraUserProfile extra, fills
 * the form from it and lets the user change fields through text boxes, a country spinner and two
 * popups, one for sex and one for birthday. In finish it writes the form back into the same
 * profile and returns that profile as the result. Empty fields are stored as the string "NULL",
 * sex as the codes "f", "m" or "", and a birthday of 1900-01-01 stands for no date. If the extra
 * is missing, the spinner is hidden, no listeners are set and the result is RESULT_CANCELED.
 */
package com.dalromex.easicall.features.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.util.DateAndTimeFormater;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.Date;

public class DetailsActivity extends VippieActivity{

	private EditText mFirstName;
	private EditText mLastName;
	private LinearLayout mSexSection;
	private TextView mSex;
	private TextView mBirthday;
	private EditText mCity;
	private Spinner mCountriesSpinner;
	private CountryAdapter mCountriesAdapter;
	/**
	 * Index of the selected country in mCountriesAdapter; getChosenCountryIso reads it when the
	 * profile is written back.
	 */
	private int mCurrentPosition = 0;
	UserProfile mUserProfile;
	private Context mContext;
	private PopupWindow mSexPopup;
	private PopupWindow mDatePopup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_activity);
		mContext = this;
		// Views are looked up before the profile is checked, so the branch for a missing profile
		// can still hide the spinner.
		initLayout();//init layout elements to be used later ...
		mUserProfile = getIntent().getParcelableExtra("extraUserProfile");
		if(null == mUserProfile){
			hideCountrySpiner();
			Toast toast = Toast.makeText(mContext, "Problem obtaining MyProfile details" , Toast.LENGTH_LONG);
			toast.show();
		}else{
			setupCountriesSpiner();
			setupLayoutData();
			setupLayoutListeners();			
		}
	}
	
	private void setupLayoutData(){
		// A field holding the "NULL" marker is left as the layout shows it, so a field that
		// handleFirstName and its siblings saved as empty comes back empty.
		if(!mUserProfile.getFirtsName().equals("NULL")){
			mFirstName.setText(mUserProfile.getFirtsName());
		}
		if(!mUserProfile.getLastname().equals("NULL")){
			mLastName.setText(mUserProfile.getLastname());
		}
		if(!mUserProfile.getCity().equals("NULL")){
			mCity.setText(mUserProfile.getCity());
		}
		if(!mUserProfile.getSex().equals("NULL")){
			setupSex();
		}
		setupBirthday();
	}
	
	private void setupLayoutListeners(){
		mSex.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showSexChoosePopup(v);
			}			
		});
	
		mBirthday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showDateChoosePopup(v);
			}			
		});
	}
	
	private void initLayout(){
		mFirstName = (EditText) findViewById(R.id.profile_first_name_val);
		mLastName = (EditText) findViewById(R.id.profile_last_name_val);
		mSexSection = (LinearLayout) findViewById(R.id.profile_sex_section);
		mSex = (TextView) findViewById(R.id.profile_sex_val);
		mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
		mCountriesSpinner = (Spinner) findViewById(R.id.details_country_spiner);
		mCity = (EditText) findViewById(R.id.profile_city_val);
	}

	
	private void setupSex(){
		if(mUserProfile != null){
			setupSex(mUserProfile.getSex());
		}
	}

	private void setupSex(String sex){
		// Any code other than "f" or "m", including the "" stored by the unknown picker, shows the
		// not-set label.
		if(sex.equals("f")){
			mSex.setText(getString(R.string.profile_sex_female));
		}else if(sex.equals("m")){
			mSex.setText(getString(R.string.profile_sex_male));
		}else{
			mSex.setText(getString(R.string.profile_sex_notset));
		}
	}

	// 1900-01-01 marks an unset birthday and is shown as empty
	private void setupBirthday(){
			// set stays false when there is no birthday, when it equals the marker, or when
			// parsing fails; in each of these cases the field is cleared.
			boolean set = false;
			if(mUserProfile != null){
				Date bDate = mUserProfile.getBirthday();
				if(bDate != null){
					try {
						Date emptyDate = UserProfile.parseBirthday("1900-01-01");
						if(!DateAndTimeFormater.compareDatesByDate(bDate, emptyDate)){
							String birthday = mUserProfile.getBirthdayString();
							mBirthday.setText(birthday);
							set = true; 
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(!set){
					mBirthday.setText("");
				}
			}
	}
	
	private String getSexCodeFromDescription(String sexDescription){
		// Reverses setupSex by comparing the label with the localized strings; the not-set label,
		// or any other text, gives "".
		return (sexDescription.equals(getString(R.string.profile_sex_female)))
		 ? "f" : ((sexDescription.equals(getString(R.string.profile_sex_male))) ? "m" : "");
	}

	private void setupCountriesSpiner(){
		mCountriesAdapter = new CountryAdapter(this);
    	mCountriesSpinner.setAdapter(mCountriesAdapter);
    	TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	String iso =  mUserProfile.getCountry();
    	Log.d("Recieved countryIso: " + iso);
    	// An empty country falls back to the SIM's country code, upper-cased before it is looked
    	// up.
    	if("".equals(iso)){
    		iso = telephony.getSimCountryIso().toUpperCase();
    		
    	}
    	mCurrentPosition = findCountryPosByIso(iso);
    	mCountriesSpinner.setSelection(mCurrentPosition);
    	setupCountryChooseListener();
	}

	private void setupCountryChooseListener(){
		mCountriesSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the index is tracked here; the profile's country is updated from it in
				// finish.
				mCurrentPosition = position;
				hideKeyboard();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCurrentPosition = 0;
			}
		});
	}
	
	
	private void hideCountrySpiner(){
		if(mCountriesSpinner != null){
			mCountriesSpinner.setVisibility(Spinner.INVISIBLE);
		}
	}
	
	private int findCountryPosByIso(String iso){
		if(!"".equals(iso)){
			for(int i = 0; i < mCountriesAdapter.getCount(); i++){
				// Matches by substring, so "PL" selects the first entry containing "[PL]"; no
				// match, or an empty code, selects index 0.
				if(mCountriesAdapter.getItem(i).toString().contains("[" + iso + "]")){
					return i;
				}
			}
		}
		return 0;
	}
	
	private String getChosenCountryIso(){
		String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
		// Takes the text between the first "[" and the first "]", so an entry ending in "[DE]"
		// yields "DE".
		temp = temp.substring(temp.indexOf("[") + 1, temp.indexOf("]"));
		return temp; 
	}
	
	@Override
	public void finish(){
		// The edits are copied into mUserProfile just before setResult, so the returned profile
		// carries the values the form holds at finish time.
		if( mUserProfile != null ){
			updateUserProfileData();
			Intent data = new Intent ();
			data.putExtra("extraUserProfile", mUserProfile);
			setResult(RESULT_OK, data);
		}else{
			Intent data = new Intent ();
			setResult(RESULT_CANCELED, null);
		}
		// Dismissing the sex popup before the activity goes away keeps its window from outliving
		// the activity.
		if(mSexPopup != null){
			mSexPopup.dismiss();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed(){
		// Back first closes an open sex popup; the activity handles back only when that popup is
		// closed or was never created.
		if(mSexPopup != null){
			if(mSexPopup.isShowing()){
				mSexPopup.dismiss();
			}else{
				super.onBackPressed();
			}
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Birthday is not set here; it is written into the profile as soon as a date is accepted or
	 * deleted in the popup.
	 */
	private void updateUserProfileData(){
		mUserProfile.setFirstName(handleFirstName());
		mUserProfile.setLastname(handleLastName());
		mUserProfile.setSex(handleSex());
		mUserProfile.setCountry(handleCountry());
		mUserProfile.setCity(handleCity());
	}
	
	
	private void showSexChoosePopup(View v){
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
	    
	    View layout = inflater.inflate(R.layout.sex_choose, null);
	    
	    mSexPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    mSexPopup.setTouchable(true);
	    mSexPopup.setOutsideTouchable(true);
	    mSexPopup.setFocusable(true);
	    mSexPopup.setBackgroundDrawable(new BitmapDrawable());
	    
	    setupSexChoosePopupListeners(layout);
	    mSexPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	private void setupSexChoosePopupListeners(View layout){
		ImageButton womanPicker = (ImageButton) layout.findViewById(R.id.profile_sex_w);
		ImageButton manPicker = (ImageButton) layout.findViewById(R.id.profile_sex_m);
		ImageButton unknownPicker = (ImageButton) layout.findViewById(R.id.profile_sex_u);
		
		womanPicker.setOnClickListener(new View.OnClickListener(){
			public void onClick( View v){
				// Each picker stores its code in the profile first, then setupSex redraws the
				// label from that code, and then the popup is closed.
				mUserProfile.setSex("f");
				setupSex();
				mSexPopup.dismiss();
			}
		});
		
		manPicker.setOnClickListener(new View.OnClickListener(){
			public void onClick( View v){
				mUserProfile.setSex("m");
				setupSex();
				mSexPopup.dismiss();
			}
		});	
		
		unknownPicker.setOnClickListener(new View.OnClickListener(){
			public void onClick( View v){
				mUserProfile.setSex("");
				setupSex();
				mSexPopup.dismiss();
			}
		});
		
	}
	
	private void showDateChoosePopup(View v){
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
	    
	    View layout = inflater.inflate(R.layout.details_date_picker, null);
	    
	    mDatePopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    mDatePopup.setTouchable(true);
	    mDatePopup.setOutsideTouchable(true);
	    mDatePopup.setFocusable(true);
	    mDatePopup.setBackgroundDrawable(new BitmapDrawable());
	    
	    setupDateChoosePopupListeners(layout);
	    mDatePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	private void setupDateChoosePopupListeners(View layout){
		ImageButton accept = (ImageButton) layout.findViewById(R.id.details_accept);
		ImageButton delete = (ImageButton) layout.findViewById(R.id.details_delete);
		final DatePicker date = (DatePicker) layout.findViewById(R.id.details_date);
		
		// The picker starts at the stored birthday. Date.getYear counts from 1900, so 1900 is
		// added back, and Date.getMonth is zero-based like the DatePicker month.
		Date bd = mUserProfile.getBirthday();
		
		if(bd != null){
			date.updateDate(bd.getYear()+1900, bd.getMonth(), bd.getDate());
		}
		
		accept.setOnClickListener(new View.OnClickListener(){
			public void onClick( View v){
				// Clearing focus makes the picker take in a value still being typed before its
				// fields are read.
				date.clearFocus();
				if( date != null ){
					int day = date.getDayOfMonth();
					int month = date.getMonth()+1;
					int year = date.getYear();
					// Builds year-month-day without zero padding: year 1985, month index 2 and day
					// 7 give "1985-3-7", which UserProfile.parseBirthday then parses.
					String dateString = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
					 saveBdToUserData(dateString);
					 setupBirthday();
				}					
				mDatePopup.dismiss();				
			}
		});

		delete.setOnClickListener(new View.OnClickListener(){
			public void onClick( View v){
					// Deleting stores the 1900-01-01 marker, which setupBirthday then shows as an
					// empty field.
					saveBdToUserData("1900-01-01");
					setupBirthday();
				mDatePopup.dismiss();				
			}
		});	
	}
	
	private void saveBdToUserData(String date){
		try {
			// If the string fails to parse, the stack trace is printed and the previous birthday
			// stays in place.
			Date birthday = UserProfile.parseBirthday( date );
			mUserProfile.setBirthday(birthday);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	private String handleFirstName(){
		String tempFirstName = mFirstName.getText().toString();
		if("".equals(tempFirstName)){
			tempFirstName = "NULL";
		}
		return tempFirstName;
	}
	
	private String handleLastName(){
		String tempLastName = mLastName.getText().toString();
		if("".equals(tempLastName)){
			tempLastName = "NULL";
		}
		return tempLastName;
	}
	
	private String handleSex(){
		String tempSex = mSex.getText().toString();
		// An empty label saves "NULL"; any other label is turned back into "f", "m" or "".
		return "".equals(tempSex) ? "NULL" : getSexCodeFromDescription(tempSex);
	}
	
	private String handleCountry(){
		return getChosenCountryIso();
	}
	
	private String handleCity(){
		String tempCity = mCity.getText().toString();
		if("".equals(tempCity)){
			tempCity = "NULL";
		}
		return tempCity;
	}
	private void hideKeyboard(){
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null){
	    	// getCurrentFocus can be null when no view has focus; the exception that follows is
	    	// caught and logged, and the keyboard is left as it is.
	    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
		}catch( Exception e){
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}
}
