/*
 * Keeps a status ImageView in step with the SIP registration state. The icon is green when
 * registered and gray while registering or not registered. Listener callbacks post their work
 * through a Handler bound to the thread that built this object, so icon changes run on that
 * thread's looper. Callers pair registerSipListener with unregisterSipListener to start and stop
 * events, and may call updateRegistrationStatus directly for an immediate refresh.
 */
package com.dalromex.easicall.dialer;

import android.os.Handler;
import android.widget.ImageView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.jalvatra.sip.ISipManager;

public class StateIconHandler
{

	ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener()
	{
		@Override public void onReady(ISipManager sipManger)
		{
		}//onReady
		@Override public void onOpen(ISipManager sipManager)
		{
			// nothing to do here :)
		}//onOpen

		@Override public void onClose(ISipManager sipManager)
		{
			// Skipped when no icon was given to the constructor; on close it goes straight to the
			// not-registered icon instead of asking the manager.
			if (mIcon != null)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						setStatusIcon(R.string.account_not_registered);
					}//run
				});
			}//if
		}//onClose

		// Only a refresh is posted; the manager is queried when the Runnable runs, so it shows the
		// state at that moment, not at the event.
		@Override public void onRegistrationStarted(ISipManager sipManager)
		{
			if (mIcon != null)
			{

				updateRegistrationStatusByHandler();

			}//if
		}//onRegistrationStarted

		@Override public void onRegistrationResult(ISipManager mSipManager, int result, int result2, String[] cause)
		{
			if (mIcon != null)
			{
				updateRegistrationStatusByHandler();
			}//if
		}//onRegistrationResult
	};//mSipManagerListener

	private ImageView mIcon;
	/**
	 * new Handler() binds to the constructing thread's Looper, so this class must be built on a
	 * thread that has one, normally the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Looked up once at construction; all queries and listener calls use this same instance.
	 */
	private ISipManager mSipManager = VippieApplication.getSipManager();

	public StateIconHandler(ImageView icon)
	{

		mIcon = icon;
	}//StateIconHandler

	private void updateRegistrationStatusByHandler()
	{

		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{

				updateRegistrationStatus();

			}//run
		});
	}//updateRegistrationStatusByHandler

	public void updateRegistrationStatus()
	{

		// Registered is checked first, so if the manager reports both registered and registering
		// the icon is green.
		if (isRegistered())
		{

			setStatusIcon(R.string.account_registered);

		}//if
		else if (isTryingToRegister())
		{

			setStatusIcon(R.string.account_trying_register);

		}//else if
		else
		{

			setStatusIcon(R.string.account_not_registered);

		}//else

	}//updateRegistrationStatus

	/**
	 * Takes a string resource id as a state key, not an image; an id other than the three cases
	 * leaves the icon unchanged.
	 */
	public void setStatusIcon(int resourceId)
	{

		switch (resourceId)
		{

			case R.string.account_registered:
				mIcon.setImageResource(R.drawable.ic_status_green);
				break;

			case R.string.account_trying_register:
				mIcon.setImageResource(R.drawable.ic_status_gray);
				break;

			case R.string.account_not_registered:
				mIcon.setImageResource(R.drawable.ic_status_gray);
				break;
		}//switch

	}//setStatusIcon

	protected final boolean isRegistered()
	{

		return mSipManager.isRegistered();
	}//isRegistered

	protected final boolean isTryingToRegister()
	{

		return mSipManager.isRegistering();
	}//isTryingToRegister

	/**
	 * The same listener object is passed to both register and unregister, so unregistering removes
	 * exactly what was added.
	 */
	public void registerSipListener()
	{

		mSipManager.registerListener(mSipManagerListener);

	}//registerSipListener

	public void unregisterSipListener()
	{

		mSipManager.unregisterListener(mSipManagerListener);

	}//unregisterSipListener
}
