package com.dalromex.easicall.dialer;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sip.*;
import javax.sip.address.AddressFactory;
import javax.sip.header.*;
import javax.sip.message.*;

/**
 * A far-end SIP user agent for the call tests: calls through the SIP stand-in and answers what comes
 * in the call with 200, a video offer with video, and a REFER with 202 and the NOTIFY of a transfer
 * that succeeded.
 */
public class Peer implements SipListener {
	final AddressFactory af = new AddressFactoryImpl();
	final HeaderFactory hf = new HeaderFactoryImpl();
	final MessageFactory mf = new MessageFactoryImpl();
	final SipStack stack;
	final SipProvider provider;
	final int port;
	/**
	 * 0 until an INVITE response arrives; volatile because the stack's thread writes it while a
	 * test's wait reads it.
	 */
	volatile int lastStatus;
	/**
	 * The dialog of call()'s transaction at first, replaced by the one on the 200; bye() and the
	 * NOTIFY after a REFER use it, so both need call() first.
	 */
	volatile Dialog dialog;
	/**
	 * Kept so cancel() can build a CANCEL for this INVITE.
	 */
	ClientTransaction invite;
	/**
	 * Every request received, ACKs included, in order of arrival; guarded by synchronizing on the
	 * list.
	 */
	final List<Request> received = new ArrayList<>();
	/**
	 * Offers a single audio stream, PCMU at port 40000 on localhost.
	 */
	public static final String SDP = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";

	public Peer() throws Exception {
		// Binds to port 0 to have the system pick a free port, then closes the socket so the stack
		// can bind it; the port also makes the stack's name differ between peers.
		try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "peer" + port);
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		stack = new SipStackImpl(p);
		provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
		// The listener is added before start(), so no event arrives before this peer can handle
		// it.
		provider.addSipListener(this);
		stack.start();
	}

	public void call(String user, int serverPort) throws Exception {
		// The Request-URI targets the user at the server's port. The From has the display name
		// Peer, user 5551234 and a tag built from the port. The To has no tag, as for a new
		// dialog.
		Request r = mf.createRequest(af.createURI("sip:" + user + "@127.0.0.1:" + serverPort), Request.INVITE, provider.getNewCallId(),
				hf.createCSeqHeader(1L, Request.INVITE), hf.createFromHeader(af.createAddress("\"Peer\" <sip:5551234@127.0.0.1:" + port + ">"), "t" + port),
				hf.createToHeader(af.createAddress("sip:" + user + "@127.0.0.1"), null),
				new ArrayList<>(List.of(hf.createViaHeader("127.0.0.1", port, "udp", null))), hf.createMaxForwardsHeader(70));
		// Contact names this peer's port, so later requests in the dialog, such as a re-INVITE,
		// BYE or REFER, come here.
		r.addHeader(hf.createContactHeader(af.createAddress("sip:5551234@127.0.0.1:" + port)));
		r.setContent(SDP, hf.createContentTypeHeader("application", "sdp"));
		invite = provider.getNewClientTransaction(r);
		// Taken before sending; processResponse replaces it once the call is answered.
		dialog = invite.getDialog();
		invite.sendRequest();
	}

	/** Hangs up the call before it is answered. */
	public void cancel() throws Exception {
		// The CANCEL is built from the INVITE's transaction and sent in a new one, so call() must
		// have run.
		provider.getNewClientTransaction(invite.createCancel()).sendRequest();
	}

	public void bye() throws Exception {
		// Built by the dialog, so it carries the dialog's Call-ID, tags and next CSeq; this needs
		// the answered dialog.
		ClientTransaction ct = provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
		dialog.sendRequest(ct);
	}

	/** True once a request of the method has come whose text has a match of the pattern. */
	public boolean got(String method, String pattern) {
		// find() searches the request's whole text, headers and body, so a line such as a=sendonly
		// matches anywhere.
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
		synchronized (received) {
			return received.stream().anyMatch(r -> r.getMethod().equals(method) && p.matcher(r.toString()).find());
		}
	}

	public void stop() {
		stack.stop();
	}

	@Override
	public void processRequest(RequestEvent e) {
		Request r = e.getRequest();
		// Recorded before any reply, so got() also sees ACKs.
		synchronized (received) { received.add(r); }
		// An ACK takes no response in SIP.
		if (Request.ACK.equals(r.getMethod())) return;
		try {
			// Uses the transaction the stack already has for the request, or else makes a new one
			// to answer through.
			ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r);
			boolean refer = Request.REFER.equals(r.getMethod());
			// REFER gets 202 Accepted and every other method 200 OK.
			Response resp = mf.createResponse(refer ? 202 : 200, r);
			if (Request.INVITE.equals(r.getMethod())) {
				resp.addHeader(hf.createContactHeader(af.createAddress("sip:5551234@127.0.0.1:" + port)));
				// Video is answered only if the offer has an m=video line whose port starts with 1
				// to 9, so not port 0; (?s) lets .* cross line breaks.
				boolean video = r.toString().matches("(?s).*m=video [1-9].*");
				resp.setContent(SDP + (video ? "m=video 40002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : ""),
						hf.createContentTypeHeader("application", "sdp"));
			}
			st.sendResponse(resp);
			// After accepting a REFER, reports the transfer as done: a NOTIFY for the refer event,
			// with the subscription terminated and a sipfrag body of 200 OK.
			if (refer) {
				Request notify = dialog.createRequest(Request.NOTIFY);
				notify.addHeader(hf.createEventHeader("refer"));
				notify.addHeader(hf.createSubscriptionStateHeader("terminated"));
				notify.setContent("SIP/2.0 200 OK\r\n", hf.createContentTypeHeader("message", "sipfrag"));
				dialog.sendRequest(provider.getNewClientTransaction(notify));
			}
		} catch (Exception ex) {
			// Errors are printed, not thrown, because the stack's thread is the caller.
			ex.printStackTrace();
		}
	}

	@Override
	public void processResponse(ResponseEvent e) {
		Response r = e.getResponse();
		CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		// Only INVITE responses count; responses to BYE, CANCEL or NOTIFY leave lastStatus alone.
		if (Request.INVITE.equals(cseq.getMethod())) {
			lastStatus = r.getStatusCode();
			if (r.getStatusCode() == 200) {
				try {
					// Takes the dialog from the event, or from the client transaction when the
					// event has none.
					Dialog d = e.getDialog() != null ? e.getDialog() : e.getClientTransaction().getDialog();
					dialog = d;
					// The ACK carries the INVITE's CSeq number and confirms the call.
					d.sendAck(d.createAck(cseq.getSeqNumber()));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * These events are ignored; the peer does nothing when they arrive.
	 */
	@Override public void processTimeout(TimeoutEvent e) {}
	@Override public void processIOException(IOExceptionEvent e) {}
	@Override public void processTransactionTerminated(TransactionTerminatedEvent e) {}
	@Override public void processDialogTerminated(DialogTerminatedEvent e) {}
}
