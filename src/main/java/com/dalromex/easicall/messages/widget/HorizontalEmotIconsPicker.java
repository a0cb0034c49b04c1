/*
 * Wraps one EmotIconsPicker, laid out as a single horizontal row, in a sideways scroller and
 * forwards the listener to it.
 */
package com.dalromex.easicall.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The emoticons row, scrolled sideways.
 */
public class HorizontalEmotIconsPicker extends HorizontalScrollView {

	private final EmotIconsPicker mPicker;

	public HorizontalEmotIconsPicker(Context context) {
		this(context, null);
	}

	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the scroller gets the XML attributes; the inner picker is built without them.
		mPicker = new EmotIconsPicker(context);
		mPicker.setOrientation(EmotIconsPicker.HORIZONTAL);
		addView(mPicker);
	}

	public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
		mPicker.setEmotIconPickedListener(listener);
	}
}
