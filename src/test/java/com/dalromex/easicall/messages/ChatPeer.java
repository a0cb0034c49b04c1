/*
 * Acts as a second SIP user for the chat tests, built on JAIN-SIP over UDP on 127.0.0.1. The
 * constructor creates and starts a stack on a free port, register sends REGISTER, and
 * processResponse answers the server's 401 digest challenge with an authorized REGISTER. The send,
 * call and typing methods each build their request through request(), which shares one CSeq
 * counter with the listener thread. Each request that comes in is recorded in received before it
 * is answered, and got() reads that list back by method. The public volatile flags let a test
 * switch the replies while the stack is running.
 */
package com.dalromex.easicall.messages;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.*;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.*;

/**
 * The other user of the chat tests, a JAIN-SIP user agent: registers a login with the SIP
 * stand-in, sends MESSAGE and INFO through it, answers what it gets with 200 and keeps it, and
 * confirms each marked message with its mark alone, as the app does. It calls, and is busy (486)
 * for calls that come in.
 */
public class ChatPeer implements SipListener {
	final AddressFactory af = new AddressFactoryImpl();
	final HeaderFactory hf = new HeaderFactoryImpl();
	final MessageFactory mf = new MessageFactoryImpl();
	final SipStack stack;
	final SipProvider provider;
	final String login, password;
	/**
	 * port is the local UDP port this peer listens on; server is the SIP server's port, and every
	 * request is addressed to it.
	 */
	final int port, server;
	/** "METHOD body" of each request got, in order. */
	final List<String> received = new ArrayList<>();
	/**
	 * Content type of the last request that came in, as "type/subtype", or null if that request
	 * had no Content-Type header.
	 */
	volatile String lastContentType;
	/**
	 * When false, MESSAGEs that come in are not confirmed with their mark.
	 */
	volatile boolean confirm = true;
	/** Answers 200 only after its confirmation has gone. */
	volatile boolean answerLate;
	/** The user can't be reached: messages are turned down with 480. */
	volatile boolean away;
	/**
	 * Expires value put on the next REGISTER; volatile because the listener thread builds
	 * REGISTERs too.
	 */
	private volatile int expires;
	/**
	 * Shared by every request this peer sends, and advanced only inside the synchronized
	 * request().
	 */
	private long cseq = 1;

	public ChatPeer(String login, String password, int serverPort) throws Exception {
		this.login = login;
		this.password = password;
		server = serverPort;
		// Binding port 0 lets the OS pick a free port; the socket is closed right away so the
		// stack can listen on that port.
		try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
		Properties p = new Properties();
		// A stack name built from the port gives each instance its own name, so two peers can run
		// in one test.
		p.setProperty("javax.sip.STACK_NAME", "chat" + port);
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		stack = new SipStackImpl(p);
		provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
		provider.addSipListener(this);
		stack.start();
	}

	/** Registers for that many seconds; 0 unregisters. */
	public void register(int seconds) throws Exception {
		expires = seconds;
		// The first REGISTER carries no credentials; the server's 401 is handled in
		// processResponse.
		provider.getNewClientTransaction(request(Request.REGISTER, "sip:127.0.0.1:" + server, login)).sendRequest();
	}

	/** A MESSAGE to the user, through the stand-in. */
	public void send(String to, String contentType, String body) throws Exception {
		Request r = request(Request.MESSAGE, "sip:" + to + "@127.0.0.1:" + server, to);
		// contentType must contain a slash: "text/plain" splits into "text" and "plain", while a
		// type without one throws ArrayIndexOutOfBoundsException.
		String[] type = contentType.split("/");
		r.setContent(body, hf.createContentTypeHeader(type[0], type[1]));
		provider.getNewClientTransaction(r).sendRequest();
	}

	/** Calls the user through the stand-in with an audio offer; an answer is acknowledged. */
	public void call(String to) throws Exception {
		Request r = request(Request.INVITE, "sip:" + to + "@127.0.0.1:" + server, to);
		// Reuses the audio SDP offer of the dialer tests' Peer; the app's 200 is acknowledged in
		// processResponse.
		r.setContent(com.dalromex.easicall.dialer.Peer.SDP, hf.createContentTypeHeader("application", "sdp"));
		provider.getNewClientTransaction(r).sendRequest();
	}

	/** The typing state, as an INFO outside any call. */
	public void typing(String to, boolean start) throws Exception {
		Request r = request(Request.INFO, "sip:" + to + "@127.0.0.1:" + server, to);
		// The body is the app's own start or stop constant, under the content type
		// info/typing+xml.
		r.setContent(start ? MessagesActivity.TYPING_START : MessagesActivity.TYPING_STOP, hf.createContentTypeHeader("info", "typing+xml"));
		provider.getNewClientTransaction(r).sendRequest();
	}

	/** The bodies of the requests of this method got so far. */
	public List<String> got(String method) {
		List<String> bodies = new ArrayList<>();
		synchronized (received) {
			for (String r : received) {
				// Matches the "METHOD " prefix and strips it: for the method "MESSAGE", the entry
				// "MESSAGE ~m1~" gives "~m1~". The result is a new list, so callers read it
				// without holding the lock.
				if (r.startsWith(method + " ")) bodies.add(r.substring(method.length() + 1));
			}
		}
		return bodies;
	}

	public void stop() {
		stack.stop();
	}

