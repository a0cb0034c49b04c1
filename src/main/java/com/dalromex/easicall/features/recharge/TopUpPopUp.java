/*
 * Shows the recharge page in a popup layout with a title, a close button and a progress bar,
 * reusing TopUpActivity's WebView setup through its layout, view and progress hooks. The balance
 * is rechecked whenever the popup is destroyed, however it was closed.
 */
package com.dalromex.easicall.features.recharge;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.jalvatra.util.Log;

public class TopUpPopUp extends TopUpActivity
{
	private ProgressBar mProgressBar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// These run after super.onCreate, by which time setupLayout has set the popup layout, so
		// their views can be found.
		setExitButton();
		setupTitle();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recheckBalance();
	}


	/**
	 * Called from inside super.onCreate before any WebView client exists, so mProgressBar is set
	 * before the first progress callback.
	 */
	@Override
	protected void afterViewCreatedActions()
	{
		setupProgressBar();
		super.afterViewCreatedActions();
	}
	
	private void setupProgressBar()
	{
		mProgressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
	}
	
	@Override
	protected void onProgressChangedActivity(WebView view,int progress, MyChromeClient myChromeClient)
	{
		// Shows the hidden bar once a load reports below 100 and hides it again at 100; for
		// example, 30 shows it and 100 hides it.
		if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
            mProgressBar.setVisibility(ProgressBar.VISIBLE);
         }
         mProgressBar.setProgress(progress);
         if (progress == 100) {
            mProgressBar.setVisibility(ProgressBar.GONE);
         }
	}
	
	private void setupTitle()
	{
		TextView title = (TextView) findViewById(R.id.call_status);
		title.setText(R.string.recharge_title);
	}


	@Override
	protected void setupLayout()
	{
		setContentView(R.layout.webview_popup);
	}
	
	private void setExitButton()
	{
		ImageView exit = (ImageView) findViewById(R.id.message_notification_close_btn);
		exit.setOnClickListener(finishOnClick());
	}
	
	private View.OnClickListener finishOnClick()
	{
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v ) {
				finish();
			}
		};
	}

	/**
	 * Unlike the parent, this uses only mWebview's history and ignores both child windows and
	 * mBack.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		Log.d("can go back?");
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack())
		{
			Log.e("go back");
			mWebview.goBack();
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

}
