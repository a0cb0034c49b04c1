package com.dalromex.easicall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows that something is going on (a message being sent, the other side typing) with a row of
 * one to three dots that grows while started.
 */
public class SendingIndicator extends TextView {

	private static final int STEP_MS = 400;
	private static final String[] STEPS = { ".", "..", "..." };

	private int mStep;
	private boolean mRunning;

	private final Runnable mNextStep = new Runnable() {
		@Override
		public void run() {
			mStep = (mStep + 1) % STEPS.length;
			setText(STEPS[mStep]);
			postDelayed(this, STEP_MS);
		}
	};

	public SendingIndicator(Context context) {
		super(context);
	}

	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		if (!mRunning) {
			mRunning = true;
			mStep = 0;
			setText(STEPS[0]);
			postDelayed(mNextStep, STEP_MS);
		}
	}

	public void stop() {
		mRunning = false;
		removeCallbacks(mNextStep);
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}
}
