package com.dalromex.easicall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.dialer.StateIconHandler;

/**
 * The dialer's registration line: a state icon, the registration state text and an account
 * state text. Its children come from the layout (status_bar_icon, status_bar_register_state,
 * status_bar_account_state).
 */
public class StatusBar extends LinearLayout {

	private StateIconHandler mIconHandler;
	private TextView mRegisterState;
	private TextView mAccountState;

	public StatusBar(Context context) {
		super(context);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mIconHandler = new StateIconHandler((ImageView) findViewById(R.id.status_bar_icon));
		mRegisterState = (TextView) findViewById(R.id.status_bar_register_state);
		mAccountState = (TextView) findViewById(R.id.status_bar_account_state);
	}

	public void setRegisterStateText(int resId) {
		mRegisterState.setText(resId);
	}

	/**
	 * Takes the same registration state string id as setRegisterStateText.
	 */
	public void setStatusIcon(int resId) {
		mIconHandler.setStatusIcon(resId);
	}

	/**
	 * null hides the account state.
	 */
	public void setAccountStateText(String text) {
		mAccountState.setText(text);
		mAccountState.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
