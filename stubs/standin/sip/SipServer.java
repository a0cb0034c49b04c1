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
 * are passed back;</li>
 * <li>the test extension, answered by the server itself: 200 with SDP, then 200 to anything in
 * the call (ACK is absorbed, BYE ends it);</li>
 * <li>the phone network: a call to int&lt;number&gt; gets 402, as the accounts here have no
 * credit.</li>
 * </ul>
 * SUBSCRIBE and PUBLISH get 489, anything else 405.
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
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			mPort = probe.getLocalPort();
		}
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
			} else if (TEST_EXTENSION.equals(user)) {
				answer(st, request);
			} else if (Request.INVITE.equals(method) && user.startsWith("int")) {
				st.sendResponse(mMessageFactory.createResponse(Response.PAYMENT_REQUIRED, request));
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
}
