/*
 * Holds one user's profile fields under the web service's short keys, filled either from a JSON
 * object using those keys or from a Parcel when passed between Android components. Setters route
 * through hasChanged, which sets mEdited the first time a non-null value differs from the current
 * one, and that flag is carried across parceling. writeToParcel and the Parcel constructor must
 * keep the same order: six strings, the timezone int, the birthday as epoch milliseconds, the
 * share byte, the username and the edited byte.
 */
package com.dalromex.easicall.features.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalromex.easicall.util.DateAndTimeFormater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {

	// all fields matches web service fields
	public static final String FIRST_NAME = "fn";
	public static final String LAST_NAME = "ln";
	public static final String EMAIL = "em";
	public static final String COUNTRY = "co";
	public static final String CITY = "ci";
	public static final String SEX = "sx";
	public static final String TIMEZONE = "tz";
	public static final String BIRTHDAY = "bd";
	public static final String SHARE_PHONE = "sp";
	public static final String USERNAME = "un";

	public static final String SEX_NONE = "";
	public static final String SEX_MALE = "m";
	public static final String SEX_FEMALE = "f";

	public static final int TIMEZONE_DEFAULT = 0;
	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
	/**
	 * Stands for no birthday: parseBirthday maps empty text to this date and resetUserProfile
	 * falls back to it.
	 */
	public static final String BIRTHDAY_NONE = "1900-01-01";
	/**
	 * PHONE_HIDE is a Boolean while PHONE_SHARE is an int: the JSON constructor compares the sp
	 * number with PHONE_SHARE, and MyProfileManager sends the text of whichever one applies.
	 */
	public static final Boolean PHONE_HIDE = false;
	public static final int PHONE_SHARE = 1;

	private String mFirstName = "";
	private String mLastname = "";
	private String mEmail = "";
	private String mCountry = "";
	private String mCity = "";
	private String mSex = "";
	private int mTimezone = TIMEZONE_DEFAULT;
	/**
	 * Null until set from JSON, a Parcel or setBirthday; writeToParcel calls getTime on it, so it
	 * must be set before parceling.
	 */
	private Date mBirthday = null;
	private Boolean mSharePhone = PHONE_HIDE;
	private String mUsername = "";

	/**
	 * Set by hasChanged and by unparceling, but never cleared by a setter or by resetUserProfile.
	 */
	private boolean mEdited = false;

	// needed for Parcelable interface
	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}

		@Override
		public UserProfile createFromParcel(Parcel source) {
			return new UserProfile(source);
		}
	};

	// constructor for creator
	public UserProfile(Parcel personalData) {
		// Reads in exactly the order writeToParcel writes; a change to one must be mirrored in the
		// other.
		mFirstName = personalData.readString();
		mLastname = personalData.readString();
		mEmail = personalData.readString();
		mCountry = personalData.readString();
		mCity = personalData.readString();
		mSex = personalData.readString();
		mTimezone = personalData.readInt();
		// The birthday comes back from epoch milliseconds, so mBirthday is never null after
		// unparceling.
		mBirthday = new Date(personalData.readLong());
		mSharePhone = (personalData.readByte() == 1) ? true : false;
		mUsername = personalData.readString();
		mEdited = (personalData.readByte() == 1) ? true : false;
	}

	/**
	 * Any missing or mistyped key resets every field to its default, including fields already
	 * read. A birthday that only fails to parse is logged and sets mBirthday to the none date,
	 * while the other fields are kept.
	 */
	public UserProfile(JSONObject personalData) {
		try {
			mFirstName = personalData.getString(FIRST_NAME);
			mLastname = personalData.getString(LAST_NAME);
			mEmail = personalData.getString(EMAIL);
			mCountry = personalData.getString(COUNTRY);
			mCity = personalData.getString(CITY);
			mSex = personalData.getString(SEX);
			mTimezone = personalData.getInt(TIMEZONE);
			try {
				mBirthday = parseBirthdayFromJson(personalData);
			} catch (ParseException e) {
				e.printStackTrace();
				try {
					mBirthday = parseBirthday(BIRTHDAY_NONE);
				} catch (ParseException e2) {
					e2.printStackTrace();
				}
			}
			// Sharing is on only when sp equals 1; any other number means hidden.
			mSharePhone = (PHONE_SHARE == personalData.getInt(SHARE_PHONE)) ? true : false;
			mUsername = personalData.getString(USERNAME);
		} catch (JSONException e) {
			e.printStackTrace();
			resetUserProfile();
		}
	}

	public boolean isEdited() {
		return mEdited;
	}

	/**
	 * A missing bd throws JSONException, which skips the constructor's inner ParseException
	 * handler and reaches the outer catch.
	 */
	private Date parseBirthdayFromJson(JSONObject profile) throws ParseException, JSONException {
		String birthdayJsonString = profile.getString(BIRTHDAY);
		return parseBirthday(birthdayJsonString);
	}

	/**
	 * Builds a new formatter on each call; "" gives 1900-01-01 through BIRTHDAY_NONE, "1985-03-07"
	 * gives that day, and text such as "abc" throws ParseException.
	 */
	public static Date parseBirthday(String birthdayString) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(BIRTHDAY_FORMAT);
		return "".equals(birthdayString) ? sdf.parse(BIRTHDAY_NONE) : sdf.parse(birthdayString);
	}

	private void resetUserProfile() {
		mFirstName = "";
		mLastname = "";
		mEmail = "";
		mCountry = "";
		mCity = "";
		mSex = "";
		// Zero equals TIMEZONE_DEFAULT.
		mTimezone = 0;
		try {
			mBirthday = parseBirthday(BIRTHDAY_NONE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mSharePhone = PHONE_HIDE;
		mUsername = "";
	}

	public String getFirtsName() {
		return mFirstName;
	}

	public String getLastname() {
		return mLastname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCity() {
		return mCity;
	}

	public String getSex() {
		return mSex;
	}

	public int getTimezone() {
		return mTimezone;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	/**
	 * Display text comes from DateAndTimeFormater; MyProfileManager.setProfile compares it with
	 * BIRTHDAY_NONE to decide whether to send a birthday.
	 */
	public String getBirthdayString() {
		return DateAndTimeFormater.formatDateDayMedium(mBirthday);
	}

	public Boolean getSharePhone() {
		return mSharePhone;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setFirstName(String firstName) {
		// Each setter calls hasChanged before assigning, so the old value is still in the field
		// when the two are compared.
		hasChanged(mFirstName, firstName);
		this.mFirstName = firstName;
	}

	public void setLastname(String lastname) {
		hasChanged(mLastname, lastname);
		this.mLastname = lastname;
	}

	public void setEmail(String email) {
		hasChanged(mEmail, email);
		this.mEmail = email;
	}

	public void setCountry(String country) {
		hasChanged(mCountry, country);
		this.mCountry = country;
	}

	public void setCity(String city) {
		hasChanged(mCity, city);
		this.mCity = city;
	}

	public void setSex(String sex) {
		hasChanged(mSex, sex);
		this.mSex = sex;
	}

	public void setTimezone(int timezone) {
		// The ints are boxed to Integer, so setTimezone(2) on a profile at 0 compares Integer 2
		// with Integer 0 and marks it edited.
		hasChanged(mTimezone, timezone);
		this.mTimezone = timezone;
	}

	public void setBirthday(Date birtday) {
		hasChanged(mBirthday, birtday);
		this.mBirthday = birtday;
	}

	public void setSharePhone(Boolean sharePhone) {
		hasChanged(mSharePhone, sharePhone);
		this.mSharePhone = sharePhone;
	}

	public void setUsername(String username) {
		hasChanged(mUsername, username);
		this.mUsername = username;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format the Parcel constructor reads back.
		dest.writeString(mFirstName);
		dest.writeString(mLastname);
		dest.writeString(mEmail);
		dest.writeString(mCountry);
		dest.writeString(mCity);
		dest.writeString(mSex);
		dest.writeInt(mTimezone);
		dest.writeLong(mBirthday.getTime());
		dest.writeByte((byte) (mSharePhone ? 1 : 0));
		dest.writeString(mUsername);
		dest.writeByte((byte) (mEdited ? 1 : 0));
	}

	// marks the profile as edited once a non-null value differs from the old one
	private void hasChanged(Object oldValue, Object newValue) {
		// Once mEdited is true the check is skipped, so setting a field back to its old value does
		// not clear it; a null new value never marks a change, e.g. setCity(null) leaves mEdited
		// as it was.
		if ((null != newValue) && (!mEdited))
			mEdited = !newValue.equals(oldValue);
	}
}
