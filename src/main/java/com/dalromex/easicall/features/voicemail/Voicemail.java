/*
 * Reads and writes a user's voicemail mode and notification e-mail through one HTTPS endpoint.
 * Each request carries the account name and password from the application settings as the "l" and
 * "p" form parameters. sendVoicemailSettings posts the mode and e-mail and reports success only
 * when the reply body is exactly "200". requestVoicemailSettings posts only the credentials and
 * returns the raw reply, which retrieveVoicemailSettings parses as JSON into a Settings object. On
 * both paths, the server's "NULL" marker for no e-mail is mapped to and from an empty string.
 */
package com.dalromex.easicall.features.voicemail;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.settings.AndroidSettings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Voicemail {	
	// Valid values for the Voicemail mode
	public static final String VOICEMAIL_AUDIO = "0";
	public static final String VOICEMAIL_VIDEO = "1";
	public static final String VOICEMAIL_DISABLED = "-1";
	
	/**
	 * Both the read and the write post to this address; the two requests differ only in whether
	 * the vm and em parameters are sent.
	 */
	public static final String VOICEMAIL_VS_METHOD = "https://sip.provider.example/vm.ashx";
	
	/**
	 * These names serve both as form parameter names in the outgoing request and as JSON keys in
	 * the parsed reply.
	 */
	public static final String VOICEMAIL_MODE_PART = "vm";
	public static final String VOICEMAIL_EMAIL_PART = "em";	
	public static final String GREETING_NUMBER = "750";
	/**
	 * A message id is appended when dialing, so id "12" dials "950msg12" (see
	 * VoicemailList.callToVoicemail).
	 */
	public static final String VOICEMAIL_NUMBER = "950msg";
	/**
	 * Sent in place of an empty e-mail, and turned back into "" when read.
	 */
	public static final String VOICEMAIL_EMAIL_NONE = "NULL";

	/**
	 * Holds the mode, expected to be one of the VOICEMAIL_ mode constants above, and the e-mail;
	 * both public fields start as null.
	 */
	public static class Settings {

		public String mode;
		public String email;

		@Override
		public boolean equals(Object object) {
			boolean sameSame = false;

			if (object instanceof Settings) {

				if (object != this) {
					Settings vm = (Settings) object;

					sameSame = vm.mode.equals(mode) && vm.email.equals(email);
				} else {
					sameSame = true;
				}
			}

			return sameSame;
		}
		
		@Override
		public String toString() {
			return String.format("mode(%s) email(%s)", mode, email);
		}
	}


	    /**
	     * Builds four form parameters: login, password, mode and e-mail. settings.email must be
	     * non-null, and an empty one is sent as "NULL". Any exception from the request is logged
	     * and turned into a false return instead of propagating.
	     */
	    public static boolean sendVoicemailSettings(final Settings settings) {

			Boolean success = false;

			final List<NameValuePair> parameters = new ArrayList<NameValuePair>(4);
			
			AndroidSettings st = VippieApplication.getSettings();	  
			parameters.add(new BasicNameValuePair("l", st.getUserName()));		        
			parameters.add(new BasicNameValuePair("p", st.getPassword()));
			parameters.add(new BasicNameValuePair(VOICEMAIL_MODE_PART, settings.mode));

			final String email = settings.email;
			if (email.equals("")) {
				parameters.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, VOICEMAIL_EMAIL_NONE));
			} else {
				parameters.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, email));
			}
			 FastPostHttp http = new FastPostHttp();
			 
			 try {
				 String respond = http.request( parameters , VOICEMAIL_VS_METHOD);
						
					 // Compares the whole reply literally, so a null reply or any other text, such
					 // as "200\n", counts as failure.
					 if ("200".equals(respond)) {
						 success = true;
					}
				} catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
				}
			 
			return success;
		}
	 
	    
	    /**
	     * Returns null when the request throws, so callers must handle a null reply.
	     */
	    public static String requestVoicemailSettings() {
			String wsGet = null;    
		    AndroidSettings st = VippieApplication.getSettings();	  
			List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
			parameters.add(new BasicNameValuePair("l", st.getUserName()));
			parameters.add(new BasicNameValuePair("p", st.getPassword()));
			
			FastPostHttp http = new FastPostHttp();
			 try {
				wsGet = http.request( parameters , VOICEMAIL_VS_METHOD);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return wsGet;
		}
	    
	    /**
	     * Maps a null or "NULL" e-mail to "", and gives "" for a null Settings as well.
	     */
	    protected String Email(Voicemail.Settings voicemail) {
			String email = "";

			if (voicemail != null) {
				email = voicemail.email;

				if ((email == null) || "NULL".equals(email)) {
					email = "";
				}
			}

			return email;
		}
	    
		 /**
		  * Returns null when no reply arrived, or when the reply is not JSON or lacks the "em" or
		  * "vm" key. Otherwise it returns a Settings with both fields filled.
		  */
		 public static Voicemail.Settings retrieveVoicemailSettings() {
			 Voicemail.Settings userData = null;
			 String response = null;
			 response = requestVoicemailSettings();
			 

				 Log.v("Voicemail response: " + response);
				 
				 if (response != null) {

					try {
						JSONObject json_response = new JSONObject(response);

						userData = new Voicemail.Settings();
						
						 String em = json_response.getString(VOICEMAIL_EMAIL_PART);
						 // the server sends "NULL" when no e-mail is set
						 if ( em.equals("NULL") ) 
							 em = "";
						 
						userData.email = em;
						userData.mode = json_response.getString(VOICEMAIL_MODE_PART);
						
					} catch ( Exception e) {
						Log.e("MainVoicemailActivity: problem parsing response", e);
						// Reset because the object may already exist when getString throws, and a
						// half-filled Settings must not be returned.
						userData = null;
					}
				}
				 
			return userData;	    	
	    }	
	}
