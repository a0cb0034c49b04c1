/*
 * Wraps a bare Context as an IActivity that never reports finishing and ignores listeners, so
 * dialogs tied to it are never dismissed on finish.
 */
package com.dalromex.easicall.ui;

import android.content.Context;

public class ActivityStub implements IActivity
{
	private Context mContext;
	
	public ActivityStub(Context context) 
	{
		mContext = context;
	}
	
	@Override
	public Context getContext()
	{
		return mContext;
	}
	
	@Override
	public boolean isFinishing()
	{
		return false;
	}
	
	@Override
	public void addActivityListener(IActivityListener listener)
	{
	}
	
	@Override
	public void removeActivityListener(IActivityListener listener)
	{
	}
}
