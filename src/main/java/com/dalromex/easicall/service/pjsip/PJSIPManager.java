/*
 * Static facade over one JAIN-SIP stack whose state lives in static fields guarded by the class
 * lock. init() must come before register(), and register() must have set an account before calls,
 * messages or subscriptions; otherwise those calls throw or return -1. Outgoing requests come from
 * newRequest or from a dialog, and their client transaction is tagged with a Call, a Subscription
 * or a message confirmation pair. Responses come back through the Listener into onResponse and
 * onResult, which route them by that tag and the request method, while incoming requests are
 * matched to calls by Call-ID. Every outcome goes out through broadcast(), which runs on the same
 * single executor thread as the registration and subscription refresh timers.
 */
package com.dalromex.easicall.service.pjsip;

import android.content.Context;
import android.content.Intent;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.ServiceMediaState;
import com.dalromex.easicall.service.ServicePJSIPCallState;
import com.dalromex.easicall.service.SipServiceCallbacks;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderAddress;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP stack behind SipService. The native PJSIP library it was made for is not available, so
 * this keeps its static contract on the JAIN-SIP stack, and reports every result as the
 * SipServiceCallbacks broadcast that the app's receivers read.
 * <p>
 * What this build does not do: no media flows (the SDP is offered and answered, but no RTP is
 * sent, and conference is bookkeeping only); DTMF always goes as SIP INFO, whatever the mode; TLS
 * is carried over TCP; STUN, ICE, TURN, the tunnel, codec priorities and contact rewriting are
 * ignored; a received REFER is declined, since the app has no hook for a call the stack starts.
 * <p>
 * All requests outside a dialog go to the server given to register (a loose route), dialogs then
 * go straight to the peer. Events are queued on one thread and each one waits until the stack
 * call that raised it has returned, so a call id is known before its first state arrives.
 */
public class PJSIPManager {

	/**
	 * Seconds asked in each REGISTER; with nothing granted otherwise, the refresh fires at three
	 * quarters of this, after 225 s.
	 */
	private static final int REGISTER_EXPIRES = 300;
	/**
	 * Seconds asked in each SUBSCRIBE; a 2xx granting this schedules the refresh after 450 s.
	 */
	private static final int SUBSCRIBE_EXPIRES = 600;
	/**
	 * Seconds of validity asked for each presence PUBLISH.
	 */
	private static final int PUBLISH_EXPIRES = 3600;
	/**
	 * Binary name of the nested receiver class, with '$' before the inner name, used to address
	 * the incoming-call intent explicitly.
	 */
	private static final String INCOMING_CALL_RECEIVER =
			"com.dalromex.easicall.sip.SipCallsManager$IncommingCallReceiver";

	/**
	 * Used only to send broadcasts and read the package name; broadcast() drops intents while this
	 * is null, so setContext should come first.
	 */
	private static Context sContext;
	private static SipStack sStack;
	private static SipProvider sProvider;
	private static AddressFactory sAddressFactory;
	private static HeaderFactory sHeaderFactory;
	private static MessageFactory sMessageFactory;
	private static AuthenticationHelper sAuthHelper;
	/**
	 * One thread that runs every broadcast and refresh timer in submission order; release() shuts
	 * it down.
	 */
	private static ScheduledThreadPoolExecutor sExecutor;
	/**
	 * ListeningPoint.UDP or ListeningPoint.TCP, repeated in every Via, Contact and Route header.
	 */
	private static String sTransport;
	private static String sLocalIp;
	/**
	 * Chosen by probing a free TCP port in init(); the same number is bound for whichever
	 * transport is in use.
	 */
	private static int sLocalPort;
	private static final Random sRandom = new Random();

	private static String sUserName;
	private static String sPassword;
	private static String sAuthUserName;
	private static String sDisplayName;
	private static String sServer;
	private static int sServerPort;
	/**
	 * One Call-ID per register() call, reused by every refresh and by the Expires 0 REGISTER so
	 * they all update the same binding.
	 */
	private static String sRegCallId;
	/**
	 * Shared CSeq for requests outside a dialog; authenticate() keeps it above any retried
	 * request's number.
	 */
	private static long sCSeq = 1;
	/**
	 * Last status of a REGISTER: 2xx means registered, and 0 means none yet, unregistered or
	 * released.
	 */
	private static int sRegStatus;
	private static ScheduledFuture<?> sRegRefresh;

	/**
	 * Ids start at 0 and only grow. They are never reused in the process, and setSdp derives the
	 * media ports from them.
	 */
	private static int sNextCallId;
	/**
	 * Live calls by id; setState with DISCONNECTED is the only place a call leaves this map.
	 */
	private static final Map<Integer, Call> sCalls = new HashMap<Integer, Call>();
	private static final Map<String, Subscription> sSubscriptions = new HashMap<String, Subscription>();

	/** One INVITE session. */
	private static class Call {
		final int mId;
		final boolean mIncoming;
		final String mRemote;
		/**
		 * To tag put on every response this side sends for an incoming call, so the 180 and the
		 * 200 belong to the same dialog.
		 */
		final String mTag = Long.toHexString(sRandom.nextLong());
		/**
		 * Matched by findCall against the Call-ID of each incoming request, to find the call it
		 * belongs to.
		 */
		String mCallId;
		Dialog mDialog;
		/**
		 * The outgoing INVITE transaction that CANCEL is built from; authenticate() replaces it
		 * with the retried transaction.
		 */
		ClientTransaction mInvite;
		ServerTransaction mServerInvite;
		/**
		 * SDP of the initial incoming INVITE, or "" when it had no body; acceptCall reads the
		 * video choice from it.
		 */
		String mOffer = "";
		int mState;
		int mLastStatus;
		/**
		 * Bumped in each SDP's o= line, so every offer and answer from this side is a new version.
		 */
		int mSdpVersion;
		int mAudioState = ServiceMediaState.NONE;
		int mVideoState = ServiceMediaState.NONE;
		/**
		 * True once this side sent 200 to an incoming INVITE or received a 2xx to an outgoing one.
		 */
		boolean mAnswered;
		/**
		 * Set on DISCONNECTED; onInviteResult then acknowledges and ends a late 2xx instead of
		 * reporting it.
		 */
		boolean mEnded;
		boolean mHold;
		/**
		 * Taken from the peer's latest offer: a=sendonly or a=inactive means the peer holds the
		 * call.
		 */
		boolean mRemoteHold;
		/**
		 * Video is active now; its m=video line has a non-zero port.
		 */
		boolean mVideo;
		/**
		 * The session has had an m=video line. It stays true after video stops, so the line is
		 * kept with port 0.
		 */
		boolean mVideoOffered;
		/**
		 * Bookkeeping only; getCallInfo is the sole reader.
		 */
		boolean mInConference;

		Call(int id, boolean incoming, String remote) {
			mId = id;
			mIncoming = incoming;
			mRemote = remote;
		}
	}

	/** One SUBSCRIBE dialog, refreshed until it is ended. */
	private static class Subscription {
		final String mUri;
		final String mEvent;
		/**
		 * A resource-list subscription; it adds the eventlist and RLMI Accept headers again on
		 * every refresh.
		 */
		final boolean mList;
		/**
		 * Null until a 2xx arrives; before that a refresh sends a new out-of-dialog SUBSCRIBE.
		 */
		Dialog mDialog;
		ScheduledFuture<?> mRefresh;