	/**
	 * Synchronized because both the test thread and the SIP listener thread build requests, and
	 * each request takes the next CSeq. Each call gets a new Call-ID and a From tag taken from
	 * nanoTime.
	 */
	private synchronized Request request(String method, String uri, String toUser) throws Exception {
		Request r = mf.createRequest(af.createURI(uri), method, provider.getNewCallId(), hf.createCSeqHeader(cseq++, method),
				hf.createFromHeader(af.createAddress("sip:" + login + "@127.0.0.1"), "f" + System.nanoTime()),
				hf.createToHeader(af.createAddress("sip:" + toUser + "@127.0.0.1"), null),
				new ArrayList<>(List.of(hf.createViaHeader("127.0.0.1", port, "udp", null))), hf.createMaxForwardsHeader(70));
		// The Contact carries this peer's port, so the server can route requests back to it.
		r.addHeader(hf.createContactHeader(af.createAddress("sip:" + login + "@127.0.0.1:" + port)));
		if (Request.REGISTER.equals(method)) {
			r.addHeader(hf.createExpiresHeader(expires));
		}
		return r;
	}

	@Override
	public void processRequest(RequestEvent e) {
		Request r = e.getRequest();
		// A request without a body is recorded with an empty body, as "INFO " for example.
		String body = r.getRawContent() == null ? "" : new String(r.getRawContent(), java.nio.charset.StandardCharsets.UTF_8);
		ContentTypeHeader type = (ContentTypeHeader) r.getHeader(ContentTypeHeader.NAME);
		lastContentType = type == null ? null : type.getContentType() + "/" + type.getContentSubType();
		// The request is recorded before any reply, so a test that sees it in got() may not yet
		// see the response it was given.
		synchronized (received) { received.add(r.getMethod() + " " + body); }
		try {
			ServerTransaction st = provider.getNewServerTransaction(r);
			// Only MESSAGE is turned down when away; INFO still gets 200.
			if (away && Request.MESSAGE.equals(r.getMethod())) {
				st.sendResponse(mf.createResponse(480, r));
				return;
			}
			if (Request.INVITE.equals(r.getMethod())) {
				// Incoming calls are always refused as busy.
				st.sendResponse(mf.createResponse(486, r));
				return;
			}
			if (!answerLate) st.sendResponse(mf.createResponse(200, r));
			// Finds the first ~mark~ in the body. For "~7f3a-1~Hi ~~ you" it matches "~7f3a-1~"
			// with end 8, which is less than the length, so the mark is sent back.
			Matcher mark = Pattern.compile("~[0-9A-Za-z-]+~").matcher(body);
			// The end < length check leaves out a body that is only a mark, which is itself a
			// confirmation, so two peers never confirm each other's confirmations.
			if (confirm && Request.MESSAGE.equals(r.getMethod()) && mark.find() && mark.end() < body.length()) {
				// The confirmation goes to the user in the request's From URI, as plain text
				// holding the mark alone.
				send(((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser(), "text/plain", mark.group());
			}
			if (answerLate) {
				// The 200 goes out after the confirmation MESSAGE, so the app sees the delivery
				// before the result of its own send.
				Thread.sleep(400);
				st.sendResponse(mf.createResponse(200, r));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void processResponse(ResponseEvent e) {
		Response r = e.getResponse();
		CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		// Only a 200 to our INVITE needs an ACK, which is sent on the dialog with the INVITE's
		// CSeq number.
		if (r.getStatusCode() == 200 && Request.INVITE.equals(cseq.getMethod())) {
			try {
				e.getDialog().sendAck(e.getDialog().createAck(cseq.getSeqNumber()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		WWWAuthenticateHeader www = (WWWAuthenticateHeader) r.getHeader(WWWAuthenticateHeader.NAME);
		// Every other response is ignored unless it is a 401 that carries a challenge; any such
		// 401 is answered with a REGISTER, whatever request it answers.
		if (r.getStatusCode() != 401 || www == null) return;
		try {
			// The retry is a new REGISTER with a new Call-ID and the next CSeq, and it uses the
			// current expires.
			Request register = request(Request.REGISTER, "sip:127.0.0.1:" + server, login);
			AuthorizationHeader auth = hf.createAuthorizationHeader("Digest");
			auth.setUsername(login);
			auth.setRealm(www.getRealm());
			auth.setNonce(www.getNonce());
			auth.setURI(register.getRequestURI());
			String ha1 = md5(login + ":" + www.getRealm() + ":" + password);
			// Digest without qop: response = MD5(HA1 ":" nonce ":" MD5("REGISTER:" uri)), where
			// HA1 = MD5(login ":" realm ":" password).
			auth.setResponse(md5(ha1 + ":" + www.getNonce() + ":" + md5("REGISTER:" + register.getRequestURI())));
			register.addHeader(auth);
			provider.getNewClientTransaction(register).sendRequest();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String md5(String text) throws Exception {
		// BigInteger with signum 1 reads the digest as positive and drops leading zero bytes;
		// %032x pads the result back to 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	@Override public void processTimeout(TimeoutEvent e) {}
	@Override public void processIOException(IOExceptionEvent e) {}
	@Override public void processTransactionTerminated(TransactionTerminatedEvent e) {}
	@Override public void processDialogTerminated(DialogTerminatedEvent e) {}
}
