/*
 * Holds the state common to SIP calls: type, lifecycle state, hold, mute, conference membership,
 * media states and timestamps. It forwards each change to one optional SipCallListener. Subclasses
 * drive a call through the protected setters, which store a value and notify the listener only
 * when the value actually changes. State codes are plain ints, 0 IDLE through 5 ENDED as named by
 * getStateDescription. Reaching 4 stamps the confirm time; reaching 5 stamps the end time and
 * writes an entry to the application call log. Signalling operations such as make, accept, end,
 * transfer and conference membership are left abstract.
 */
package com.jalvatra.sip;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.ServiceMediaState;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;

public abstract class AbstractSipCall implements ISipCall
{
    private boolean mIsVideoRequested;

    protected interface SipCallListener
    {
        public void onStateChanged(AbstractSipCall call, int oldState, int newState);

        public void onAudioMediaStateChanged(AbstractSipCall call, int audioState);

        public void onVideoMediaStateChanged(AbstractSipCall call, int videoState);

        public void onNotifyRemoteVideoOffer(AbstractSipCall call);

        public void onDTMFSend(AbstractSipCall call, String digits);

        public void onConference(AbstractSipCall call, boolean state);

        public void onMuteChanged(AbstractSipCall call, boolean state);
    }

    private int mId;
    private SipCallListener mListener;
    private SipUri mUri;
    /**
     * mType uses 0 for incoming, 1 for outgoing and 2 for conference, as tested by isIncomingCall,
     * isOutgoingCall and isConferenceCall; mState starts at 0, which getStateDescription names
     * IDLE.
     */
    private int mType, mState = 0;
    private boolean mMute, mHold;
    private int mVideoMediaState, mAudioMediaState;
    private boolean mConference, mConfirmed;
    /**
     * Times in epoch milliseconds; mConfirmTime and mEndTime stay 0 until states 4 and 5, and
     * getCallDuration treats 0 as not yet set.
     */
    private long mStartTime, mConfirmTime, mEndTime;
    AbstractSipCall mParentCall;
    /**
     * Last SIP status code stored by subclasses through setLastStatus; getLastError exposes it
     * only in the error range.
     */
    protected int mLastStatus;

    /**
     * The start time is taken at construction, so it counts from when this object was created, not
     * from confirmation.
     */
    protected AbstractSipCall(int type)
    {
        this.mType = type;
        this.mVideoMediaState = 0;
        this.mAudioMediaState = 0;
        this.mHold = false;
        this.mMute = false;
        this.mStartTime = Calendar.getInstance().getTimeInMillis();
        this.mConfirmTime = 0;
        this.mEndTime = 0;
    }

    @Override
    public int getType()
    {
        return mType;
    }

    @Override
    public int getState()
    {
        return mState;
    }

    protected void setLastStatus(int code)
    {
        mLastStatus = code;
    }

    @Override
    public int getLastError()
    {
        // Codes below 400 are reported as no error: 180 gives 0, while 486 gives 486.
        return mLastStatus >= 400 ? mLastStatus : 0;
    }

    @Override
    public int getVideoMediaState()
    {
        return mVideoMediaState;
    }

    @Override
    public int getAudioMediaState()
    {
        return mAudioMediaState;
    }

    @Override
    public boolean isVideoActive()
    {
        // Returns false here, which also makes toggleVideoStream request ACTIVE every time unless
        // a subclass overrides this.
        return false;
    }
    
    @Override
    public boolean wasVideoActive() {
    	return false;
    }

    @Override
    public boolean isLocalHeld()
    {
        return mHold;
    }

    @Override
    public boolean isRemoteHeld()
    {
        // Counts as held by the remote side when not held locally and the audio media state is
        // anything other than 1, so a new call whose audio state is still 0 also reports true.
        return !mHold && mAudioMediaState != 1;
    }

    @Override
    public boolean isMuted()
    {
        return mMute;
    }

    @Override
    public boolean hasBeenConfimed()
    {
        return mConfirmed;
    }

    @Override
    public boolean inConference()
    {
        return mConference;
    }

    @Override
    public long getStartTime()
    {
        return mStartTime;
    }

