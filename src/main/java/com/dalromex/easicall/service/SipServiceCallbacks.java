package com.dalromex.easicall.service;

/**
 * Intents and extras used by the SipService
 */
public class SipServiceCallbacks {

	/** (BroadcastIntent) the SIP endpoint has been started */
	public static final String INTENT_SERVICE_INITED = "com.dalromex.easicall.SERVICE_INITED";
	
	/** (BroadcastIntent) the SIP endpoint initialization was called when it was already initialized */
	public static final String INTENT_SERVICE_ALREADY_INITED = "com.dalromex.easicall.SERVICE_ALREADY_INITED";
	
	/** (BroadcastIntent) incoming call */
	public static final String INTENT_INCOMING_CALL = "com.dalromex.easicall.INCOMING_CALL";
	
	/** (BroadcastIntent) the call state changed */
	public static final String INTENT_CALLSTATE_CHANGED = "com.dalromex.easicall.CALLSTATE_CHANGED";

	/** (BroadcastIntent) the call video media state changed */
	public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "com.dalromex.easicall.VIDEOMODE_CHANGED";
	
	/** (BroadcastIntent) the call audio media state changed */
	public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "com.dalromex.easicall.MEDIASTATE_CHANGED";
	
	/** (BroadcastIntent) the registration state changed */
	public static final String INTENT_REGSTATE_CHANGED = "com.dalromex.easicall.REGSTATE_CHANGED";	
	
	/** (BroadcastIntent) the account has been deregistered */
	public static final String INTENT_DEREGISTERED = "com.dalromex.easicall.DEREGISTERED";
	
	/** (BroadcastIntent) SIP MESSAGE or SIP SIMPLE MESSAGE*/
	public static final String INTENT_MESSAGE_RECEIVED = "com.dalromex.easicall.MESSAGE_RECEIVED";
	
	/** (BroadcastIntent) Result from a message send operation */
	public static final String INTENT_MESSAGE_SEND_STATUS = "com.dalromex.easicall.MESSAGE_SEND_STATUS";
	
	/** (BroadcastIntent) Message waiting indication */
	public static final String INTENT_MWI = "com.dalromex.easicall.MWI";	
	
	/** (BroadcastIntent) SIP PRESENCE message */
	public static final String INTENT_SIP_PRESENCE = "com.dalromex.easicall.SIP_PRESENCE";
	
	/** (BroadcastIntent) SIP PRESENCE NOTIFY message */
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "com.dalromex.easicall.SIP_PRESENCE_NOTIFY";
	
	/** (BroadcastIntent) SIP PRESENCE subscription request message */
	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "com.dalromex.easicall.SIP_PRESENCE_SUBSCRIPTION_REQUEST";
	
	/** (BroadcastIntent) SIP INFO message */
	public static final String INTENT_SIP_INFO_MSG = "com.dalromex.easicall.SIP_INFO_MSG";
		
	/** (BroadcastIntent) deferred SMS over an MSRP session */
	public static final String INTENT_DEFFERED_SMS_MSRP_SESSION = "com.dalromex.easicall.DEFFERED_SMS_MSRP_SESSION";
	
	/** (BroadcastIntent) Remote video upgrade offer */
	public static final String INTENT_REMOTE_VIDEO_OFFER = "com.dalromex.easicall.INTENT_REMOTE_VIDEO_OFFER";
	
	/** Last error/operation status */
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	
	/** Fine-grained error description */
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
	
	/** Call state */
	public static final String EXTRA_CALL_STATE = "EXTRA_CALL_STATE";

	/** Call state */
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	
	/** The number which needs to be called */
	public static final String EXTRA_MSISDN = "EXTRA_MSISDN";
	
	/** Whether a video call is requested */
	public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";
	
	/**
	 * Receivers must read this extra with the same constant, because the key string is the
	 * constant's own name.
	 */
	public static final String EXTRA_FROM_PATH = "EXTRA_FROM_PATH";

	public static final String EXTRA_A_PATH = "EXTRA_A_PATH";
	
	/** URI associated with the call */
	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	
	/** Id associated with the call */
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	
	/** Current call type */
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	
	/** Whether the call has video */
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";

	/** The state of the audio media */
	public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
		
	/** The registration state */
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	
	/** Further information about the registration state */
	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";

	/** Instant message content */
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";
	
	/** Indicates the format of the message content */
	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";

	/** The body of the instant message */
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
	
	/** The from field of a SIP MESSAGE */
	public static final String EXTRA_MESSAGE_FROM = "EXTRA_MESSAGE_FROM";
	
	/** The to field of a SIP MESSAGE */
	public static final String EXTRA_MESSAGE_TO = "EXTRA_MESSAGE_TO";
	
	/** The id of the incoming SIP MESSAGE */
	public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";

	/** The confirmation id of the outgoing SIP MESSAGE */
	public static final String EXTRA_MESSAGE_CONFIRMATION_ID = "EXTRA_MESSAGE_CONFIRMATION_ID";
	
	/** The body of the SIP INFO message */
	public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";
	
}
