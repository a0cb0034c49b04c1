/*
 * Looks up the destination, rate and duration for a dialling prefix through the feature's
 * check-rate handler and shows the result. The prefix comes either from EXTRA_PREFIX, in which
 * case the input field and Check button are hidden and the lookup starts at once, or from the edit
 * field when Check is pressed. The handler reports back through mCheckRateListener, which posts
 * the RateInfo to mHandler so the text views are filled in handleMessage. The listener is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.dalromex.easicall.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.checkrate.ICheckRateHandler;
import com.dalromex.easicall.settings.AndroidSettings;
import com.dalromex.easicall.widget.Button;
import com.jalvatra.util.Log;

public class CheckrateActivity extends VippieActivity {
	public static final String 	EXTRA_PREFIX = "EXTRA_PREFIX";
	private static final int MSG_CHECK_RATE_INFO = 1;

	private ICheckRateHandler mCheckRateHandler;
	
    private TextView mTitle;   
    private TextView mDestinationText;
    private TextView mRateText;
    private TextView mDurationText;
	private Button mButtonCheck;	
	private Button mButtonCancel;	
	private EditText mPrefixEdit;
	
	private String mPrefix;
	
	private ICheckRateHandler.ICheckRateListener mCheckRateListener = new ICheckRateHandler.ICheckRateListener() {

		@Override
		public void onError() {
		}

		@Override
		public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
			// The result is posted as a message rather than applied here, so the views are only
			// touched on the thread that owns mHandler.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_RATE_INFO, rateinfo));
		}
	};
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs the
	 * activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			
			switch (msg.what) {
			
			case MSG_CHECK_RATE_INFO:
				
				// msg.obj is the RateInfo passed to onCheckRate.
				final ICheckRateHandler.RateInfo rateinfo = (ICheckRateHandler.RateInfo) msg.obj; 
				mDestinationText.setText(rateinfo.mDestination);
				mRateText.setText(rateinfo.mRate);
				mDurationText.setText(rateinfo.mDuration);
				break;
			}
		};
	};
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        // Without a check-rate handler the activity closes before any view is set up, which is why
        // onDestroy checks for null.
        if (mCheckRateHandler == null) {
    		finish();
    		return;
        }
        
        setContentView(R.layout.checkrate);

        mPrefix = getIntent().getStringExtra(EXTRA_PREFIX);
        
    	// Set title 
    	mTitle = (TextView) findViewById(R.id.checkrate_title);
    	mTitle.setText(R.string.checkrate_title);

    	mPrefixEdit = (EditText) findViewById(R.id.checkrate_prefix);
    	mDestinationText = (TextView) findViewById(R.id.checkrate_info_destination_value);
    	mRateText = (TextView) findViewById(R.id.checkrate_info_rate_value);
    	mDurationText = (TextView) findViewById(R.id.checkrate_info_duration_value);

    	mButtonCheck = (Button) findViewById(R.id.checkrate_btn_checkrate);
    	mButtonCancel = (Button) findViewById(R.id.checkrate_btn_cancel);
    	
    	mButtonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// Send new request for check-rate info
				mPrefix = mPrefixEdit.getText().toString();
				checkRate();
			}
		});    	

    	mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
    	
    	// The listener is registered before the automatic checkRate below, so the reply to that
    	// request has a receiver.
    	mCheckRateHandler.registerListener(mCheckRateListener);
    	
    	// Intent was given with number
    	if(mPrefix != null){
    		// Hide input window
    		mPrefixEdit.setVisibility(View.GONE);
    		mButtonCheck.setVisibility(View.GONE);
    		// Check rate for the number
    		checkRate();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// mCheckRateHandler is still null when onCreate returned early, and nulling it here stops
    	// a second unregister.
    	if (mCheckRateHandler != null) {
    		mCheckRateHandler.unregisterListener(mCheckRateListener);
    		mCheckRateHandler = null;
    	}
    }
    
    protected final void checkRate() {
    	// A null or empty prefix makes no request, so pressing Check with an empty field keeps the
    	// previous results.
    	if ((mPrefix == null) || (mPrefix.length() == 0))
    		return;

    	// The old values are cleared before the request, so they are not shown while the new
    	// answer is pending.
    	mDestinationText.setText(null);
    	mRateText.setText(null);
    	mDurationText.setText(null);
    	
    	try {
        	final AndroidSettings s = VippieApplication.getSettings();
			mCheckRateHandler.check(s.getUserName(), s.getPassword(), mPrefix);
		} 
    	catch (final Exception e) {
			Log.e(e);
		}
    }
}
