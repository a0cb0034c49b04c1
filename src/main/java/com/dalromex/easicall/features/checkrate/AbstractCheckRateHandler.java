package com.dalromex.easicall.features.checkrate;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners, shared by the check-rate handlers; results are handed to them on the main thread.
 */
abstract class AbstractCheckRateHandler implements ICheckRateHandler {

	private final List<ICheckRateListener> mListeners = new CopyOnWriteArrayList<ICheckRateListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void registerListener(ICheckRateListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Tells the listeners the rate, or an error when it is null.
	 */
	protected void onResult(final RateInfo info) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ICheckRateListener l : mListeners) {
					if (info != null) {
						l.onCheckRate(info);
					} else {
						l.onError();
					}
				}
			}
		});
	}
}
