package com.dalromex.easicall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery whose fling can be limited to one item: with setFlingMoreThanOne(false) a fling moves
 * to the next or previous item only, as an arrow key would.
 */
@SuppressWarnings("deprecation")
public class SlowGallery extends Gallery {

	private boolean mFlingMoreThanOne = true;

	public SlowGallery(Context context) {
		super(context);
	}

	public SlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFlingMoreThanOne(boolean flingMoreThanOne) {
		mFlingMoreThanOne = flingMoreThanOne;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mFlingMoreThanOne) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