		Subscription(String uri, String event, boolean list) {
			mUri = uri;
			mEvent = event;
			mList = list;
		}
	}

	public static synchronized void setContext(Context context) {
		sContext = context;
	}

	public static synchronized boolean isInited() {
		// Tracks sProvider, which init sets only after the stack is built and which release and a
		// failed init clear.
		return sProvider != null;
	}

	/**
	 * Creates the stack with one listening point on the local address that leads to the
	 * configured server, with the configured transport (TLS is carried over TCP in this build).
	 */
	public static synchronized void init() throws PJSIPException {
		// Calling init again after success changes nothing, even if settings changed; release()
		// first to apply new ones.
		if (sProvider != null) {
			return;
		}
		Settings settings = VippieApplication.getSettings();
		// Any transport other than UDP, TLS included, listens and sends on TCP.
		sTransport = settings.getTransport() == Settings.Transport.UDP ? ListeningPoint.UDP : ListeningPoint.TCP;
		try {
			sLocalIp = localAddressTowards(settings.getSipServer(), settings.getSipPort());
			// Binding port 0 lets the system pick a free port; the probe socket is closed before
			// the stack binds the same number.
			try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(sLocalIp))) {
				sLocalPort = probe.getLocalPort();
			}
			Properties properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME", "PJSIPManager");
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
			// MWI NOTIFYs may come without a SUBSCRIBE.
			properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
			sStack = new SipStackImpl(properties);
			sAddressFactory = new AddressFactoryImpl();
			sHeaderFactory = new HeaderFactoryImpl();
			sMessageFactory = new MessageFactoryImpl();
			sProvider = sStack.createSipProvider(sStack.createListeningPoint(sLocalIp, sLocalPort, sTransport));
			sProvider.addSipListener(new Listener());
			// The helper asks Credentials for the user and password on each challenge, so a later
			// register() with new values takes effect without rebuilding.
			sAuthHelper = ((SipStackExt) sStack).getAuthenticationHelper(new Credentials(), sHeaderFactory);
			sExecutor = new ScheduledThreadPoolExecutor(1);
			// With this policy, shutdown() discards timers still waiting, so no refresh fires
			// after release().
			sExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			sStack.start();
			Log.i("PJSIPManager started on " + sLocalIp + ":" + sLocalPort + "/" + sTransport);
		} catch (Exception e) {
			// Clearing sStack and sProvider keeps isInited() false, so a later init() tries again
			// from scratch.
			if (sStack != null) {
				sStack.stop();
			}
			sStack = null;
			sProvider = null;
			throw fail(e);
		}
	}

	/**
	 * Hangs up the calls, unregisters and stops the stack; isInited() is false afterwards.
	 */
	public static void release() throws PJSIPException {
		SipStack stack;
		synchronized (PJSIPManager.class) {
			if (sProvider == null) {
				return;
			}
			// Iterates over a copy because releaseCall ends in setState, which removes the call
			// from sCalls. An unanswered incoming call gets 486 through rejectCall.
			for (Call call : new ArrayList<Call>(sCalls.values())) {
				try {
					releaseCall(call.mId);
				} catch (PJSIPException e) {
					Log.w(e);
				}
			}
			cancel(sRegRefresh);
			// An unregister is sent only while registered. Its answer is never processed, because
			// sProvider is cleared below before the lock is released.
			if (sRegStatus / 100 == 2) {
				sendRegister(0);
			}
			for (Subscription s : sSubscriptions.values()) {
				cancel(s.mRefresh);
			}
			sSubscriptions.clear();
			// From here on broadcast() drops every new intent.
			sExecutor.shutdown();
			stack = sStack;
			sStack = null;
			sProvider = null;
			// Reset so getRegistrationStatus() does not report a stale registration after release.
			sRegStatus = 0;
		}
		// Stopped outside the lock: the stack's threads may be waiting for it.
		stack.stop();
		Log.i("PJSIPManager released");
	}

	/**
	 * Starts registering; the result comes back as REGSTATE_CHANGED, and the registration is
	 * refreshed until unregister() or release().
	 */
	public static synchronized void register(String userName, String password, String proxy, int port,
			String authUserName, String displayName, boolean allowContactRewrite,
			boolean isTriggeredFromPushNotification) throws PJSIPException {
		// Unlike unregister(), this throws before init(), so the caller gets no REGSTATE_CHANGED.
		if (sProvider == null) {
			throw new PJSIPException("Not inited");
		}
		// Stops the old account's refresh so only one timer runs.
		cancel(sRegRefresh);
		sUserName = userName;
		sPassword = password;
		sAuthUserName = authUserName;
		sDisplayName = displayName;
		sServer = proxy;
		// A port of 0 or less falls back to the default SIP port 5060.
		sServerPort = port > 0 ? port : 5060;
		// A fresh Call-ID for each register(), so a new account does not reuse the previous
		// binding's Call-ID.
		sRegCallId = sProvider.getNewCallId().getCallId();
		sendRegister(REGISTER_EXPIRES);
	}

	/** REGISTER with Expires 0, then DEREGISTERED. */
	public static synchronized void unregister() {
		cancel(sRegRefresh);
		// Still answers with DEREGISTERED when there is nothing to unregister, so the caller
		// always gets one.
		if (sProvider == null || sUserName == null) {
			broadcast(new Intent(SipServiceCallbacks.INTENT_DEREGISTERED));
			return;
		}
		// Ends the voicemail subscription first; if none is stored, subscribe returns 0 without
		// sending anything.
		subscribe(aor(), "message-summary", false, 0);
		sendRegister(0);
	}

	public static synchronized int getRegistrationStatus() {
		return sRegStatus;
	}

	public static synchronized int makeCall(String uri, boolean hasVideo) throws PJSIPException {
		return startCall(uri, hasVideo, null);
	}

	/** An INVITE that carries a Replaces header, to pick up a call that the server parked. */
	public static synchronized int makeCallToParking(String uri, boolean video, String replacesHeader) throws PJSIPException {
		// Strips a leading "Replaces:" header name in any case, so "Replaces:
		// abc;to-tag=1;from-tag=2" and the bare value both give "abc;to-tag=1;from-tag=2".
		return startCall(uri, video, replacesHeader != null ? replacesHeader.replaceFirst("^(?i)Replaces:\\s*", "") : null);
	}

	public static synchronized void acceptCall(int callId, boolean hasVideo) throws PJSIPException {
		Call call = call(callId);
		// Only an incoming call that is still unanswered can be accepted, and only once.
		if (!call.mIncoming || call.mAnswered) {
			throw new PJSIPException("Call " + callId + " cannot be accepted");
		}
		try {
			// Video is answered only if the caller asks for it and the offer has an active video
			// line.
			call.mVideo = hasVideo && hasVideo(call.mOffer);
			// Makes the answer carry a video line whenever the offer had an active one, with port
			// 0 when video was declined.
			call.mVideoOffered = hasVideo(call.mOffer);
			Response response = response(call.mServerInvite.getRequest(), Response.OK, call);
			setSdp(response, call);
			call.mServerInvite.sendResponse(response);
			call.mAnswered = true;
			// Stays CONNECTING until the caller's ACK arrives, which onRequest turns into
			// CONFIRMED.
			setState(call, ServicePJSIPCallState.CONNECTING, Response.OK, "OK");
		} catch (Exception e) {
			throw fail(e);
		}
	}

	/** Answers an incoming call that is not yet answered with 486 Busy Here. */
	public static synchronized void rejectCall(int callId) throws PJSIPException {
		Call call = call(callId);
		if (!call.mIncoming || call.mAnswered) {
			throw new PJSIPException("Call " + callId + " cannot be rejected");
		}
		try {
			// A failure to send the 486 is only logged; the call still ends below, so the app
			// never keeps a dead call.
			call.mServerInvite.sendResponse(response(call.mServerInvite.getRequest(), Response.BUSY_HERE, call));
		} catch (Exception e) {
			Log.w(e);
		}
		setState(call, ServicePJSIPCallState.DISCONNECTED, Response.BUSY_HERE, "Busy Here");
	}

	/** Hangs up: BYE once answered, CANCEL while an outgoing call is unanswered. */
	public static synchronized void releaseCall(int callId) throws PJSIPException {
		Call call = call(callId);
		// An incoming call that is not answered is refused with 486 instead of being hung up.
		if (call.mIncoming && !call.mAnswered) {
			rejectCall(callId);
			return;
		}
		int status = Response.OK;
		try {
			if (call.mAnswered) {
				sendInDialog(call.mDialog, call.mDialog.createRequest(Request.BYE), null);
			} else {
				// A 2xx that crosses the CANCEL is acknowledged and ended with BYE (see onInviteResult).
				status = Response.REQUEST_TERMINATED;
				// Built from the current INVITE transaction, which after an authentication retry
				// is the retried one.
				sProvider.getNewClientTransaction(call.mInvite.createCancel()).sendRequest();
			}
		} catch (Exception e) {
			Log.w(e);
		}
		// Reported as ended at once, without waiting for the answer to BYE or CANCEL. mEnded is
		// set here, which onInviteResult checks.
		setState(call, ServicePJSIPCallState.DISCONNECTED, status, status == Response.OK ? "OK" : "Request Terminated");
	}

	public static synchronized String getCallInfo(int callId) {
		Call call = sCalls.get(callId);
		if (call == null) {
			// An unknown or ended call id gives an empty string, not an error.
			return "";
		}
		return String.format("Call %d %s %s state %d status %d audio %d video %d%s", call.mId,
				call.mIncoming ? "from" : "to", call.mRemote, call.mState, call.mLastStatus,
				call.mAudioState, call.mVideoState, call.mInConference ? " in conference" : "");
	}

	/** Sends each digit as an INFO with application/dtmf-relay; there is no RTP to carry RFC 2833. */
	public static synchronized void dialDTMF(int callId, String digits, int mode) throws PJSIPException {
		// Needs an answered call with a dialog; the mode argument is not read.
		Call call = confirmed(callId);
		try {
			// One INFO per character, so "12#" sends three requests in a row and an empty string
			// sends none.
			for (char digit : digits.toCharArray()) {
				Request info = call.mDialog.createRequest(Request.INFO);
				info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
						sHeaderFactory.createContentTypeHeader("application", "dtmf-relay"));
				sendInDialog(call.mDialog, info, null);
			}
		} catch (Exception e) {
			throw fail(e);
		}
	}

	/** re-INVITE with a=sendonly to hold, a=sendrecv to resume. */
	public static synchronized void setCallHold(int callId, boolean hold) throws PJSIPException {
		Call call = confirmed(callId);
		// The direction change reaches the peer through setSdp; the media state broadcast follows
		// the 2xx, through onInviteResult and updateMedia.
		call.mHold = hold;
		reInvite(call);
	}

	/**
	 * SipCall passes the video state from before its toggle, so activate == true means that video
	 * is on now and is to be stopped; false starts it. The re-INVITE adds or zeroes the video line,
	 * which stays in the session once there.
	 */
	public static synchronized void setCallVideo(int callId, boolean activate) throws PJSIPException {
		Call call = confirmed(callId);
		// E.g. activate true: mVideo becomes false and mVideoOffered stays true, so the re-INVITE
		// keeps m=video with port 0.
		call.mVideo = !activate;
		call.mVideoOffered |= call.mVideo;
		reInvite(call);
	}

	public static synchronized void addToConference(int callId) {
		Call call = sCalls.get(callId);
		if (call != null) {
			call.mInConference = true;
		}
	}

	public static synchronized void removeFromConference(int callId) {
		Call call = sCalls.get(callId);
		if (call != null) {
			call.mInConference = false;
		}
	}

	/** Blind transfer: REFER to the URI; a 2xx in the peer's NOTIFY ends the call. */
	public static synchronized void transferCall(int callId, String uri) throws PJSIPException {
		refer(confirmed(callId), "<" + uri + ">");
	}

	/** Attended transfer: REFER to the other call's peer with a Replaces of that call's dialog. */
	public static synchronized void transferCalls(int callId, int destCallId) throws PJSIPException {
		Call call = confirmed(callId);
		// Both calls must be answered; the second one's dialog supplies the Replaces values.
		Dialog dest = confirmed(destCallId).mDialog;
		try {
			// E.g. "abc@host;to-tag=r1;from-tag=l1", URL-encoded because it becomes a header
			// parameter of the Refer-To URI.
			String replaces = dest.getCallId().getCallId() + ";to-tag=" + dest.getRemoteTag() + ";from-tag="
					+ dest.getLocalTag();
			refer(call, "<" + dest.getRemoteParty().getURI() + "?Replaces=" + URLEncoder.encode(replaces, "UTF-8") + ">");
		} catch (java.io.UnsupportedEncodingException e) {
			throw fail(e);
		}
	}

	/** INFO outside any dialog (callId is not used); the peer's answer is only logged. */
	public static synchronized void sendInfo(String message, String uri, String contentType, String callId) throws PJSIPException {
		sendOutOfDialog(Request.INFO, uri, message, contentType, null);
	}

	/** MESSAGE outside any dialog; its final answer or a timeout comes back as MESSAGE_SEND_STATUS. */
	public static synchronized void sendMessage(String message, String uri, String contentType, String callId,
			String confirmationId) throws PJSIPException {
		// The confirmation id and target travel as the transaction's data, and onResult reads them
		// back to fill MESSAGE_SEND_STATUS.
		sendOutOfDialog(Request.MESSAGE, uri, message, contentType, new String[] { confirmationId, uri });
	}

	public static void setTunnelPort(int port) {
		Log.d("PJSIPManager no tunnel in this build, port " + port + " ignored");
	}

	public static void setTunnelIP(String ip) {
		Log.d("PJSIPManager no tunnel in this build, address " + ip + " ignored");
	}

	public static void setCodecPriority(String codec, int priority, int type) {
		Log.d("PJSIPManager no media in this build, codec " + codec + " priority " + priority + " ignored");
	}

	/** PUBLISH of a PIDF document: status 2 is open, 6 push, anything else closed. */
	public static synchronized int publishMyPresence(int status, String note) {
		// Returns -1 without an account, since the From and the entity are built from aor().
		if (sProvider == null || sUserName == null) {
			return -1;
		}
		try {
			Request publish = newRequest(Request.PUBLISH, aor(), aor());
			publish.addHeader(sHeaderFactory.createEventHeader("presence"));
			publish.addHeader(sHeaderFactory.createExpiresHeader(PUBLISH_EXPIRES));
			// E.g. status 2 gives <basic>open</basic>, 6 gives push, and 0 or 3 give closed.
			String basic = status == 2 ? "open" : status == 6 ? "push" : "closed";
			publish.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
					+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + aor() + "\">"
					+ "<tuple id=\"t1\"><status><basic>" + basic + "</basic></status>"
					+ (note != null ? note : "") + "</tuple></presence>",
					sHeaderFactory.createContentTypeHeader("application", "pidf+xml"));
			// No transaction data, so onResult only logs a failing answer.
			send(publish, null);
			return 0;
		} catch (Exception e) {
			Log.e(e);
			return -1;
		}
	}

	public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
		return subscribe(uri, "presence", false, subscribe ? SUBSCRIBE_EXPIRES : 0);
	}

	/** Incoming presence subscriptions are answered 405 by this build, so there is nothing to answer. */
	public static int sendPresenceSubscribeRequestResponse(String uri, boolean accept) {
		return -1;
	}

	public static synchronized int rlmiSubscribeToList(String resourceListUri) {
		return subscribe(resourceListUri, "presence", true, SUBSCRIBE_EXPIRES);
	}

	public static synchronized int rlmiUnsubscribeFromList(String resourceListUri) {
		return subscribe(resourceListUri, "presence", true, 0);
	}

	// ---------------------------------------------------------------------------------------------

	private static int startCall(String uri, boolean video, String replaces) throws PJSIPException {
		// Needs both init() and a registered account name; otherwise it throws before any id is
		// taken.
		checkInited();
		try {
			// The id is taken before sending, so a failed attempt leaves a gap in the numbering.
			Call call = new Call(sNextCallId++, false, uri);
			call.mVideo = video;
			call.mVideoOffered = video;
			Request invite = newRequest(Request.INVITE, uri, uri);
			if (replaces != null) {
				invite.addHeader(sHeaderFactory.createHeader("Replaces", replaces));
			}
			setSdp(invite, call);
			// Set before sending so that requests from the peer about this call are found by
			// findCall.
			call.mCallId = callId(invite);
			call.mInvite = send(invite, call);
			// Stored only once the INVITE is out; if sending throws, the call never enters sCalls.
			sCalls.put(call.mId, call);
			// Status 0 with an empty reason, since no answer has arrived yet.
			setState(call, ServicePJSIPCallState.CALLING, 0, "");
			return call.mId;
		} catch (Exception e) {
			throw fail(e);
		}
	}

	private static void reInvite(Call call) throws PJSIPException {
		try {
			Request invite = call.mDialog.createRequest(Request.INVITE);
			// Sets the Contact explicitly so each re-INVITE carries this side's current address.
			invite.setHeader(contact());
			setSdp(invite, call);
			// The call travels as transaction data, so the answer reaches onInviteResult, which
			// refreshes the media state.
			sendInDialog(call.mDialog, invite, call);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	private static void refer(Call call, String target) throws PJSIPException {
		try {
			Request refer = call.mDialog.createRequest(Request.REFER);
			refer.addHeader(sHeaderFactory.createHeader("Refer-To", target));
			refer.addHeader(sHeaderFactory.createHeader("Referred-By", "<" + aor() + ">"));
			// No data, so a failing answer is only logged; the transfer's progress arrives as
			// refer NOTIFYs handled in onNotify.
			sendInDialog(call.mDialog, refer, null);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	private static void sendOutOfDialog(String method, String uri, String body, String contentType, Object data)
			throws PJSIPException {
		checkInited();
		try {
			Request request = newRequest(method, uri, uri);
			// The content type is the full "type/subtype" string, e.g. "text/plain", which the
			// factory parses into a header.
			request.setContent(body, (ContentTypeHeader) sHeaderFactory.createHeader(ContentTypeHeader.NAME, contentType));
			send(request, data);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	private static void sendRegister(int expires) {
		try {
			// The Request-URI is the server itself, while the From and To carry the account's AOR.
			Request register = newRequest(Request.REGISTER, "sip:" + sServer + ":" + sServerPort, aor());
			// Replaces the Call-ID from newRequest, so all REGISTERs of one account share
			// sRegCallId.
			register.setHeader(sHeaderFactory.createCallIdHeader(sRegCallId));
			register.addHeader(sHeaderFactory.createExpiresHeader(expires));
			send(register, null);
		} catch (Exception e) {
			Log.e(e);
			// A local send failure is reported as a 503 through the normal result path. The app
			// sees REGSTATE_CHANGED 503, or DEREGISTERED when expires is 0.
			onRegisterResult(expires, Response.SERVICE_UNAVAILABLE, "Service Unavailable", null);
		}
	}

	/** SUBSCRIBE, or its refresh or end (expires 0) in the existing dialog. Returns 0 or -1. */
	private static int subscribe(String uri, String event, boolean list, int expires) {
		if (sProvider == null || sUserName == null) {
			return -1;
		}
		String key = event + " " + uri;
		// Taken out of the map first; it is put back only if expires is positive and sending
		// works, so an end or an error leaves it out.
		Subscription subscription = sSubscriptions.remove(key);
		try {
			// A refresh goes inside the dialog only after a 2xx has set the dialog.
			boolean inDialog = subscription != null && subscription.mDialog != null;
			if (subscription != null) {
				cancel(subscription.mRefresh);
			} else if (expires == 0) {
				return 0;
			} else {
				subscription = new Subscription(uri, event, list);
			}
			Request request = inDialog ? subscription.mDialog.createRequest(Request.SUBSCRIBE)
					: newRequest(Request.SUBSCRIBE, uri, uri);
			request.addHeader(sHeaderFactory.createEventHeader(event));
			request.addHeader(sHeaderFactory.createExpiresHeader(expires));
			if (list) {
				request.addHeader(sHeaderFactory.createHeader("Supported", "eventlist"));
				request.addHeader(sHeaderFactory.createAcceptHeader("multipart", "related"));
				request.addHeader(sHeaderFactory.createAcceptHeader("application", "rlmi+xml"));
			}
			// Voicemail summaries expect the message-summary body type; every other event expects
			// PIDF.
			request.addHeader("message-summary".equals(event)
					? sHeaderFactory.createAcceptHeader("application", "simple-message-summary")
					: sHeaderFactory.createAcceptHeader("application", "pidf+xml"));
			if (inDialog) {
				sendInDialog(subscription.mDialog, request, subscription);
			} else {
				send(request, subscription);
			}
			if (expires > 0) {
				sSubscriptions.put(key, subscription);
			}
			return 0;
		} catch (Exception e) {
			Log.e(e);
			return -1;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Events from the stack

	private static synchronized void onRequest(RequestEvent event) {
		// Requests that arrive after release() are dropped unanswered.
		if (sProvider == null) {
			return;
		}
		Request request = event.getRequest();
		String method = request.getMethod();
		Call call = findCall(request);
		// ACK has no transaction to answer. For an accepted incoming call it moves CONNECTING to
		// CONFIRMED and sends the first media states.
		if (Request.ACK.equals(method)) {
			if (call != null && call.mState == ServicePJSIPCallState.CONNECTING) {
				setState(call, ServicePJSIPCallState.CONFIRMED, Response.OK, "OK");
				updateMedia(call);
			}
			return;
		}
		try {
			ServerTransaction st = event.getServerTransaction();
			if (st == null) {
				// The stack gives no server transaction for a request outside a dialog, so one is
				// created before answering.
				st = sProvider.getNewServerTransaction(request);
			}
			switch (method) {
			case Request.INVITE:
				// An INVITE whose Call-ID matches no call starts a new incoming call; a match is a
				// re-INVITE in that call.
				if (call == null) {
					onIncomingCall(st, request);
				} else {
					onReInvite(st, request, call);
				}
				break;
			case Request.CANCEL:
				st.sendResponse(response(request, Response.OK, null));
				// The CANCEL itself gets 200, then the pending INVITE gets 487, and only an
				// unanswered incoming call is ended.
				if (call != null && call.mIncoming && !call.mAnswered) {
					call.mServerInvite.sendResponse(response(call.mServerInvite.getRequest(), Response.REQUEST_TERMINATED, call));
					setState(call, ServicePJSIPCallState.DISCONNECTED, Response.REQUEST_TERMINATED, "Request Terminated");
				}
				break;
			case Request.BYE:
				// A BYE for an unknown Call-ID gets 481 and changes nothing.
				st.sendResponse(response(request, call != null ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null));
				if (call != null) {
					setState(call, ServicePJSIPCallState.DISCONNECTED, Response.OK, "Normal call clearing");
				}
				break;
			case Request.MESSAGE:
				st.sendResponse(response(request, Response.OK, null));
				Intent message = new Intent(SipServiceCallbacks.INTENT_MESSAGE_RECEIVED);
				message.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_FROM, uri(request.getHeader(FromHeader.NAME)));
				message.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_TO, uri(request.getHeader(ToHeader.NAME)));
				message.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY, body(request));
				message.putExtra(SipServiceCallbacks.EXTRA_CONTENT_TYPE, contentType(request));
				// The request's Call-ID serves as the message id.
				message.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_ID, callId(request));
				broadcast(message);
				break;
			case Request.INFO:
				st.sendResponse(response(request, Response.OK, null));
				// DTMF INFOs are answered but not passed on to the app.
				if (!"application/dtmf-relay".equals(contentType(request))) {
					Intent info = new Intent(SipServiceCallbacks.INTENT_SIP_INFO_MSG);
					info.putExtra(SipServiceCallbacks.EXTRA_SIP_INFO_BODY, body(request));
					info.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_FROM, uri(request.getHeader(FromHeader.NAME)));
					info.putExtra(SipServiceCallbacks.EXTRA_CONTENT_TYPE, contentType(request));
					broadcast(info);
				}
				break;
			case Request.NOTIFY:
				st.sendResponse(response(request, Response.OK, null));
				onNotify(request, call);
				break;
			case Request.REFER:
				// Within a call the transfer is declined with 603; outside any known call it gets
				// 481.
				st.sendResponse(response(request, call != null ? Response.DECLINE : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null));
				break;
			default:
				// OPTIONS gets 200. Anything else, such as an incoming SUBSCRIBE or PUBLISH, gets
				// 405.
				st.sendResponse(response(request, Request.OPTIONS.equals(method) ? Response.OK : Response.METHOD_NOT_ALLOWED, null));
				break;
			}
		} catch (Exception e) {
			// Handling stops at the first error, which is logged.
			Log.w("PJSIPManager " + method + " not handled: " + e);
		}
	}

	private static void onIncomingCall(ServerTransaction st, Request invite) throws Exception {
		// The remote party is the From URI without its display name; the broadcast below carries
		// the full address.
		Call call = new Call(sNextCallId++, true, uri(invite.getHeader(FromHeader.NAME)));
		call.mCallId = callId(invite);
		call.mServerInvite = st;
		call.mOffer = body(invite);
		call.mRemoteHold = isHold(call.mOffer);
		call.mState = ServicePJSIPCallState.INCOMING;
		sCalls.put(call.mId, call);
		// The 180 carries the call's tag, so the dialog exists only after it is sent, which is why
		// mDialog is read afterwards.
		st.sendResponse(response(invite, Response.RINGING, call));
		call.mDialog = st.getDialog();

		// Explicit component: the receiver is declared in the manifest.
		Intent intent = new Intent(SipServiceCallbacks.INTENT_INCOMING_CALL);
		intent.setClassName(sContext.getPackageName(), INCOMING_CALL_RECEIVER);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, call.mId);
		// The caller's address with its display name, which the call screen and the calls log show.
		intent.putExtra("EXTRA_URI", ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().toString());
		intent.putExtra(SipServiceCallbacks.EXTRA_IS_VIDEO_CALL_REQUESTED, hasVideo(call.mOffer));
		broadcast(intent);
	}

	private static void onReInvite(ServerTransaction st, Request invite, Call call) throws Exception {
		String offer = body(invite);
		call.mRemoteHold = isHold(offer);
		// An offer without an active video line stops video. One with video while video is off is
		// passed to the app, and the answer declines it with port 0 until setCallVideo turns video
		// on.
		if (!hasVideo(offer)) {
			call.mVideo = false;
		} else if (!call.mVideo) {
			Intent intent = new Intent(SipServiceCallbacks.INTENT_REMOTE_VIDEO_OFFER);
			intent.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, call.mId);
			broadcast(intent);
		}
		call.mVideoOffered |= hasVideo(offer);
		Response response = response(invite, Response.OK, call);
		setSdp(response, call);
		st.sendResponse(response);
		// Media states go out after the answer, reflecting the new remote hold and video values.
		updateMedia(call);
	}

	private static void onNotify(Request notify, Call call) throws Exception {
		// A NOTIFY without an Event header throws here, after its 200 was already sent, and
		// onRequest logs the error.
		String event = ((EventHeader) notify.getHeader(EventHeader.NAME)).getEventType();
		String body = body(notify);
		if ("refer".equals(event)) {
			// The body of a refer NOTIFY is a status line such as "SIP/2.0 200 OK". A 2xx there
			// means the transfer target answered, so this leg is hung up.
			if (call != null && body.startsWith("SIP/2.0 2")) {
				releaseCall(call.mId);
			}
		} else if ("message-summary".equals(event)) {
			Intent intent = new Intent(SipServiceCallbacks.INTENT_MWI);
			intent.putExtra(SipServiceCallbacks.EXTRA_CONTENT, body);
			intent.putExtra(SipServiceCallbacks.EXTRA_CONTENT_TYPE, contentType(notify));
			broadcast(intent);
		} else if ("presence".equals(event) && body.length() > 0) {
			// A resource-list NOTIFY is passed on whole, headers included, so the receiver can
			// find the multipart boundary.
			if (contentType(notify).startsWith("multipart/")) {
				Intent intent = new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE_NOTIFY);
				intent.putExtra(SipServiceCallbacks.EXTRA_CONTENT, notify.toString());
				broadcast(intent);
			} else {
				Intent intent = new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE);
				intent.putExtra("EXTRA_URI", uri(notify.getHeader(FromHeader.NAME)));
				// 2 for an open basic status, which matches publishMyPresence, and 3 for anything
				// else.
				intent.putExtra(SipServiceCallbacks.EXTRA_STATUS, body.contains("<basic>open</basic>") ? 2 : 3);
				Matcher note = Pattern.compile("<note[^>]*>(.*?)</note>", Pattern.DOTALL).matcher(body);
				intent.putExtra(SipServiceCallbacks.EXTRA_STATUS_INFO, note.find() ? note.group(1) : "");
				broadcast(intent);
			}
		}
		SubscriptionStateHeader state = (SubscriptionStateHeader) notify.getHeader(SubscriptionStateHeader.NAME);
		// A terminated NOTIFY drops the subscription kept under its event and the notifier's From
		// URI, and stops its refresh.
		if (state != null && SubscriptionStateHeader.TERMINATED.equalsIgnoreCase(state.getState())) {
			Subscription subscription = sSubscriptions.remove(event + " " + uri(notify.getHeader(FromHeader.NAME)));
			if (subscription != null) {
				cancel(subscription.mRefresh);
			}
		}
	}

	private static synchronized void onResponse(ResponseEvent event) {
		ClientTransaction ct = event.getClientTransaction();
		// A response that matches no transaction of ours is ignored.
		if (sProvider == null || ct == null) {
			return;
		}
		Response response = event.getResponse();
		int status = response.getStatusCode();
		// A challenge answered with a retry is not reported; the retry's answer comes back here
		// later.
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && authenticate(response, ct)) {
			return;
		}
		// Provisional answers matter only for INVITE, where they bring the EARLY state; e.g. a 100
		// to a MESSAGE is dropped.
		if (status >= 200 || Request.INVITE.equals(ct.getRequest().getMethod())) {
			onResult(ct, status, response.getReasonPhrase(), response, event.getDialog());
		}
	}

	/** Sends the request again with credentials, once: a second challenge is a failure. */
	private static boolean authenticate(Response response, ClientTransaction ct) {
		Request request = ct.getRequest();
		// Without a password, or when the request already carried credentials, the challenge is
		// passed on as an ordinary failure.
		if (sPassword == null || request.getHeader(AuthorizationHeader.NAME) != null
				|| request.getHeader(ProxyAuthorizationHeader.NAME) != null) {
			return false;
		}
		try {
			ClientTransaction retry = sAuthHelper.handleChallenge(response, ct, sProvider, 5);
			// A retry without any credential header would only be challenged again, so it counts
			// as a failure.
			if (retry.getRequest().getHeader(AuthorizationHeader.NAME) == null
					&& retry.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
				return false;
			}
			Object data = ct.getApplicationData();
			// The retry inherits the transaction data, so its answer goes to the same call,
			// subscription or message.
			retry.setApplicationData(data);
			if (data instanceof Call && Request.INVITE.equals(request.getMethod())) {
				((Call) data).mInvite = retry;
			}
			long cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
			// Keeps later requests above the retry's CSeq; e.g. a retry with 8 makes the next
			// request use at least 9.
			sCSeq = Math.max(sCSeq, cseq + 1);
			Dialog dialog = ct.getDialog();
			// A To tag means the request belongs to a dialog, such as a re-INVITE or BYE, so the
			// retry goes through that dialog.
			if (dialog != null && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
				dialog.sendRequest(retry);
			} else {
				retry.sendRequest();
			}
			return true;
		} catch (Exception e) {
			Log.e(e);
			return false;
		}
	}

	/** A final answer (or 408 on timeout), or a provisional one to an INVITE. */
	private static synchronized void onResult(ClientTransaction ct, int status, String reason, Response response, Dialog dialog) {
		if (sProvider == null) {
			return;
		}
		Request request = ct.getRequest();
		String method = request.getMethod();
		Object data = ct.getApplicationData();
		if (Request.REGISTER.equals(method)) {
			ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
			// The requested Expires value distinguishes an unregister, whatever the response says.
			onRegisterResult(expires.getExpires(), status, reason, response);
		} else if (Request.INVITE.equals(method) && data instanceof Call) {
			onInviteResult((Call) data, status, reason, response, dialog);
		} else if (Request.MESSAGE.equals(method) && data != null) {
			String[] message = (String[]) data;
			Intent intent = new Intent(SipServiceCallbacks.INTENT_MESSAGE_SEND_STATUS);
			intent.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_CONFIRMATION_ID, message[0]);
			intent.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_TO, message[1]);
			intent.putExtra(SipServiceCallbacks.EXTRA_STATUS, status);
			intent.putExtra(SipServiceCallbacks.EXTRA_STATUS_INFO, reason);
			broadcast(intent);
		} else if (Request.SUBSCRIBE.equals(method) && data != null) {
			onSubscribeResult((Subscription) data, request, status, response, dialog);
		} else if (status >= 300) {
			Log.w("PJSIPManager " + method + " answered " + status + " " + reason);
		}
	}

	private static void onRegisterResult(int requested, int status, String reason, Response response) {
		// Any answer to an Expires 0 REGISTER, even a failure, counts as deregistered.
		if (requested == 0) {
			sRegStatus = 0;
			broadcast(new Intent(SipServiceCallbacks.INTENT_DEREGISTERED));
			return;
		}
		boolean wasRegistered = sRegStatus / 100 == 2;
		sRegStatus = status;
		if (status / 100 == 2) {
			int expires = requested;
			ExpiresHeader granted = response != null ? response.getExpires() : null;
			ContactHeader contact = response != null ? (ContactHeader) response.getHeader(ContactHeader.NAME) : null;
			// The Contact's expires wins over the Expires header, which wins over the requested
			// value. E.g. 300 asked and expires=120 granted gives a refresh after 90 s.
			if (contact != null && contact.getExpires() > 0) {
				expires = contact.getExpires();
			} else if (granted != null && granted.getExpires() > 0) {
				expires = granted.getExpires();
			}
			cancel(sRegRefresh);
			sRegRefresh = sExecutor.schedule(new Runnable() {
				public void run() {
					refreshRegistration();
				}
			}, Math.max(expires * 3000L / 4, 1000), TimeUnit.MILLISECONDS);
			// The voicemail subscription starts only on the move into registered; later refreshes
			// do not resubscribe.
			if (!wasRegistered) {
				subscribe(aor(), "message-summary", false, SUBSCRIBE_EXPIRES);
			}
		}
		Intent intent = new Intent(SipServiceCallbacks.INTENT_REGSTATE_CHANGED);
		intent.putExtra(SipServiceCallbacks.EXTRA_REGSTATE, status);
		// The reason goes as a one-element array.
		intent.putExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO, new String[] { reason });
		broadcast(intent);
	}

	private static synchronized void refreshRegistration() {
		// A timer that fires after release() or without an account sends nothing.
		if (sProvider != null && sUserName != null) {
			sendRegister(REGISTER_EXPIRES);
		}
	}

	private static void onInviteResult(Call call, int status, String reason, Response response, Dialog dialog) {
		if (call.mEnded) {
			// Hung up before the answer came: acknowledge a late 2xx, then end it.
			if (status / 100 == 2 && dialog != null) {
				try {
					dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
					sendInDialog(dialog, dialog.createRequest(Request.BYE), null);
				} catch (Exception e) {
					Log.w(e);
				}
			}
			return;
		}
		if (status < 200) {
			// 100 Trying is ignored. The first higher provisional answer moves an unanswered call
			// to EARLY once; repeats such as a second 180 do not.
			if (status > 100 && !call.mAnswered && call.mState != ServicePJSIPCallState.EARLY) {
				setState(call, ServicePJSIPCallState.EARLY, status, reason);
			}
			return;
		}
		if (status < 300) {
			try {
				// Every 2xx is acknowledged, including answers to re-INVITEs on a call already
				// answered.
				dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
			} catch (Exception e) {
				Log.e(e);
			}
			// Video stays on only if the answer also has an active video line.
			call.mVideo &= hasVideo(body(response));
			if (!call.mAnswered) {
				call.mAnswered = true;
				call.mDialog = dialog;
				// An outgoing call passes through CONNECTING to CONFIRMED at once, as two
				// broadcasts in that order.
				setState(call, ServicePJSIPCallState.CONNECTING, status, reason);
				setState(call, ServicePJSIPCallState.CONFIRMED, status, reason);
			}
			updateMedia(call);
		} else if (call.mAnswered) {
			Log.w("PJSIPManager re-INVITE of call " + call.mId + " answered " + status);
		} else {
			setState(call, ServicePJSIPCallState.DISCONNECTED, status, reason);
		}
	}

	private static void onSubscribeResult(Subscription subscription, Request request, int status, Response response,
			Dialog dialog) {
		String key = subscription.mEvent + " " + subscription.mUri;
		int requested = ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires();
		if (status / 100 != 2 || requested == 0) {
			if (status / 100 != 2) {
				Log.w("PJSIPManager SUBSCRIBE " + key + " answered " + status);
			}
			// Removed only if the map still holds this same object, so a newer subscription under
			// the same key survives.
			if (sSubscriptions.get(key) == subscription) {
				sSubscriptions.remove(key);
			}
			return;
		}
		subscription.mDialog = dialog;
		ExpiresHeader granted = response.getExpires();
		// A positive Expires granted by the server wins over the requested value.
		int expires = granted != null && granted.getExpires() > 0 ? granted.getExpires() : requested;
		cancel(subscription.mRefresh);
		subscription.mRefresh = sExecutor.schedule(new Runnable() {
			public void run() {
				synchronized (PJSIPManager.class) {
					// Runs under the class lock and refreshes only if this subscription is still
					// the stored one.
					if (sSubscriptions.get(subscription.mEvent + " " + subscription.mUri) == subscription) {
						subscribe(subscription.mUri, subscription.mEvent, subscription.mList, SUBSCRIBE_EXPIRES);
					}
				}
			}
		}, Math.max(expires * 3000L / 4, 1000), TimeUnit.MILLISECONDS);
	}

	private static class Listener implements SipListener {
		@Override
		public void processRequest(RequestEvent event) {
			onRequest(event);
		}

		@Override
		public void processResponse(ResponseEvent event) {
			onResponse(event);
		}

		@Override
		public void processTimeout(TimeoutEvent event) {
			// A client timeout comes back as 408, so e.g. a MESSAGE gets send status 408 and a
			// REGISTER REGSTATE_CHANGED 408; server-side timeouts are ignored.
			if (!event.isServerTransaction()) {
				onResult(event.getClientTransaction(), Response.REQUEST_TIMEOUT, "Request Timeout", null, null);
			}
		}

		@Override
		public void processIOException(IOExceptionEvent event) {
			Log.w("PJSIPManager I/O error with " + event.getHost() + ":" + event.getPort());
		}

		@Override
		public void processTransactionTerminated(TransactionTerminatedEvent event) {
		}

		@Override
		public void processDialogTerminated(DialogTerminatedEvent event) {
		}
	}

	private static class Credentials implements AccountManager, UserCredentials {
		@Override
		public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
			// One credential set for every realm and transaction.
			return this;
		}

		@Override
		public String getUserName() {
			// The separate auth user name is used when it is non-empty; otherwise the account user
			// name is.
			return sAuthUserName != null && sAuthUserName.length() > 0 ? sAuthUserName : sUserName;
		}

		@Override
		public String getPassword() {
			return sPassword;
		}

		@Override
		public String getSipDomain() {
			return sServer;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	private static void setState(Call call, int state, int status, String reason) {
		call.mState = state;
		call.mLastStatus = status;
		// DISCONNECTED marks the call ended and drops it from sCalls; later answers reach it only
		// through transaction data.
		if (state == ServicePJSIPCallState.DISCONNECTED) {
			call.mEnded = true;
			sCalls.remove(call.mId);
		}
		Intent intent = new Intent(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, call.mId);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALLSTATE, state);
		intent.putExtra(SipServiceCallbacks.EXTRA_STATUS, status);
		intent.putExtra(SipServiceCallbacks.EXTRA_STATUS_INFO, reason);
		broadcast(intent);
	}

	/** Broadcasts the audio and video states of a confirmed call when they change. */
	private static void updateMedia(Call call) {
		// Local hold wins over remote hold; with neither, audio is active.
		int audio = call.mHold ? ServiceMediaState.LOCAL_HOLD
				: call.mRemoteHold ? ServiceMediaState.REMOTE_HOLD : ServiceMediaState.ACTIVE;
		// Video mirrors the audio state while on, e.g. LOCAL_HOLD for both during a local hold.
		int video = call.mVideo ? audio : ServiceMediaState.NONE;
		// Broadcasts only on change, so repeated 2xx or re-INVITEs with the same state stay
		// silent.
		if (audio != call.mAudioState) {
			call.mAudioState = audio;
			Intent intent = new Intent(SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED);
			intent.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, call.mId);
			intent.putExtra(SipServiceCallbacks.EXTRA_AUDIO_MEDIA_STATE, audio);
			broadcast(intent);
		}
		if (video != call.mVideoState) {
			call.mVideoState = video;
			// The receiver reads the video state as an int under this key.
			Intent intent = new Intent(SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED);
			intent.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, call.mId);
			intent.putExtra(SipServiceCallbacks.EXTRA_IS_VIDEO_CALL_REQUESTED, video);
			broadcast(intent);
		}
	}

	/**
	 * Queues the broadcast on the event thread. It waits there for the lock, so it goes out only
	 * after the stack call that raised it has returned.
	 */
	private static void broadcast(final Intent intent) {
		final Context context = sContext;
		// Intents are dropped before setContext and once release() has shut the executor down.
		if (context == null || sExecutor == null || sExecutor.isShutdown()) {
			return;
		}
		if (intent.getComponent() == null) {
			// An intent without an explicit component is limited to this app's package.
			intent.setPackage(context.getPackageName());
		}
		sExecutor.execute(new Runnable() {
			public void run() {
				synchronized (PJSIPManager.class) {
					// only waits for the caller to leave
				}
				// Callers run under the class lock, so the empty synchronized block holds this
				// send until they return.
				context.sendBroadcast(intent);
			}
		});
	}

	/** A plain SDP with no media behind it; the direction follows the hold states of both ends. */
	private static void setSdp(Message message, Call call) throws java.text.ParseException {
		// Four combinations: neither side holding gives sendrecv, only this side sendonly, only
		// the peer recvonly, both inactive.
		String direction = call.mHold ? (call.mRemoteHold ? "inactive" : "sendonly")
				: (call.mRemoteHold ? "recvonly" : "sendrecv");
		// E.g. call 3 gives audio port 4012 and video port 4014; the ports repeat every 1000 ids.
		int port = 4000 + 4 * (call.mId % 1000);
		String sdp = "v=0\r\no=- " + call.mId + " " + (++call.mSdpVersion) + " IN IP4 " + sLocalIp
				+ "\r\ns=-\r\nc=IN IP4 " + sLocalIp + "\r\nt=0 0\r\n"
				+ "m=audio " + port + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n";
		// The video line appears once video was ever offered, with port 0 while video is off.
		if (call.mVideoOffered || call.mVideo) {
			sdp += "m=video " + (call.mVideo ? port + 2 : 0) + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na="
					+ direction + "\r\n";
		}
		message.setContent(sdp, sHeaderFactory.createContentTypeHeader("application", "sdp"));
	}

	private static boolean hasVideo(String sdp) {
		// Only a non-zero port counts: "m=video 0" is not video, while "m=video 4014" is.
		return Pattern.compile("^m=video [1-9]", Pattern.MULTILINE).matcher(sdp).find();
	}

	private static boolean isHold(String sdp) {
		return sdp.contains("a=sendonly") || sdp.contains("a=inactive");
	}

	/** A request outside any dialog, routed through the server. */
	private static Request newRequest(String method, String target, String to) throws Exception {
		javax.sip.address.Address fromAddress = sAddressFactory.createAddress(aor());
		if (sDisplayName != null && sDisplayName.length() > 0) {
			fromAddress.setDisplayName(sDisplayName);
		}
		// A new random From tag for each request outside a dialog.
		FromHeader from = sHeaderFactory.createFromHeader(fromAddress, Long.toHexString(sRandom.nextLong()));
		// Each request takes the next shared CSeq.
		Request request = sMessageFactory.createRequest(sAddressFactory.createURI(target), method,
				sProvider.getNewCallId(), sHeaderFactory.createCSeqHeader(sCSeq++, method), from,
				sHeaderFactory.createToHeader(sAddressFactory.createAddress(to), null),
				new ArrayList<Object>(Collections.singletonList(
						sHeaderFactory.createViaHeader(sLocalIp, sLocalPort, sTransport, null))),
				sHeaderFactory.createMaxForwardsHeader(70));
		request.addHeader(contact());
		// A loose route sends every out-of-dialog request through the configured server, whatever
		// the target URI is.
		request.addHeader(sHeaderFactory.createHeader("Route",
				"<sip:" + sServer + ":" + sServerPort + ";transport=" + sTransport + ";lr>"));
		return request;
	}

	private static ClientTransaction send(Request request, Object data) throws Exception {
		ClientTransaction ct = sProvider.getNewClientTransaction(request);
		ct.setApplicationData(data);
		ct.sendRequest();
		return ct;
	}

	/**
	 * The dialog assigns the in-dialog sequence and remote target when it sends.
	 */
	private static void sendInDialog(Dialog dialog, Request request, Object data) throws Exception {
		ClientTransaction ct = sProvider.getNewClientTransaction(request);
		ct.setApplicationData(data);
		dialog.sendRequest(ct);
	}

	/** A response; for a call it carries the call's To tag and our Contact. */
	private static Response response(Request request, int status, Call call) throws Exception {
		Response response = sMessageFactory.createResponse(status, request);
		if (call != null) {
			ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
			// An existing To tag, as in requests inside a dialog, is kept.
			if (to.getTag() == null) {
				to.setTag(call.mTag);
			}
			response.addHeader(contact());
		}
		return response;
	}

	private static ContactHeader contact() throws java.text.ParseException {
		return sHeaderFactory.createContactHeader(sAddressFactory.createAddress(
				"<sip:" + sUserName + "@" + sLocalIp + ":" + sLocalPort + ";transport=" + sTransport + ">"));
	}

	private static String aor() {
		return "sip:" + sUserName + "@" + sServer;
	}

	/**
	 * A linear search by Call-ID over the live calls; null when none matches.
	 */
	private static Call findCall(Request request) {
		String id = callId(request);
		for (Call call : sCalls.values()) {
			if (id.equals(call.mCallId)) {
				return call;
			}
		}
		return null;
	}

	private static Call call(int callId) throws PJSIPException {
		Call call = sCalls.get(callId);
		if (call == null) {
			throw new PJSIPException("No call " + callId);
		}
		return call;
	}

	private static Call confirmed(int callId) throws PJSIPException {
		Call call = call(callId);
		// Requests inside a dialog need both an answer and a dialog.
		if (!call.mAnswered || call.mDialog == null) {
			throw new PJSIPException("Call " + callId + " is not answered");
		}
		return call;
	}

	private static void checkInited() throws PJSIPException {
		if (sProvider == null || sUserName == null) {
			// The message tells a missing init() apart from a missing account.
			throw new PJSIPException(sProvider == null ? "Not inited" : "No account");
		}
	}

	private static String callId(Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String uri(javax.sip.header.Header header) {
		// The header must be an address header such as From or To; the display name is dropped.
		return ((HeaderAddress) header).getAddress().getURI().toString();
	}

	private static String body(Message message) {
		byte[] content = message.getRawContent();
		// An empty string when there is no body; the bytes are decoded as UTF-8.
		return content != null ? new String(content, StandardCharsets.UTF_8) : "";
	}

	private static String contentType(Message message) {
		ContentTypeHeader type = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
		// "type/subtype" without parameters, e.g. "application/sdp", or an empty string when the
		// header is missing.
		return type != null ? type.getContentType() + "/" + type.getContentSubType() : "";
	}

	private static void cancel(ScheduledFuture<?> future) {
		if (future != null) {
			// false lets a timer that is already running finish rather than interrupting it.
			future.cancel(false);
		}
	}

	private static PJSIPException fail(Exception e) {
		Log.e(e);
		// Logs the cause and wraps its text, so callers only need to throw the result.
		return new PJSIPException(String.valueOf(e));
	}

	/** The local address of the interface that leads to the server; loopback when there is none. */
	private static String localAddressTowards(String host, int port) {
		try (DatagramSocket socket = new DatagramSocket()) {
			// Connecting a UDP socket sends nothing; it only makes the system choose the outgoing
			// interface.
			socket.connect(InetAddress.getByName(host), port > 0 ? port : 5060);
			InetAddress local = socket.getLocalAddress();
			// The wildcard address means no route was chosen, so the code falls through to
			// loopback.
			if (!local.isAnyLocalAddress()) {
				return local.getHostAddress();
			}
		} catch (Exception e) {
			Log.w("PJSIPManager no route to " + host + ": " + e);
		}
		return "127.0.0.1";
	}
}
