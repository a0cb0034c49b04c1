package com.dalromex.easicall.features.balance;

import android.os.Handler;
import android.os.Looper;

import com.jalvatra.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The listeners and the last balance, shared by the balance handlers.
 */
abstract class AbstractBalanceHandler implements IBalanceHandler {

	private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:[.,]\\d+)?");

	private final List<IBalanceListener> mListeners = new CopyOnWriteArrayList<IBalanceListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile String mCurrentBalance;

	@Override
	public void registerListener(IBalanceListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public String getCurrentBalance() {
		return mCurrentBalance;
	}

	/**
	 * The first number in the text ("12,34 USD" gives "12.34"), or null without one.
	 */
	static String findBalance(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = NUMBER.matcher(text);
		return m.find() ? m.group().replace(',', '.') : null;
	}

	/**
	 * Keeps the balance found in the text and tells the listeners, or reports an error.
	 */
	protected void onBalanceText(String text) {
		final String balance = findBalance(text);
		if (balance != null) {
			mCurrentBalance = balance;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (IBalanceListener l : mListeners) {
					if (balance != null) {
						l.onBalance(balance);
					} else {
						l.onError();
					}
				}
			}
		});
	}

	/**
	 * Runs a web request off the calling thread, handing its reply text to onBalanceText.
	 */
	protected void requestInBackground(final BalanceRequest request) {
		new Thread("balance") {
			@Override
			public void run() {
				String reply = null;
				try {
					reply = request.request();
				} catch (Exception e) {
					Log.w("Balance request failed: " + e);
				}
				onBalanceText(reply);
			}
		}.start();
	}

	interface BalanceRequest {
		String request() throws Exception;
	}
}
