// Stand-in for the provider's SIP server, for tests and local runs: it is not part of the app.
package standin.sip;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The provider's SIP server as the app sees it, on JAIN-SIP, listening on 127.0.0.1 for UDP and
 * TCP on one free port:
 * <ul>
 * <li>a registrar with digest auth against the accounts given to addAccount (a wrong password
 * gets 403);</li>
 * <li>a stateful proxy without Record-Route: INVITE, MESSAGE, INFO, REFER and BYE to a
 * registered user go to its contact, CANCEL follows its INVITE, dialogs then run between the
 * peers; 404 for an unknown user, 480 for one not registered, and the callee's answers (486…)
 * are passed back; a caller with a web account is shown to the callee by its phone number;</li>
 * <li>the test extension, answered by the server itself: 200 with SDP, then 200 to anything in
 * the call (ACK is absorbed, BYE ends it).</li>
 * <li>presence: PUBLISH keeps each user's PIDF; a SUBSCRIBE (eventlist) to the user's own
 * address gets its presence list, the accounts its contacts uploaded to the web back end match,
 * in NOTIFYs of one resource each (the first the full state), then one at each change;</li>
 * <li>voicemail: each user's box, a message-summary NOTIFY to its subscription at each change;
 * a call to 950msg&lt;id&gt; plays the message (as the test extension) and marks it heard;</li>
 * <li>siplink: MESSAGEs to user jalvatra ("SIPLINK_COMMAND : Get account", "Check rate",
 * "Get SMS messages", "Get VoiceMail messages", "Set VoiceMail message type") answered by a
 * MESSAGE from jalvatra, as AbstractSiplinkManager parses it; "Contacts add/del" sent when
 * the user's contact matches change;</li>
 * <li>a MESSAGE to a known user who is not registered is kept (202) and handed over in the
 * answer to "Get SMS messages";</li>
 * <li>the phone network: a call to int&lt;number&gt; is answered (as the test extension) when
 * the web back end has a rate for the number and the caller's balance is above 0 (else 402),
 * and charged at its end by the started minute, the new account state sent to the caller.</li>
 * </ul>
 * Other SUBSCRIBEs and PUBLISHes get 489, anything else 405.
 */
public class SipServer implements SipListener {
	public static final String HOST = "127.0.0.1";
	public static final String REALM = "standin";
	public static final String TEST_EXTENSION = "9999";

	private static class Binding {
		final URI mContact;
		final long mExpiresAt;

		Binding(URI contact, long expiresAt) {
			mContact = contact;
			mExpiresAt = expiresAt;
		}
	}

	private final SipStack mStack;
	private final SipProvider mProvider;
	private final AddressFactory mAddressFactory = new AddressFactoryImpl();
	private final HeaderFactory mHeaderFactory = new HeaderFactoryImpl();
	private final MessageFactory mMessageFactory = new MessageFactoryImpl();
	private final Random mRandom = new Random();
	private final int mPort;
	private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
	private final Map<String, Binding> mBindings = new ConcurrentHashMap<String, Binding>();
	private final Map<String, ClientTransaction> mForwardedInvites = new ConcurrentHashMap<String, ClientTransaction>();
	private volatile int mMaxExpires = 300;
	private volatile Function<String, String> mAccountSource = login -> null;

