/*
 * Unsubscribes from RLMI presence updates a few seconds after the application goes to the
 * background, and subscribes again when it returns to the foreground. init installs a foreground
 * listener on VippieApplication and registers a broadcast receiver. Background events set a
 * one-shot AlarmManager alarm 3000 ms ahead; foreground events cancel that alarm and subscribe at
 * once. When the alarm broadcast arrives, the receiver unsubscribes and holds a CPU wake lock for
 * ten seconds. release undoes init: it cancels any pending alarm, clears the listener, unregisters
 * the receiver and drops the wake lock.
 */
package com.dalromex.easicall.rlmi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.CpuWakeLock;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ApplicationBackgroundSubscribeHandler {
	
	/**
	 * Defines whether the application unsubscribes from receiving
	 * the presence updates while it is in background.
	 */
	public final static boolean UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND = true;
	
	/**
	 * Milliseconds between a background event and the unsubscribe alarm.
	 */
	public final static int UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY = 3000;
	
	private RlmiPresenceManager mPresenceManager;
	private Context mContext;
	
	
	private UnsubsribeTimerTask mUnsubscribeTimerTask;
	
	/**
	 * Set by init and cleared by release; the foreground listener ignores events while it is
	 * false.
	 */
	private boolean mAreContactsFirstSynced;
	
	private CpuWakeLock mCpuWakeLock;

    private final SubscribeHandlerBroadcastReceiver mReceiver;
	
	public ApplicationBackgroundSubscribeHandler(Context ctx, RlmiPresenceManager pm)
	{
		this.mReceiver = new SubscribeHandlerBroadcastReceiver();
		this.mPresenceManager = pm;
		this.mAreContactsFirstSynced = false;
		this.mContext = ctx;
		this.mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        this.mCpuWakeLock = new CpuWakeLock(ctx);
	}
	
	public void onRegistered(boolean isRegistered){
	}
	
	/**
	 * With UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND true, this reduces to whether the
	 * application is in the foreground.
	 */
	public boolean isSubscribeAllowed(){
		return !ApplicationBackgroundSubscribeHandler.UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND || VippieApplication.isApplicationInForeground();
	}

	
	/**
	 * Cancelling first means that returning to the foreground within the delay stops the pending
	 * unsubscribe.
	 */
	private synchronized void scheduleSubscribeAndCancelScheduledUnsubscribe(){
		this.cancelTimer();
		this.scheduleSubscribe();
	}
	
	private synchronized void scheduleSubscribe(){
		Log.d("AppBackgroundHandler subscribing...");
		this.mPresenceManager.subscribeToResourceList();
	}
	
	/**
	 * Cancelling before starting restarts the countdown, so after several background events the
	 * alarm fires 3000 ms after the latest one.
	 */
	private synchronized void scheduleUnsubscribe()
	{
        int delay = 0;

		delay = ApplicationBackgroundSubscribeHandler.UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY;
		this.cancelTimer();
		this.startTimer(delay);
	}

	/**
	 * Clears mAlarmIntent even when cancel throws, so startTimer can set a new alarm afterwards.
	 */
	private void cancelTimer(){
		if (this.mAlarmIntent != null){
			try {
			    this.mAlarmManager.cancel(this.mAlarmIntent);
			}
			catch (Exception ex)
			{
				Log.w("AppBackgroundHandler cancel alarm intent error: " + ex);
			}
			
			this.mAlarmIntent = null;
			Log.d("AppBackgroundHandler current unsubscribe timer cancelled");
		}
	}
	
	private void startTimer(long delay)
	{
		// Refuses to start while an alarm intent is recorded. The intent stays recorded after the
		// alarm fires until cancelTimer runs, and the only caller runs cancelTimer first.
		if (this.mAlarmIntent == null){
		    try {
		        Log.d(String.format("AppBackgroundHandler unsubscribe will occur in %d ms", delay));
		        
		        Calendar cal = Calendar.getInstance();
		        // Wall-clock trigger time is now plus the delay, e.g. 3000 ms later; RTC_WAKEUP
		        // wakes the device if it is asleep.
		        cal.add(Calendar.MILLISECOND, (int)delay);

		        Intent alarmIntent = new Intent(ACTION_ALARM);
		        // The fixed request code together with FLAG_CANCEL_CURRENT replaces any earlier
		        // pending intent for the same action.
		        PendingIntent pending = PendingIntent.getBroadcast(this.mContext, ApplicationBackgroundSubscribeHandler.ALARM_INTENT_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		        this.mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
		        this.mAlarmIntent = pending;
		    }
		    catch (Exception ex) {
		        Log.w("AppBackgroundHandler start timer error: " + ex);
		        this.mAlarmIntent = null;
		    }
		} else {
		    Log.w("AppBackgroundHandler unsubscribe timer start interrupted - already started");
		}
	}
	
	
	
	/**
	 * The flag is set before the listener is installed, so the first event delivered is acted on.
	 */
	public void init(){
		this.mAreContactsFirstSynced = true;
		this.startListeningForApplicationBackgroundEvents();
		this.mReceiver.register();
	}
	
	public void release(){
		this.mAreContactsFirstSynced = false;
		this.cancelTimer();
		this.stopListeningForApplicationBackgroundEvents();
		this.mReceiver.unregister();
        this.mCpuWakeLock.releaseUntilRefCountIsZero();
	}
	
	private void stopListeningForApplicationBackgroundEvents(){
		VippieApplication.setApplicationForegroundListener(null);
	}
	
	private void startListeningForApplicationBackgroundEvents(){
		VippieApplication.setApplicationForegroundListener(this.foregroundListener);
	}
	
	VippieApplication.ApplicationForegroundListener foregroundListener = new VippieApplication.ApplicationForegroundListener() {
        @Override
        public void onApplicationInForeground(boolean isForeground) {
            if(mAreContactsFirstSynced) {
                if(isForeground) {
                    scheduleSubscribeAndCancelScheduledUnsubscribe();
                } else {
                    scheduleUnsubscribe();
                }
            }
        }
    };
	
	private class UnsubsribeTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			synchronized(ApplicationBackgroundSubscribeHandler.this)
			{
				// Only the task currently recorded in the handler unsubscribes, and it clears that
				// record while holding the handler's lock.
				if (ApplicationBackgroundSubscribeHandler.this.mUnsubscribeTimerTask == this)
				{
					ApplicationBackgroundSubscribeHandler.this.unsubscribeFromPresence();
					ApplicationBackgroundSubscribeHandler.this.mUnsubscribeTimerTask = null;
				}
			}
		}
	}

	private void unsubscribeFromPresence(){
		Log.d("AppBackgroundHandler unsubscribing...");
		this.mPresenceManager.unsubscribeFromResourceList();
	}
	
    private class SubscribeHandlerBroadcastReceiver extends BroadcastReceiver {       

        private void register(){
        	try{
        		IntentFilter intentFilter = new IntentFilter(ACTION_ALARM);
        	    // From Android 13 a runtime-registered receiver must state whether it is exported;
        	    // this one is registered as not exported.
        	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	        mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        	    } else {
        	        mContext.registerReceiver(mReceiver, intentFilter);
        	    }
        	}
        	catch (Exception ex){
        		Log.w("ApplicationBackgroundSubscribeHandler registering receiver error: " + ex);
        	}
        }
        
        private void unregister()
        {
        	try {
        	    // Failures, such as unregistering a receiver that was never registered, are logged
        	    // and ignored.
        	    mContext.unregisterReceiver(mReceiver);
        	}
        	catch (Exception ex){
        		Log.w("ApplicationBackgroundSubscribeHandler unregistering receiver error: " + ex);
        	}
        }

        @Override
        public void onReceive(Context cont, Intent in) {
            // Unsubscribes on every alarm broadcast, whatever the foreground state is at that
            // moment.
            ApplicationBackgroundSubscribeHandler.this.unsubscribeFromPresence();
            // keep the CPU awake long enough for the unsubscribe to be sent
            mCpuWakeLock.acquireForSpecificTimePeriod(TimeUnit.SECONDS.toMillis(10));
        }
    }

    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    private static final int ALARM_INTENT_REQUEST_CODE = 1;
    /**
     * Action string shared by the alarm intent and the receiver's filter: the receiver class's
     * fully qualified name.
     */
    public static final String ACTION_ALARM = SubscribeHandlerBroadcastReceiver.class.getName();

}