    @Override
    public long getConfirmTime()
    {
        return mConfirmTime;
    }

    @Override
    public long getEndTime()
    {
        return mEndTime;
    }

    @Override
    public int getCallDuration()
    {
        // Without confirmation there is no talk time, so unanswered or still-ringing calls report
        // 0.
        if (mConfirmTime == 0)
            return 0;

        if (mEndTime != 0)
        {
            // Whole seconds, truncated: confirm at 10000 ms and end at 72500 ms gives 62500 / 1000
            // = 62.
            return (int) ((mEndTime - mConfirmTime) / 1000);
        } 
        else
        {
            // The call is still running, so the duration grows with the current clock.
            long now = Calendar.getInstance().getTimeInMillis();
            return (int) ((now - mConfirmTime) / 1000);
        }
    }

    @Override
    public boolean isIncoming()
    {
        return mState == 1;
    }

    @Override
    public boolean isDialing()
    {
        return mState == 2;
    }

    @Override
    public boolean isRinging()
    {
        return mState == 3;
    }

    @Override
    public boolean isConfirmed()
    {
        return mState == 4;
    }

    @Override
    public boolean isEnded()
    {
        return mState == 5;
    }

    @Override
    public SipUri getUri()
    {
        return mUri;
    }

    @Override
    public boolean isOutgoingCall()
    {
        return mType == 1;
    }

    @Override
    public boolean isIncomingCall()
    {
        return mType == 0;
    }

    @Override
    public boolean isConferenceCall()
    {
        return mType == 2;
    }

    protected void setListener(SipCallListener listener)
    {
        this.mListener = listener;
    }

    public abstract int make() throws SipCallException;

    public abstract void accept(boolean withVideo) throws SipCallException;

    public abstract void end() throws SipCallException;

    public abstract void transfer(SipUri destination) throws SipCallException;

    public abstract void transfer(AbstractSipCall dstCall) throws SipCallException;
 

    /**
     * Does nothing when the state is unchanged, so a repeated 4 does not reset the confirm time
     * and a repeated 5 does not log the call twice.
     */
    protected void setState(int newState)
    {
        int oldState = mState;
        if (oldState != newState)
        {
            mState = newState;
            if (mState == 4)
            {
                mConfirmTime = Calendar.getInstance().getTimeInMillis();
                mConfirmed = true;
            } 
            else if (mState == 5)
            {
                // The end time is set before the log entry so that getCallDuration uses this fixed
                // end time rather than the running clock.
                mEndTime = Calendar.getInstance().getTimeInMillis();
                int callType = getCallState();
                VippieApplication.getCallLog().add(
                        getUri(), 
                        callType,
                        getCallDuration(),
                        new Date(getStartTime()));
            }

            
            // The listener is told last, after the timestamps and the call log entry are in place.
            onStateChanged(oldState, mState);
        }
    }

    // call log type: 0 incoming, 1 outgoing, 2 missed, 3 cancelled
    private int getCallState()
    {
        // For type 0 a confirmed call is logged as 0 and an unconfirmed one as 2; every other
        // type, including conference type 2, maps to 1 or 3 in the same way.
        boolean isMissed = getType() == 0;
        int callType;
        if (isMissed)
        {
            callType = hasBeenConfimed() ? 0 : 2;
        } 
        else
        {
            callType = hasBeenConfimed() ? 1 : 3;
        }
        return callType;
    }

    public void setHold(boolean state) throws SipCallException
    {
        // Only the local flag changes; the listener gets an audio media callback carrying the
        // current, unchanged audio state.
        if (mHold != state)
        {
            mHold = state;
            onAudioMediaStateChanged(mAudioMediaState);
        }
    }

    public void toggleVideoStream() throws SipCallException
    {
        setVideoMediaState(isVideoActive() ? ServiceMediaState.NONE : ServiceMediaState.ACTIVE);
    }

    protected void setMute(boolean state) throws SipCallException
    {
        if (mMute != state)
        {
            mMute = state;
            onMuteChanged(state);
        }
    }

    protected void setVideoMediaState(int state)
    {
        if (mVideoMediaState != state)
        {
            mVideoMediaState = state;
            onVideoMediaStateChanged(state);
        }
    }

