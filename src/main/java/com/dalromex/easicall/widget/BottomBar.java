package com.dalromex.easicall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A bar whose buttons come from its event handler: setEventHandler inflates the handler's layout,
 * sends the clicks of the handler's buttons to bottomBarButtonPressed and then lets the handler
 * set the bar up.
 */
public class BottomBar extends LinearLayout {

	public interface BottomBarEventHandler {
		int getBottomBarLayoutId();
		int[] getBottomBarButtonsId();
		void onSetupBottomBar(BottomBar bar);
		void bottomBarButtonPressed(Button button);
	}

	public BottomBar(Context context) {
		super(context);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventHandler(final BottomBarEventHandler handler) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(handler.getBottomBarLayoutId(), this, true);
		for (int id : handler.getBottomBarButtonsId()) {
			final Button button = (Button) findViewById(id);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.bottomBarButtonPressed(button);
				}
			});
		}
		handler.onSetupBottomBar(this);
	}
}