	public SipServer() throws Exception {
		mPort = freePort();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "standin-sip-" + mPort);
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		mStack = new SipStackImpl(properties);
		mProvider = mStack.createSipProvider(mStack.createListeningPoint(HOST, mPort, "udp"));
		mProvider.addListeningPoint(mStack.createListeningPoint(HOST, mPort, "tcp"));
		mProvider.addSipListener(this);
		mStack.start();
	}

	/** A port free for both TCP and UDP (a free TCP port may be taken for UDP). */
	private static int freePort() throws java.io.IOException {
		while (true) {
			try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName(HOST));
					java.net.DatagramSocket udp = new java.net.DatagramSocket(tcp.getLocalPort(), InetAddress.getByName(HOST))) {
				return tcp.getLocalPort();
			} catch (java.net.BindException e) {
				// taken for UDP: another one
			}
		}
	}

	public int getPort() {
		return mPort;
	}

	public String getHost() {
		return HOST;
	}

	/** Adds or replaces an account; login is the SIP user name and the digest user name. */
	public void addAccount(String login, String password) {
		mPasswords.put(login, password);
	}

	/**
	 * Where passwords of logins not added with addAccount come from, e.g. the web stand-in's
	 * accounts, so that users who sign up there can register here.
	 */
	public void setAccountSource(Function<String, String> passwordOfLogin) {
		mAccountSource = passwordOfLogin;
	}

	private String password(String login) {
		String password = mPasswords.get(login);
		return password != null ? password : mAccountSource.apply(login);
	}

	/** True while the login has a binding that has not expired. */
	public boolean isRegistered(String login) {
		return binding(login) != null;
	}

	/** The longest registration granted, in seconds (a short one makes clients refresh soon). */
	public void setMaxExpires(int seconds) {
		mMaxExpires = seconds;
	}

	public void stop() {
		mOut.shutdownNow();
		mStack.stop();
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		if (Request.ACK.equals(method)) {
			return;
		}
		try {
			ServerTransaction st = event.getServerTransaction();
			if (st == null) {
				st = mProvider.getNewServerTransaction(request);
			}
			String user = ((SipURI) request.getRequestURI()).getUser();
			if (Request.REGISTER.equals(method)) {
				register(st, request);
			} else if (Request.CANCEL.equals(method)) {
				st.sendResponse(mMessageFactory.createResponse(Response.OK, request));
				ClientTransaction forwarded = mForwardedInvites.remove(callId(request));
				if (forwarded != null) {
					mProvider.getNewClientTransaction(forwarded.createCancel()).sendRequest();
				}
			} else if (user != null && serves(st, request, user)) {
				// presence, voicemail, siplink, offline messages or the phone network: see serves
			} else if (TEST_EXTENSION.equals(user)) {
				answer(st, request);
			} else if (Request.INVITE.equals(method) || Request.MESSAGE.equals(method) || Request.INFO.equals(method)
					|| Request.REFER.equals(method) || Request.BYE.equals(method)) {
				route(st, request, user);
			} else {
				boolean events = Request.SUBSCRIBE.equals(method) || Request.PUBLISH.equals(method);
				st.sendResponse(mMessageFactory.createResponse(events ? Response.BAD_EVENT : Response.METHOD_NOT_ALLOWED, request));
			}
		} catch (TransactionAlreadyExistsException e) {
			// a retransmission, answered by its transaction
		} catch (Exception e) {
			System.err.println("standin.sip: " + method + " failed: " + e);
		}
	}

	private void register(ServerTransaction st, Request request) throws Exception {
		AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
		if (auth == null) {
			Response challenge = mMessageFactory.createResponse(Response.UNAUTHORIZED, request);
			WWWAuthenticateHeader www = mHeaderFactory.createWWWAuthenticateHeader("Digest");
			www.setRealm(REALM);
			www.setNonce(Long.toHexString(mRandom.nextLong()));
			www.setAlgorithm("MD5");
			challenge.addHeader(www);
			st.sendResponse(challenge);
			return;
		}
		String password = password(auth.getUsername());
		if (password == null || !digest(auth, password, request.getMethod()).equals(auth.getResponse())) {
			st.sendResponse(mMessageFactory.createResponse(Response.FORBIDDEN, request));
			return;
		}
		String login = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		ExpiresHeader expiresHeader = request.getExpires();
		int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
				: expiresHeader != null ? expiresHeader.getExpires() : mMaxExpires;
		expires = Math.min(expires, mMaxExpires);
		Response ok = mMessageFactory.createResponse(Response.OK, request);
		if (contact == null || expires == 0) {
			mBindings.remove(login);
		} else {
			mBindings.put(login, new Binding(contact.getAddress().getURI(), now() + expires * 1000L));
			ContactHeader granted = (ContactHeader) contact.clone();
			granted.setExpires(expires);
			ok.addHeader(granted);
		}
		ok.addHeader(mHeaderFactory.createExpiresHeader(expires));
		st.sendResponse(ok);
	}

	/** Forwards the request to the user's contact; its answers come back in processResponse. */
	private void route(ServerTransaction st, Request request, String user) throws Exception {
		Binding binding = binding(user);
		if (binding == null) {
			int status = password(user) != null ? Response.TEMPORARILY_UNAVAILABLE : Response.NOT_FOUND;
			st.sendResponse(mMessageFactory.createResponse(status, request));
			return;
		}
		Request forward = (Request) request.clone();
		forward.setRequestURI((URI) binding.mContact.clone());
		forward.removeHeader(RouteHeader.NAME);
		((MaxForwardsHeader) forward.getHeader(MaxForwardsHeader.NAME)).decrementMaxForwards();
		String transport = ((SipURI) binding.mContact).getTransportParam();
		forward.addFirst(mHeaderFactory.createViaHeader(HOST, mPort, transport != null ? transport : "udp", null));
		ClientTransaction ct = mProvider.getNewClientTransaction(forward);
		ct.setApplicationData(st);
		if (Request.INVITE.equals(request.getMethod())) {
			// As the provider's server knows each account's phone number, it presents a caller by it.
			javax.sip.address.Address caller = ((javax.sip.header.FromHeader) forward.getHeader(javax.sip.header.FromHeader.NAME)).getAddress();
			standin.web.WebServer.Account account = mWeb == null ? null : mWeb.findByLogin(((SipURI) caller.getURI()).getUser());
			if (account != null && account.phoneNumber != null) {
				caller.setDisplayName(account.phoneNumber);
			}
			mForwardedInvites.put(callId(request), ct);
			st.sendResponse(mMessageFactory.createResponse(Response.TRYING, request));
		}
		ct.sendRequest();
	}

	/** The test extension: takes the call, and says 200 to whatever comes in it. */
	private void answer(ServerTransaction st, Request request) throws Exception {
		Response ok = mMessageFactory.createResponse(Response.OK, request);
		if (Request.INVITE.equals(request.getMethod())) {
			ToHeader to = (ToHeader) ok.getHeader(ToHeader.NAME);
			if (to.getTag() == null) {
				to.setTag(Long.toHexString(System.nanoTime()));
			}
			String transport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
			ok.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress(
					"<sip:" + TEST_EXTENSION + "@" + HOST + ":" + mPort + ";transport=" + transport + ">")));
			byte[] offer = request.getRawContent();
			String sdp = offer != null ? new String(offer, "UTF-8") : "";
			String direction = sdp.contains("a=sendonly") ? "recvonly" : sdp.contains("a=inactive") ? "inactive" : "sendrecv";
			ok.setContent("v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
					+ "m=audio 5004 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n",
					mHeaderFactory.createContentTypeHeader("application", "sdp"));
		}
		st.sendResponse(ok);
	}

	@Override
	public void processResponse(ResponseEvent event) {
		ClientTransaction ct = event.getClientTransaction();
		Response response = event.getResponse();
		if (ct == null || ct.getApplicationData() == null || response.getStatusCode() == Response.TRYING) {
			return;
		}
		if (response.getStatusCode() >= 200) {
			mForwardedInvites.remove(callId(response));
		}
		Response back = (Response) response.clone();
		back.removeFirst(ViaHeader.NAME);
		try {
			((ServerTransaction) ct.getApplicationData()).sendResponse(back);
		} catch (Exception e) {
			System.err.println("standin.sip: response not passed back: " + e);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		if (!event.isServerTransaction()) {
			ServerTransaction st = (ServerTransaction) event.getClientTransaction().getApplicationData();
			try {
				mForwardedInvites.remove(callId(st.getRequest()));
				st.sendResponse(mMessageFactory.createResponse(Response.REQUEST_TIMEOUT, st.getRequest()));
			} catch (Exception e) {
				// already answered
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/**
	 * Wall-clock time, read so that a test host's fake clock (Robolectric moves System's) doesn't
	 * make bindings expire early.
	 */
	private static long now() {
		return java.time.Instant.now().toEpochMilli();
	}

	private Binding binding(String login) {
		Binding binding = login != null ? mBindings.get(login) : null;
		return binding != null && binding.mExpiresAt > now() ? binding : null;
	}

	/** RFC 2617 digest without qop, as challenged above (the nonce's age is not checked). */
	private static String digest(AuthorizationHeader auth, String password, String method) throws Exception {
		String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + password);
		return md5(ha1 + ":" + auth.getNonce() + ":" + md5(method + ":" + auth.getURI()));
	}

	private static String md5(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, hash));
	}

	private static String callId(javax.sip.message.Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	// ---- presence lists, voicemail, the siplink channel, offline messages, the phone network ----

	public static final String SIPLINK_USER = "jalvatra";
	/** Dialled with a message id after it: plays that voicemail message, which is then heard. */
	public static final String VOICEMAIL_PREFIX = "950msg";
	/** Dialled with a phone number after it: a call to the phone network, charged by the minute. */
	public static final String GATEWAY_PREFIX = "int";
	private static final String BOUNDARY = "standin-rlmi";

	/** A subscription of a user's device: to its presence list or its voicemail summary. */
	private static class Subscription {
		final String mLogin, mEvent, mCallId, mOurTag;
		final javax.sip.address.Address mSubscriber;
		URI mContact;
		long mCSeq = 1, mExpiresAt;
		int mVersion;

		Subscription(String login, String event, String callId, String ourTag, javax.sip.address.Address subscriber) {
			mLogin = login;
			mEvent = event;
			mCallId = callId;
			mOurTag = ourTag;
			mSubscriber = subscriber;
		}
	}

	/** A voicemail message; type 0 new, 1 unheard (listed), 2 heard. */
	private static class Voicemail {
		final int mId, mSeconds;
		final String mFrom, mName, mStart;
		int mType;

		Voicemail(int id, String from, String name, String start, int seconds) {
			mId = id;
			mFrom = from;
			mName = name;
			mStart = start;
			mSeconds = seconds;
		}
	}

	private final java.util.concurrent.ExecutorService mOut = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "standin-sip-out");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, String> mPresence = new ConcurrentHashMap<String, String>();
	private final Map<String, Subscription> mSubscriptions = new ConcurrentHashMap<String, Subscription>();
	private final Map<String, java.util.List<Voicemail>> mVoicemail = new ConcurrentHashMap<String, java.util.List<Voicemail>>();
	private final Map<String, java.util.List<String[]>> mOffline = new ConcurrentHashMap<String, java.util.List<String[]>>();
	private final Map<String, java.util.Set<String>> mSentMatches = new ConcurrentHashMap<String, java.util.Set<String>>();
	/** Calls to the phone network by Call-ID: {login, rate a minute, start millis}. */
	private final Map<String, Object[]> mGatewayCalls = new ConcurrentHashMap<String, Object[]>();
	private int mNextVoicemail = 1;
	private volatile standin.web.WebServer mWeb;

	/**
	 * The provider's web back end, whose accounts this server shares: their balances (account
	 * state, call charges), rates, and uploaded contacts, whose matches with other accounts make up
	 * each user's presence list and are sent as siplink "contacts add/del".
	 */
	public void setWeb(standin.web.WebServer web) {
		mWeb = web;
		web.setContactsListener(login -> mOut.execute(() -> sendContactMatches(login)));
	}

	/** Sets the login's presence as its PUBLISH would: online or not, with a status text. */
	public void setPresence(String login, boolean online, String text) {
		mPresence.put(login, pidf(login, online ? "open" : "closed", text));
		presenceChanged(login);
	}

	/** The PIDF document the login last published (or set), or null. */
	public String getPresence(String login) {
		return mPresence.get(login);
	}

	/** Leaves a new message in the login's voicemail box, from a caller (a login, or a number) and its name; returns its id. */
	public synchronized int leaveVoicemail(String login, String from, String name, int seconds) {
		String start = new java.text.SimpleDateFormat("MM/dd/yyyy KK:mm:ss aa", java.util.Locale.US).format(new java.util.Date(now()));
		Voicemail message = new Voicemail(mNextVoicemail++, from, name, start, seconds);
		mVoicemail.computeIfAbsent(login, l -> new java.util.concurrent.CopyOnWriteArrayList<Voicemail>()).add(message);
		sendMwi(login);
		return message.mId;
	}

	/** The type of a message in the login's box: 0 new, 1 unheard, 2 heard; -1 without it. */
	public int getVoicemailType(String login, int id) {
		for (Voicemail v : mVoicemail.getOrDefault(login, java.util.List.of())) {
			if (v.mId == id) {
				return v.mType;
			}
		}
		return -1;
	}

	/** Requests served here rather than routed; false for the others. */
	private boolean serves(ServerTransaction st, Request request, String user) throws Exception {
		String method = request.getMethod();
		String from = ((SipURI) ((javax.sip.header.FromHeader) request.getHeader(javax.sip.header.FromHeader.NAME)).getAddress().getURI()).getUser();
		javax.sip.header.EventHeader eventHeader = (javax.sip.header.EventHeader) request.getHeader(javax.sip.header.EventHeader.NAME);
		String event = eventHeader == null ? "" : eventHeader.getEventType();
		String body = request.getRawContent() == null ? "" : new String(request.getRawContent(), StandardCharsets.UTF_8);
		if (Request.PUBLISH.equals(method) && "presence".equals(event) && password(from) != null) {
			ExpiresHeader expires = request.getExpires();
			if (expires != null && expires.getExpires() == 0) {
				mPresence.remove(from);
			} else if (body.length() > 0) {
				mPresence.put(from, body);
			}
			Response ok = mMessageFactory.createResponse(Response.OK, request);
			ok.addHeader(mHeaderFactory.createSIPETagHeader(Long.toHexString(mRandom.nextLong())));
			ok.addHeader(mHeaderFactory.createExpiresHeader(expires != null ? expires.getExpires() : 3600));
			st.sendResponse(ok);
			presenceChanged(from);
		} else if (Request.SUBSCRIBE.equals(method) && user.equals(from) && password(from) != null
				&& ("message-summary".equals(event) || "presence".equals(event) && request.toString().contains("eventlist"))) {
			subscribe(st, request, from, event);
		} else if (Request.MESSAGE.equals(method) && SIPLINK_USER.equals(user)) {
			st.sendResponse(mMessageFactory.createResponse(Response.OK, request));
			siplink(from, body);
		} else if (Request.MESSAGE.equals(method) && binding(user) == null && password(user) != null) {
			// Kept for the user, who fetches it with the siplink "Get SMS messages".
			javax.sip.address.Address sender = ((javax.sip.header.FromHeader) request.getHeader(javax.sip.header.FromHeader.NAME)).getAddress();
			String text = body.contains("\r\n\r\n") && String.valueOf(request.getHeader("Content-Type")).contains("cpim")
					? body.substring(body.lastIndexOf("\r\n\r\n") + 4) : body;
			mOffline.computeIfAbsent(user, u -> new java.util.concurrent.CopyOnWriteArrayList<String[]>()).add(new String[] { from,
					sender.getDisplayName() == null ? from : sender.getDisplayName(), user, String.valueOf(now()), text });
			st.sendResponse(mMessageFactory.createResponse(Response.ACCEPTED, request));
		} else if (Request.INVITE.equals(method) && user.startsWith(VOICEMAIL_PREFIX)) {
			setVoicemailType(from, user.substring(VOICEMAIL_PREFIX.length()), 2);
			answer(st, request);
		} else if (Request.INVITE.equals(method) && user.startsWith(GATEWAY_PREFIX) && mWeb != null && mWeb.findByLogin(from) != null
				&& mWeb.findRate(user.substring(GATEWAY_PREFIX.length())) != null) {
			if (mWeb.findByLogin(from).balance <= 0) {
				st.sendResponse(mMessageFactory.createResponse(Response.PAYMENT_REQUIRED, request));
			} else {
				mGatewayCalls.put(callId(request), new Object[] { from, Double.valueOf(mWeb.findRate(user.substring(GATEWAY_PREFIX.length()))[2]), now() });
				answer(st, request);
			}
		} else if (Request.BYE.equals(method) && mGatewayCalls.containsKey(callId(request))) {
			answer(st, request);
			charge(mGatewayCalls.remove(callId(request)));
		} else {
			return false;
		}
		return true;
	}

	/** Charges a call to the phone network {login, rate, start} by the started minute, and tells the user its account state. */
	private synchronized void charge(Object[] call) {
		long minutes = Math.max(1, (now() - (Long) call[2] + 59999) / 60000);
		standin.web.WebServer.Account account = mWeb.findByLogin((String) call[0]);
		synchronized (mWeb) {
			account.balance = Math.round((account.balance - minutes * (Double) call[1]) * 100) / 100.0;
		}
		sendSiplink((String) call[0], String.format(java.util.Locale.US, "Account state : %.2f", account.balance));
	}

	/** A SUBSCRIBE to the user's own presence list or voicemail summary, or its refresh or end. */
	private synchronized void subscribe(ServerTransaction st, Request request, String login, String event) throws Exception {
		ExpiresHeader expiresHeader = request.getExpires();
		int expires = Math.min(expiresHeader != null ? expiresHeader.getExpires() : mMaxExpires, mMaxExpires);
		String key = event + " " + login;
		Subscription s = mSubscriptions.get(key);
		if (s == null || !s.mCallId.equals(callId(request))) {
			s = new Subscription(login, event, callId(request), Long.toHexString(mRandom.nextLong()),
					((javax.sip.header.FromHeader) request.getHeader(javax.sip.header.FromHeader.NAME)).getAddress());
		}
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		if (contact != null) {
			s.mContact = contact.getAddress().getURI();
		}
		s.mExpiresAt = now() + expires * 1000L;
		Response ok = mMessageFactory.createResponse(Response.OK, request);
		((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(s.mOurTag);
		ok.addHeader(mHeaderFactory.createExpiresHeader(expires));
		ok.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress("<sip:" + login + "@" + HOST + ":" + mPort + ">")));
		if (expires == 0 || s.mContact == null) {
			mSubscriptions.remove(key);
			st.sendResponse(ok);
			return;
		}
		mSubscriptions.put(key, s);
		st.sendResponse(ok);
		if ("message-summary".equals(event)) {
			sendMwi(login);
		} else {
			// One resource a NOTIFY, as the app reads one PIDF part a NOTIFY: the first NOTIFY is
			// the full state, the others add to it.
			java.util.List<String> members = members(login);
			if (members.isEmpty()) {
				notify(s, "application/rlmi+xml", rlmi(s, null, true));
			}
			for (int i = 0; i < members.size(); i++) {
				sendPresence(s, members.get(i), i == 0);
			}
		}
	}

	/** The logins in the user's presence list: those its uploaded contacts matched. */
	private java.util.List<String> members(String login) {
		java.util.Set<String> members = new java.util.TreeSet<String>();
		if (mWeb != null) {
			for (String[] match : mWeb.getContactMatches(login)) {
				members.add(match[2]);
			}
		}
		return new java.util.ArrayList<String>(members);
	}

	private synchronized void presenceChanged(String login) {
		for (Subscription s : mSubscriptions.values()) {
			if ("presence".equals(s.mEvent) && s.mExpiresAt > now() && members(s.mLogin).contains(login)) {
				sendPresence(s, login, false);
			}
		}
	}

	private void sendPresence(Subscription s, String member, boolean fullState) {
		String pidf = mPresence.getOrDefault(member, pidf(member, "closed", ""));
		String part = "--" + BOUNDARY + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <" + member + "@" + HOST + ">\r\n"
				+ "Content-Type: application/pidf+xml;charset=\"UTF-8\"\r\n\r\n" + pidf + "\r\n";
		notify(s, "multipart/related;type=\"application/rlmi+xml\";start=\"<list@" + HOST + ">\";boundary=\"" + BOUNDARY + "\"",
				"--" + BOUNDARY + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <list@" + HOST + ">\r\n"
						+ "Content-Type: application/rlmi+xml;charset=\"UTF-8\"\r\n\r\n" + rlmi(s, member, fullState) + "\r\n" + part + "--"
						+ BOUNDARY + "--\r\n");
	}

	private String rlmi(Subscription s, String member, boolean fullState) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"sip:" + s.mLogin + "@" + HOST
				+ "\" version=\"" + s.mVersion++ + "\" fullState=\"" + fullState + "\">"
				+ (member == null ? "" : "<resource uri=\"sip:" + member + "@" + HOST + "\"><instance id=\"" + member
						+ "\" state=\"active\" cid=\"" + member + "@" + HOST + "\"/></resource>")
				+ "</list>";
	}

	/** A PIDF document as the app publishes its own: the status, then its avatar's last change and text. */
	private static String pidf(String login, String basic, String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + login + "@"
				+ HOST + "\"><tuple id=\"t1\"><status><basic>" + basic + "</basic></status><alc></alc><text>" + text
				+ "</text></tuple></presence>";
	}

	private synchronized void sendMwi(String login) {
		Subscription s = mSubscriptions.get("message-summary " + login);
		if (s == null || s.mExpiresAt <= now()) {
			return;
		}
		// New: not yet listed by the user; old: listed (unheard) or heard.
		int fresh = 0, old = 0;
		for (Voicemail v : mVoicemail.getOrDefault(login, java.util.List.of())) {
			if (v.mType == 0) {
				fresh++;
			} else {
				old++;
			}
		}
		notify(s, "application/simple-message-summary", "Messages-Waiting: " + (fresh > 0 ? "yes" : "no") + "\r\nMessage-Account: sip:"
				+ login + "@" + HOST + "\r\nVoice-Message: " + fresh + "/" + old + " (0/0)\r\n");
	}

	/** Sets the type of a message in the login's box: 0 new, 1 unheard, 2 heard. */
	public synchronized void setVoicemailType(String login, String id, int type) {
		for (Voicemail v : mVoicemail.getOrDefault(login, java.util.List.of())) {
			if (String.valueOf(v.mId).equals(id) && v.mType != type) {
				v.mType = type;
				sendMwi(login);
			}
		}
	}

	/** A NOTIFY in the subscription's dialog. */
	private void notify(Subscription s, String contentType, String body) {
		try {
			String transport = ((SipURI) s.mContact).getTransportParam();
			Request notify = mMessageFactory.createRequest((URI) s.mContact.clone(), Request.NOTIFY,
					mHeaderFactory.createCallIdHeader(s.mCallId), mHeaderFactory.createCSeqHeader(s.mCSeq++, Request.NOTIFY),
					mHeaderFactory.createFromHeader(mAddressFactory.createAddress("<sip:" + s.mLogin + "@" + HOST + ">"), s.mOurTag),
					mHeaderFactory.createToHeader(s.mSubscriber, null),
					new java.util.ArrayList<Object>(java.util.List.of(mHeaderFactory.createViaHeader(HOST, mPort, transport != null ? transport : "udp", null))),
					mHeaderFactory.createMaxForwardsHeader(70));
			notify.addHeader(mHeaderFactory.createEventHeader(s.mEvent));
			javax.sip.header.SubscriptionStateHeader state = mHeaderFactory.createSubscriptionStateHeader("active");
			state.setExpires((int) Math.max(1, (s.mExpiresAt - now()) / 1000));
			notify.addHeader(state);
			notify.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress("<sip:" + s.mLogin + "@" + HOST + ":" + mPort + ">")));
			if (contentType.startsWith("multipart/")) {
				notify.addHeader(mHeaderFactory.createRequireHeader("eventlist"));
			}
			notify.setContent(body, (javax.sip.header.ContentTypeHeader) mHeaderFactory.createHeader("Content-Type", contentType));
			mProvider.getNewClientTransaction(notify).sendRequest();
		} catch (Exception e) {
			System.err.println("standin.sip: NOTIFY not sent: " + e);
		}
	}

	/** A siplink command ("SIPLINK_COMMAND : <command> : <arguments>") from the user, answered by a MESSAGE. */
	private synchronized void siplink(String login, String command) {
		String[] fields = command.split(":", 3);
		String name = fields.length > 1 ? fields[1].trim().toLowerCase(java.util.Locale.ROOT) : "";
		String args = fields.length > 2 ? fields[2].trim() : "";
		standin.web.WebServer.Account account = mWeb == null ? null : mWeb.findByLogin(login);
		if (name.equals("get account") && account != null) {
			sendSiplink(login, String.format(java.util.Locale.US, "Account state : %.2f", account.balance));
		} else if (name.equals("check rate") && account != null) {
			String number = args.split(";")[0].replaceAll("[^0-9+]", "").replaceFirst("^(\\+|00)", "");
			String[] rate = mWeb.findRate(number);
			double perMinute = rate == null ? 0 : Double.parseDouble(rate[2]);
			sendSiplink(login, "Rate : " + number + ";" + (rate == null ? ";;;0" : rate[1] + ";" + rate[2] + ";" + rate[3] + ";"
					+ (perMinute > 0 ? (long) Math.floor(account.balance / perMinute) : 0)));
		} else if (name.equals("get sms messages")) {
			StringBuilder xml = new StringBuilder("<sms_messages>");
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yyyy KK:mm:ss aa", java.util.Locale.US);
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			java.util.List<String[]> messages = mOffline.remove(login);
			for (String[] m : messages == null ? java.util.List.<String[]>of() : messages) {
				xml.append("<sms_message><from_number>").append(m[0]).append("</from_number><id_sms>").append(Math.abs(mRandom.nextInt()))
						.append("</id_sms><to_number>").append(m[2]).append("</to_number><delivery_time>")
						.append(format.format(new java.util.Date(Long.parseLong(m[3])))).append("</delivery_time><sms_text>").append(escape(m[4]))
						.append("</sms_text><display_name>").append(escape(m[1])).append("</display_name></sms_message>");
			}
			sendSiplink(login, "SMS messages : " + xml.append("</sms_messages>"));
		} else if (name.equals("get voicemail messages")) {
			StringBuilder xml = new StringBuilder("<voicemail_messages>");
			for (Voicemail v : mVoicemail.getOrDefault(login, java.util.List.of())) {
				xml.append("<voicemail_message><id>").append(v.mId).append("</id><caller_ani>").append(escape(v.mFrom))
						.append("</caller_ani><display_name>").append(escape(v.mName)).append("</display_name><message_type>").append(v.mType)
						.append("</message_type><message_start>").append(v.mStart).append("</message_start><duration>").append(v.mSeconds)
						.append("</duration></voicemail_message>");
			}
			// Escaped, as the list goes in the text of a siplink message.
			sendSiplink(login, "VoiceMail messages : " + escape(xml.append("</voicemail_messages>").toString()));
		} else if (name.equals("set voicemail message type")) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<id>(\\d+)</id><message_type>(\\d)</message_type>").matcher(args);
			if (m.find()) {
				setVoicemailType(login, m.group(1), Integer.parseInt(m.group(2)));
			}
		}
	}

	/** Tells the user the changes in its contacts' matches since last told (siplink "contacts add" and "contacts del"). */
	private synchronized void sendContactMatches(String login) {
		java.util.Set<String> sent = mSentMatches.computeIfAbsent(login, l -> new java.util.HashSet<String>());
		java.util.Set<String> now = new java.util.HashSet<String>();
		for (String[] match : mWeb.getContactMatches(login)) {
			now.add("{\"id\":" + match[0] + ",\"n\":" + match[1] + ",\"l\":" + match[2] + ",\"os\":\"and\"}");
		}
		java.util.Set<String> added = new java.util.HashSet<String>(now), removed = new java.util.HashSet<String>(sent);
		added.removeAll(sent);
		removed.removeAll(now);
		if (!added.isEmpty()) {
			sendSiplink(login, "Contacts add : {\"phones\":[" + String.join(",", added) + "]}");
		}
		if (!removed.isEmpty()) {
			sendSiplink(login, "Contacts del : {\"phones\":[" + String.join(",", removed) + "]}");
		}
		sent.clear();
		sent.addAll(now);
	}

	/** A MESSAGE from the siplink user to the user's device. */
	private void sendSiplink(String login, String text) {
		Binding binding = binding(login);
		if (binding == null) {
			return;
		}
		try {
			String transport = ((SipURI) binding.mContact).getTransportParam();
			Request message = mMessageFactory.createRequest((URI) binding.mContact.clone(), Request.MESSAGE, mProvider.getNewCallId(),
					mHeaderFactory.createCSeqHeader(1L, Request.MESSAGE),
					mHeaderFactory.createFromHeader(mAddressFactory.createAddress("<sip:" + SIPLINK_USER + "@" + HOST + ">"),
							Long.toHexString(mRandom.nextLong())),
					mHeaderFactory.createToHeader(mAddressFactory.createAddress("<sip:" + login + "@" + HOST + ">"), null),
					new java.util.ArrayList<Object>(java.util.List.of(mHeaderFactory.createViaHeader(HOST, mPort, transport != null ? transport : "udp", null))),
					mHeaderFactory.createMaxForwardsHeader(70));
			message.setContent("SIPLINK_COMMAND : " + text + "\r\n", mHeaderFactory.createContentTypeHeader("text", "plain"));
			mProvider.getNewClientTransaction(message).sendRequest();
		} catch (Exception e) {
			System.err.println("standin.sip: siplink message not sent: " + e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
