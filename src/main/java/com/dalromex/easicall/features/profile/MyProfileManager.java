/*
 * Sends the signed-in user's profile data to the provider's web service and fetches it back, using
 * FastPostHttp form posts whose first two fields are always the stored login and password as "l"
 * and "p". Reads go through requestProfile, whose raw reply getProfile URL-decodes and parses into
 * a JSONObject keyed by the same short names UserProfile uses. Writes go through the setProfile
 * overloads and setEmail, which post to the personal-data endpoint and return the reply as an int.
 * Credentials are read from VippieApplication settings on every call, so the only state kept is
 * the static birthday formatter. Small helpers also store the email locally, build a presence note
 * and load the user's avatar.
 */
package com.dalromex.easicall.features.profile;

import android.graphics.Bitmap;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.avatar.AvatarManager;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileManager {

	private static final int CODE_OK = 200;
	private static final int CODE_INVALID_PARAMETERS = 400;
	private static final int CODE_INVALID_HTTP_METHOD = 403;
	private static final int CODE_INVALID_HEADER = 407;
	private static final int CODE_SERVER_INTERNAL_ERROR = 500;

	private static final int CODE_SERVER_ERROR = 405;
	private static final int CODE_LOGIN_OR_PASSWORD_INCORECT = 406;
	private static final int CODE_USERNAME_USED = 408;
	private static final int CODE_EMAIL_USED = 409;
	private static final int CODE_INVALID_EMAIL_FORMAT = 410;
	private static final int CODE_INVALID_FILE_SIZE = 411;

	private static final String noteStringFormat = "<alc>%s</alc><text>%s</text>";

	/**
	 * Endpoint shared by both setProfile overloads and setEmail; they differ only in which fields
	 * follow the credentials.
	 */
	private static final String PersonalDataLink = "https://sip.provider.example/pd.ashx";

	private static final String ProfileRequestLink = "https://sip.provider.example/profile.ashx";

	private static final String UsernameSetLink = "https://sip.provider.example/un.ashx";

	/**
	 * Uses the same yyyy-MM-dd pattern as UserProfile.parseBirthday, so a date sent from here
	 * reads back the same way; being static, one instance serves every MyProfileManager.
	 */
	private static final DateFormat BIRTHDAY_DATE_FORMAT = new SimpleDateFormat(UserProfile.BIRTHDAY_FORMAT);

	// JSONObject containing result from webservice request
	public JSONObject getProfile(String login, String password) {
		// Stays null when requestProfile gives no reply or when decoding or JSON parsing throws,
		// so callers must handle a null result.
		JSONObject ret = null;
		try {
			String response = requestProfile();
			if (response != null) {
				// Decoding expects a URL-encoded reply; URLDecoder also turns any '+' into a space
				// before the text reaches the JSON parser.
				response = URLDecoder.decode(response, "UTF-8");
				ret = new JSONObject(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int setProfile(String firstname, String lastname, String email) {
		// Stays 0 when the post throws or the reply is not a whole number, since a failing
		// Integer.parseInt lands in the catch; otherwise it is the reply's numeric value.
		int result = 0;
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);

		Settings settings = VippieApplication.getSettings();

		params.add(new BasicNameValuePair("l", settings.getUserName())); // login
		params.add(new BasicNameValuePair("p", settings.getPassword())); // password
		params.add(new BasicNameValuePair("fn", firstname)); // Name
		params.add(new BasicNameValuePair("ln", lastname)); // Name
		params.add(new BasicNameValuePair("em", email));// set request parameters

		FastPostHttp request = new FastPostHttp();

		try {
			result = Integer.parseInt(request.request(params, PersonalDataLink));
			Log.d("response from setProfile: " + result);
		} catch (Exception e) {
			Log.e(e);
		}

		return result;
	}

	public int setProfile(UserProfile userProfile) {
		int result = 0;
		// Capacity 11 matches what is added below: two credentials, eight profile fields and the
		// share flag.
		List<NameValuePair> params = new ArrayList<NameValuePair>(11);

		Settings settings = VippieApplication.getSettings();

		params.add(new BasicNameValuePair("l", settings.getUserName())); // login
		params.add(new BasicNameValuePair("p", settings.getPassword())); // password

		params.add(new BasicNameValuePair(UserProfile.FIRST_NAME, userProfile.getFirtsName())); // Name
		params.add(new BasicNameValuePair(UserProfile.LAST_NAME, userProfile.getLastname())); // Name surname
		params.add(new BasicNameValuePair(UserProfile.EMAIL, userProfile.getEmail()));// set request parameters
		params.add(new BasicNameValuePair(UserProfile.COUNTRY, userProfile.getCountry()));
		params.add(new BasicNameValuePair(UserProfile.CITY, userProfile.getCity()));
		params.add(new BasicNameValuePair(UserProfile.SEX, userProfile.getSex()));
		// Timezone is sent as its decimal text, e.g. -5 becomes "-5".
		params.add(new BasicNameValuePair(UserProfile.TIMEZONE, String.valueOf(userProfile.getTimezone())));
		// Compares the display text from getBirthdayString with BIRTHDAY_NONE; when they differ
		// the Date goes out as yyyy-MM-dd, e.g. 1985-03-07, otherwise the literal text NULL is
		// sent for bd.
		if (!userProfile.getBirthdayString().equals(UserProfile.BIRTHDAY_NONE)) {
			String date = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
			params.add(new BasicNameValuePair(UserProfile.BIRTHDAY, date));
		} else
			params.add(new BasicNameValuePair(UserProfile.BIRTHDAY, "NULL"));
		params.add(new BasicNameValuePair(UserProfile.SHARE_PHONE, prepareSharePhoneState(userProfile)));

		// login and password are left out of the log
		Log.d("MyProfileManager setProfile: " + params.subList(2, params.size()).toString());
		FastPostHttp request = new FastPostHttp();

		try {
			result = Integer.parseInt(request.request(params, PersonalDataLink));
			Log.d("response from setProfile from userProfile: " + result);
		} catch (Exception e) {
			Log.e(e);
		}

		return result;
	}

	/**
	 * Maps the flag to the form value: the text of PHONE_SHARE, "1", when sharing, otherwise the
	 * text of PHONE_HIDE.
	 */
	private String prepareSharePhoneState(UserProfile userProfile) {
		String sharePhone;
		if (userProfile.getSharePhone())
			sharePhone = String.valueOf(UserProfile.PHONE_SHARE);
		else
			sharePhone = String.valueOf(UserProfile.PHONE_HIDE);

		return sharePhone;
	}

	public void saveEmailIntoSettings(String email) {
		// Writes only to local settings under the my_profile_email key; nothing is sent to the
		// server.
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.get("my_profile_email").setValue(email);
		settings.commit();
	}

	/**
	 * Posts only the credentials and em to the same endpoint as setProfile, so no other profile
	 * field is included; the result is 0 on failure just as in setProfile.
	 */
	public int setEmail(String email) {
		int result = 0;
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);

		Settings settings = VippieApplication.getSettings();

		params.add(new BasicNameValuePair("l", settings.getUserName())); // login
		params.add(new BasicNameValuePair("p", settings.getPassword())); // password
		params.add(new BasicNameValuePair("em", email));// set request parameters

		FastPostHttp request = new FastPostHttp();

		try {
			result = Integer.parseInt(request.request(params, PersonalDataLink));
			Log.d("response from setProfile: " + result);
		} catch (Exception e) {
			Log.e(e);
		}

		return result;
	}

	/**
	 * Static so it works without an instance; posts only the credentials and returns the raw
	 * reply, logged in full, or null when the request throws.
	 */
	public static String requestProfile() {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		Settings settings = VippieApplication.getSettings();

		params.add(new BasicNameValuePair("l", settings.getUserName())); // login
		params.add(new BasicNameValuePair("p", settings.getPassword())); // password

		String response = null;

		FastPostHttp request = new FastPostHttp();

		try {
			response = request.request(params, ProfileRequestLink);
			Log.d("response from Request profile: " + response);
		} catch (Exception e) {
			Log.e(e);
		}

		return response;
	}

	/**
	 * Returns the raw reply text; unlike the other requests nothing here catches exceptions, so
	 * anything the request throws reaches the caller.
	 */
	public String setUsername(String username) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);

		Settings settings = VippieApplication.getSettings();

		params.add(new BasicNameValuePair("l", settings.getUserName())); // login
		params.add(new BasicNameValuePair("p", settings.getPassword())); // password
		params.add(new BasicNameValuePair("un", username)); // set request parameters

		FastPostHttp request = new FastPostHttp();
		String response = request.request(params, UsernameSetLink);

		return response;
	}

	/**
	 * Fills the two placeholders in order, so alc "a" and text "hi" give
	 * <alc>a</alc><text>hi</text>.
	 */
	public static String prepareNoteMsg(String alc, String myProfilePresenceText) {
		return String.format(noteStringFormat, alc, myProfilePresenceText);
	}

	private void HandleError(String rettext) {
		int code = 0;
		try {
			code = Integer.parseInt(rettext);
		} catch (Exception e) {
		}

		switch (code) {
		default:
			break;
		}
	}

	/**
	 * Uses the stored login name as the avatar key, so it loads the signed-in user's own picture.
	 */
	public static Bitmap loadMyAvatarImageBitmap() {
		Settings settings = VippieApplication.getSettings();
		String user = settings.getUserName();
		return AvatarManager.loadAvatarImageBitmap(user);
	}
}
