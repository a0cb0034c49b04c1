package com.dalromex.easicall.widget;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button that turns touches into actionDown, actionUp, actionCancel and actionLongClick calls,
 * plays its sound from the pool given by getSoundPool and vibrates on press. A button inside a
 * ButtonGroupView also reports release and long click to the group, after its own action.
 */
public class Button extends android.widget.Button {

	private static final long VIBRATE_TIME = 30;

	/**
	 * Shared by all buttons; null switches vibration off.
	 */
	private static Vibrator sVibrator;

	private int mSoundIndex;
	private ButtonGroupView mGroup;
	private boolean mDown;

	public Button(Context context) {
		super(context);
		setLongClickable(true);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLongClickable(true);
	}

	public static void setVibrator(Vibrator vibrator) {
		sVibrator = vibrator;
	}

	void setGroup(ButtonGroupView group) {
		mGroup = group;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isEnabled()) {
				mDown = true;
				actionDown();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDown) {
				mDown = false;
				actionUp();
				if (mGroup != null) {
					mGroup.onButtonUp(this);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Ends a press that is still held, as a cancel.
	 */
	void cancel() {
		if (mDown) {
			mDown = false;
			setPressed(false);
			actionCancel();
		}
	}

	@Override
	public boolean performLongClick() {
		boolean handled = actionLongClick();
		if (!handled && mGroup != null) {
			handled = mGroup.onButtonLongClick(this);
		}
		return handled || super.performLongClick();
	}

	/**
	 * Plays the button's sound, if it has one, and vibrates.
	 */
	public void actionDown() {
		SoundPool soundPool = getSoundPool();
		if (soundPool != null && mSoundIndex != 0) {
			soundPool.play(mSoundIndex, 1f, 1f, 0, 0, 1f);
		}
		vibrate();
	}

	public void actionUp() {
	}

	public void actionCancel() {
	}

	/**
	 * Returns true when the long click is consumed.
	 */
	public boolean actionLongClick() {
		return false;
	}

	public SoundPool getSoundPool() {
		return null;
	}

	/**
	 * The sound id returned by SoundPool.load; 0 means no sound.
	 */
	public void setSoundIndex(int soundIndex) {
		mSoundIndex = soundIndex;
	}

	public void vibrate() {
		Vibrator vibrator = sVibrator;
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_TIME);
		}
	}
}
