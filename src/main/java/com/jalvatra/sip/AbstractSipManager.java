/*
 * Provides registration bookkeeping and listener fan-out for SIP manager implementations, leaving
 * the audio, call and codec managers abstract. Subclasses report progress through
 * onRegistrationResult, onOpen, onReady and onClose, and each of these notifies every registered
 * SipManagerListener. The registered and registering flags are guarded by the instance monitor;
 * the profile and last status are plain fields.
 */
package com.jalvatra.sip;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractSipManager implements ISipManager
{
    private boolean mRegistered, mRegistractionPending;
    /**
     * Copy-on-write set: listeners can register or unregister while a notification loop runs
     * without breaking the iteration, and adding the same listener twice keeps a single entry.
     */
    private CopyOnWriteArraySet<SipManagerListener> mListeners = new CopyOnWriteArraySet<SipManagerListener>();
    private int mLastRestStatus;
    private SipProfile mSipProfile;

    protected AbstractSipManager()
    {
    }

    @Override
    public void registerListener(SipManagerListener listener)
    {
        if (listener != null)
        {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(SipManagerListener listener)
    {
        if (listener != null)
        {
            mListeners.remove(listener);
        }
    }

    @Override
    public void open(boolean isTriggeredFromPushNotification) throws SipManagerException
    {
    }

    @Override
    public abstract ISipAudioManager getAudioManager();

    @Override
    public abstract ISipCallsManager getCallManager();

    @Override
    public abstract ISipCodecsManager getCodecsManager();

    @Override
    public void close()
    {
    }

    @Override
    public synchronized boolean isRegistered()
    {
        return mRegistered;
    }

    protected synchronized void setRegistered(boolean registered)
    {
        this.mRegistered = registered;
    }

    @Override
    public synchronized boolean isRegistering()
    {
        return mRegistractionPending;
    }

    protected synchronized void setRegistering(boolean pending)
    {
        mRegistractionPending = pending;
    }

    @Override
    public int getLastRegistrationStatus()
    {
        return mLastRestStatus;
    }

    @Override
    public void register(SipProfile profile) throws SipManagerException
    {
        this.mSipProfile = profile;
        // Reset so that the first result after this registration is reported with a previous
        // status of 0.
        mLastRestStatus = 0;
        for (SipManagerListener l : mListeners)
            l.onRegistrationStarted(this);
    }

    @Override
    public void unregister() throws SipManagerException
    {
        // Only clears the stored profile; the registration flags and listeners are left as they
        // are.
        mSipProfile = null;
    }

    @Override
    public SipProfile getSipProfile()
    {
        return mSipProfile;
    }

    protected void onRegistrationResult(int status, String[] regstateInfo)
    {
        Log.d(String.format("SipManager - onRegistrationResult: %d |Extra info: %s", status, Arrays.toString(regstateInfo)));
        synchronized (this)
        {
            setRegistering(false);
            // Only status 200 counts as registered; any other code, including 0, clears the flag.
            setRegistered(status == 200 ? true : false);
        }
        
		if (mRegistered) {
			VippieApplication.getSettings().setWasRegistered(true);
		}
		
        // Listeners get the new status and the previous one, since mLastRestStatus is updated only
        // after this loop. After register, a 401 is reported as (401, 0) and a following 200 as
        // (200, 401).
        for (SipManagerListener l : mListeners)
            l.onRegistrationResult(this, status, mLastRestStatus, regstateInfo);
        mLastRestStatus = status;
    }

    protected void onRegistrationResult(int status)
    {
        // Overload for results that carry no extra registration info.
        onRegistrationResult(status, null);
    }

    protected void onOpen()
    {
        for (SipManagerListener l : mListeners)
            l.onOpen(this);
    }

    protected void onReady()
    {
        for (SipManagerListener l : mListeners)
            l.onReady(this);
    }

    protected void onClose()
    {
        for (SipManagerListener l : mListeners)
            l.onClose(this);
    }

}
