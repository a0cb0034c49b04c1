/*
 * Extends the contacts title bar with a typing indicator, a presence line and a switchable
 * background for the messages screen. Both constructors look up the same child views in the panel
 * and hide the indicator until startTyping is called. The panel must be a RelativeLayout, since it
 * is cast to one. The constructors differ only in whether resources come from the application
 * context or from a supplied one. setEmptyBackgroundEnabled swaps the panel background and the
 * inherited title text colour between two fixed styles.
 */
package com.dalromex.easicall.messages;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.widget.SendingIndicator;

public class CustomActivityTitle extends com.dalromex.easicall.contacts.CustomActivityTitle{
	private Context mContext;
	private SendingIndicator mTyping;
	private TextView mPresenceText;
	private RelativeLayout mBackground;
	
	public CustomActivityTitle(View panelView) {
		super(panelView);
		mContext = VippieApplication.getContext();
		mTyping = (SendingIndicator)panelView.findViewById(R.id.activity_title_typing);
		mPresenceText = (TextView)panelView.findViewById(R.id.activity_title_presence);
		mBackground = (RelativeLayout)panelView;
		mTyping.setVisibility(View.GONE);
	}
	
	public CustomActivityTitle(View panelView, Context context) {
		super(panelView);
		mContext = context;
		mTyping = (SendingIndicator)panelView.findViewById(R.id.activity_title_typing);
		mPresenceText = (TextView)panelView.findViewById(R.id.activity_title_presence);
		mBackground = (RelativeLayout)panelView;
		mTyping.setVisibility(View.GONE);
	}
	
	/**
	 * The indicator is made visible and started together, and stopTyping hides and stops it again.
	 */
	public void startTyping() {
		mTyping.setVisibility(View.VISIBLE);
		mTyping.start();
	}

	public void stopTyping() {
		mTyping.setVisibility(View.GONE);
		mTyping.stop();
	}
	
	public void setPresenceText(String text) {
		mPresenceText.setText(text);
	}
	
	public void setEmptyBackgroundEnabled(boolean enabled) {
		if(enabled) {
			mBackground.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.blue_bg));
			mTitle.setTextColor(mContext.getResources().getColor(R.color.white));
		} else {
			mBackground.setBackgroundColor(mContext.getResources().getColor(R.color.on_bg_color2));
			mTitle.setTextColor(mContext.getResources().getColor(R.color.on_bg_color));
		}
	}
}