    protected void setAudioMediaState(int state)
    {
        if (mAudioMediaState != state)
        {
            mAudioMediaState = state;
            // While in a conference, each audio state change runs addToConference again; a failure
            // is only logged, so the listener is still notified.
            if (inConference())
                try
                {
                    addToConference();
                } 
                catch (SipCallException e)
                {
                    Log.e(e);
                }
            onAudioMediaStateChanged(state);
        }
    }

    protected void notifyRemoteVideoOffer()
    {
        onNotifyRemoteVideoOffer();
    }

    protected void setUri(SipUri destination)
    {
        this.mUri = destination;
    }

    public void sendDTMF(String digits) throws SipCallException
    {
        onDTMFSend(digits);
    }

    protected void setConference(boolean state) throws SipCallException
    {
        if (mConference != state)
        {
            mConference = state;
            onConference(state);
        }
        // removeFromConference runs whenever state is false, even if the call was never in a
        // conference, so subclass implementations are called for redundant removals too.
        if (!state)
            removeFromConference();
    }

    protected AbstractSipCall getParent()
    {
        return mParentCall;
    }

    protected void setParent(AbstractSipCall call)
    {
        this.mParentCall = call;
    }

    protected boolean canReplaceExistingCall()
    {
        return false;
    }

    protected void onStateChanged(int oldState, int newState)
    {
        Log.d(String.format("AbstractSipCall onStateChanged %s->%s", getStateDescription(oldState), getStateDescription(newState)));
        if (mListener != null)
            mListener.onStateChanged(this, oldState, newState);
    }

    protected void onMuteChanged(boolean state)
    {
        if (mListener != null)
            mListener.onMuteChanged(this, state);
    }

    protected void onVideoMediaStateChanged(int state)
    {
        if (mListener != null)
            mListener.onVideoMediaStateChanged(this, state);
    }

    protected void onAudioMediaStateChanged(int state)
    {
        if (mListener != null)
            mListener.onAudioMediaStateChanged(this, state);
    }

    protected void onNotifyRemoteVideoOffer()
    {
        if (mListener != null)
            mListener.onNotifyRemoteVideoOffer(this);
    }

    protected void onDTMFSend(String digits)
    {
        if (mListener != null)
            mListener.onDTMFSend(this, digits);
    }

    protected void onConference(boolean state)
    {
        if (mListener != null)
            mListener.onConference(this, state);
    }

    public abstract void addToConference() throws SipCallException;

    public abstract void removeFromConference() throws SipCallException;

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("SipCall(");
        sb.append("number=").append(mUri).append(" ");
        sb.append("state=").append(getStateDescription(mState)).append(")");
        return sb.toString();
    }

    /**
     * Names the state codes used by setState and the isIncoming through isEnded checks; anything
     * outside 0 to 5 gives "INVALID!!!".
     */
    public static String getStateDescription(int state)
    {
        String st;
        switch (state)
        {
            case 0:
                st = "IDLE";
                break;
            case 1:
                st = "INCOMING";
                break;
            case 2:
                st = "DIALING";
                break;
            case 3:
                st = "RINGING";
                break;
            case 4:
                st = "CONFIRMED";
                break;
            case 5:
                st = "ENDED";
                break;
            default:
                st = "INVALID!!!";
        }
        return st;
    }

	@Override
	public boolean isVideoRequested()
	{
		return mIsVideoRequested;
	}

	protected void setVideoRequested(boolean isVideoRequested)
	{
		this.mIsVideoRequested = isVideoRequested;
	}

	@Override
	public boolean isRecording()
	{
		return false;
	}
	
	@Override
	public int getId() {
		return mId;
	}
	protected void setId(int value) {
		mId = value;
	}

	/**
	 * These package-private setters write the timestamps and the confirmed flag directly,
	 * bypassing setState, so they trigger no listener call and no call log entry.
	 */
	void setConfirmTime(long timeInMillis) {
		mConfirmTime = timeInMillis;
	}
	void setConfirmed(boolean b) {
		mConfirmed = b;
	}
	void setEndTime(long timeInMillis) {
		mEndTime = timeInMillis;
	}


}
