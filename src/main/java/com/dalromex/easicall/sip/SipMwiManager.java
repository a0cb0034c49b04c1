package com.dalromex.easicall.sip;

import com.jalvatra.sip.ISipMwiManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the voicemail indication listeners and tells them when the manager opens and closes.
 */
public class SipMwiManager implements ISipMwiManager {

	private final CopyOnWriteArraySet<MwiManagerListener> mListeners = new CopyOnWriteArraySet<MwiManagerListener>();
	private boolean mCancel;

	void open() {
		for (MwiManagerListener l : mListeners) {
			l.onMwiOpen(this);
		}
	}

	void close() {
		for (MwiManagerListener l : mListeners) {
			l.onMwiClose();
		}
	}

	@Override
	public void registerListener(MwiManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(MwiManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void setCancel(boolean cancel) {
		mCancel = cancel;
	}
}
