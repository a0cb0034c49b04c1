/*
 * Asks a web service for the delivery state of the registration SMS tied to a device id, and
 * reports the outcome to the IRegistrationSmsStateChecker given at construction. check posts the
 * id as a single form field and waits for the reply. It then either turns a JSON reply into a
 * RegistrationSmsState or reports an error state with code -1. The listener's onSmsState runs on
 * the thread that called check.
 */
package com.dalromex.easicall.registration;

import com.dalromex.easicall.http.FastPostHttp;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationSmsStateChecker {
    private static final String WS_DEVLIVERY_STATUS_LINK = "https://sip.voip-provider.example/ds.ashx";
    
    /**
     * Listener that receives every reported state; shared by all calls to check.
     */
    private IRegistrationSmsStateChecker mChecker;

    /**
     * Keys read from the JSON reply: the status text and the numeric code, which arrives as a
     * string and is parsed.
     */
    private static final String JSON_RESPONSE_STATUS = "s";
    private static final String JSON_RESPONSE_CODE = "c";
    
    public RegistrationSmsStateChecker(IRegistrationSmsStateChecker checker){
        mChecker = checker;
    }

    public void check(String udid) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
        // Stays empty when the request throws, so the length test below skips JSON handling and
        // the listener gets only the error state.
        String result = "";
        FastPostHttp fastPostHttp = new FastPostHttp();
        try {
            result = fastPostHttp.request(nameValuePairs, WS_DEVLIVERY_STATUS_LINK);
        } catch (Exception e) {
            Log.e("Error sending registration set one request ", e);
            
            handleResponseAsError(udid);
        }
        // Replies of three characters or fewer produce no callback at all.
        if (result.length()>3){
            handleDeliveryStatusResponseAsJson(result, udid);
        }
    }

    /**
     * Reports a fixed busy state for the id without contacting the server.
     */
    public void fakeCheck(String udid) {
        this.mChecker.onSmsState(udid, new RegistrationSmsState("dupa", RegistrationSmsState.SMS_STATUS_CODE_BUSY));
    }

    private void handleDeliveryStatusResponseAsJson(String jsonString, String udid){
        try {
            JSONObject smsDeliveryStatus = new JSONObject(jsonString);
            
            String status = smsDeliveryStatus.getString(JSON_RESPONSE_STATUS);
            String code = smsDeliveryStatus.getString(JSON_RESPONSE_CODE);
            // The code is read as a string and parsed, e.g. {"s":"ok","c":"7"} yields status ok
            // and code 7, the value of SMS_STATUS_CODE_BUSY.
            int codeNumber = Integer.parseInt(code);
            this.mChecker.onSmsState(udid, new RegistrationSmsState(status, codeNumber));
        } catch (JSONException e) {
            Log.d("RegistrationSmsStateCheck: error or not a JsonObject " + jsonString);
            e.printStackTrace();
            handleResponseAsError(udid);
        }        
    }
    
    /**
     * The error state uses status "error" and code -1, which is outside every SMS_STATUS_CODE_
     * value.
     */
    private void handleResponseAsError(String udid){
        this.mChecker.onSmsState(udid, new RegistrationSmsState(RegistrationSmsState.ERROR_STATUS, -1));
    }
    
    /**
     * Named values for the numeric code; 12 to 14 and 16 to 98 have no name. Being a non-static
     * inner class, each instance belongs to an enclosing checker.
     */
    public class RegistrationSmsState {
        public static final int SMS_STATUS_CODE_DELIVERED = 0;
        public static final int SMS_STATUS_CODE_UNKNOWN = 1;
        public static final int SMS_STATUS_CODE_ABSENT_TEMPORARY = 2;
        public static final int SMS_STATUS_CODE_ABSENT_PERMANENT = 3;
        public static final int SMS_STATUS_CODE_BARRED = 4;
        public static final int SMS_STATUS_CODE_PORTABILITY_ERROR = 5;
        public static final int SMS_STATUS_CODE_ANTI_SPAM_REJECT = 6;
        public static final int SMS_STATUS_CODE_BUSY = 7;
        public static final int SMS_STATUS_CODE_NETWORK_ERROR = 8;
        public static final int SMS_STATUS_CODE_ILLEGAL_NUMBER = 9;
        public static final int SMS_STATUS_CODE_INVALID_MESSAGE = 10;
        public static final int SMS_STATUS_CODE_UNROUTABLE = 11;
        public static final int SMS_STATUS_CODE_ILLEGAL_SENDER = 15;
        public static final int SMS_STATUS_CODE_GENERAL_ERROR = 99;

        private static final String ERROR_STATUS = "error";
        
        public int code;
        public String status;

        public RegistrationSmsState(String status, int code) {
            this.code = code;
            this.status = status;
        }
        
        @Override
        public String toString() {
            return "registration state: " + code + " " + status;
        }
    }
}
