/*
 * Base screen that marks the application as in the foreground on resume and out of it on pause,
 * and calls each registered listener's onFinish when the screen finishes.
 */
package com.dalromex.easicall;

import android.app.Activity;
import android.content.Context;

import com.dalromex.easicall.ui.IActivity;

import java.util.ArrayList;

/**
 * Base of the application's screens: reports foreground changes to VippieApplication and tells its
 * listeners when it finishes.
 */
public class VippieActivity extends Activity implements IActivity {

	private final ArrayList<IActivityListener> mListeners = new ArrayList<IActivityListener>();

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.onActivityForeground(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VippieApplication.onActivityForeground(false);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void finish() {
		super.finish();
		// Iterates over a copy, so a listener may remove itself in onFinish without a
		// ConcurrentModificationException.
		for (IActivityListener listener : new ArrayList<IActivityListener>(mListeners)) {
			listener.onFinish(this);
		}
	}
}
