package com.dalromex.easicall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * A group of Buttons inflated from getLayoutId(). The buttons named by getButtonsIds() report
 * their release and long click to the group.
 */
public abstract class ButtonGroupView extends LinearLayout {

	public ButtonGroupView(Context context) {
		super(context);
		init(context);
	}

	public ButtonGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(getLayoutId(), this, true);
		for (int id : getButtonsIds()) {
			getButton(id).setGroup(this);
		}
	}

	protected abstract int getLayoutId();

	protected abstract int[] getButtonsIds();

	public Button getButton(int id) {
		return (Button) findViewById(id);
	}

	/**
	 * Cancels every button of the group that is still held down.
	 */
	public void cancelAllButtons() {
		for (int id : getButtonsIds()) {
			getButton(id).cancel();
		}
	}

	/**
	 * Called after the button's own actionUp.
	 */
	protected void onButtonUp(Button btn) {
	}

	/**
	 * Called when the button did not consume the long click itself; true consumes it.
	 */
	protected boolean onButtonLongClick(Button btn) {
		return false;
	}
}
