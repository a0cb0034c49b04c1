package com.dalromex.easicall.dialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalvatra.util.Log;

/**
 * Tweets the invite text: opens Twitter's tweet page with the text filled in, then closes.
 */
public class Tweet extends Activity {

	static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = TellFriendActivity.getTellFriendText(this);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + Uri.encode(text))));
		} catch (Exception e) {
			Log.w("Tweet: nothing can show the tweet page: " + e);
		}
		finish();
	}
}
