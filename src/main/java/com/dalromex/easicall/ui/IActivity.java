/*
 * Minimal view of a screen for UI helpers: its Context, whether it is finishing, and listeners
 * with an onFinish callback.
 */
package com.dalromex.easicall.ui;

import android.content.Context;

public interface IActivity
{
	public Context getContext();
	public boolean isFinishing();
	
	public void addActivityListener(IActivityListener listener);
	public void removeActivityListener(IActivityListener listener);
	
	public interface IActivityListener
	{
		public void onFinish(IActivity activity);
	}
}
