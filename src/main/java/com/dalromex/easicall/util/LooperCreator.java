package com.dalromex.easicall.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a thread with its own Looper, for a Handler that works off the calling thread.
 */
public class LooperCreator {

	private final HandlerThread mThread;

	public LooperCreator() {
		mThread = new HandlerThread("LooperCreator");
		mThread.start();
	}

	public Looper getLooper() {
		return mThread.getLooper();
	}

	public Thread getLooperThread() {
		return mThread;
	}
}
