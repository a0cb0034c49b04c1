package com.jalvatra.sip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Confirmed calls joined together. It is confirmed from the start and stands for its calls in the
 * calls list; hold, DTMF and hang-up apply to each of them. It is never placed, answered or
 * transferred itself.
 */
public class ConferenceCall extends AbstractSipCall {

	private final List<AbstractSipCall> mCalls = new CopyOnWriteArrayList<AbstractSipCall>();

	ConferenceCall() {
		super(2);
		// The executor keys its threads by address, so the conference has one of its own.
		setUri(new SipUri("conference", ""));
		setState(4);
	}

	public int getCallsCount() {
		return mCalls.size();
	}

	public ISipCall getCall(int index) {
		return mCalls.get(index);
	}

	List<AbstractSipCall> getCalls() {
		return mCalls;
	}

	void add(AbstractSipCall call) {
		mCalls.add(call);
	}

	boolean remove(AbstractSipCall call) {
		return mCalls.remove(call);
	}

	@Override
	public int make() throws SipCallException {
		throw new SipCallException("A conference is made of calls in progress");
	}

	@Override
	public void accept(boolean withVideo) throws SipCallException {
		throw new SipCallException("A conference is made of calls in progress");
	}

	@Override
	public void end() throws SipCallException {
		for (AbstractSipCall call : mCalls) {
			call.end();
		}
	}

	@Override
	public void transfer(SipUri destination) throws SipCallException {
		throw new SipCallException("A conference cannot be transferred");
	}

	@Override
	public void transfer(AbstractSipCall dstCall) throws SipCallException {
		throw new SipCallException("A conference cannot be transferred");
	}

	@Override
	public void toggleVideoStream() throws SipCallException {
		throw new SipCallException("A conference has no video");
	}

	@Override
	public void setHold(boolean state) throws SipCallException {
		for (AbstractSipCall call : mCalls) {
			call.setHold(state);
		}
		super.setHold(state);
	}

	@Override
	public void sendDTMF(String digits) throws SipCallException {
		for (AbstractSipCall call : mCalls) {
			call.sendDTMF(digits);
		}
	}

	@Override
	public void addToConference() throws SipCallException {
		for (AbstractSipCall call : mCalls) {
			call.addToConference();
		}
	}

	@Override
	public void removeFromConference() throws SipCallException {
		for (AbstractSipCall call : mCalls) {
			call.removeFromConference();
		}
	}

	@Override
	public String getCallInfoFromPJSIP() {
		StringBuilder sb = new StringBuilder(toString());
		for (AbstractSipCall call : mCalls) {
			sb.append('\n').append(call.getCallInfoFromPJSIP());
		}
		return sb.toString();
	}
}
