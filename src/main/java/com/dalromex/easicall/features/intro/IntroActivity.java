/*
 * Shows the intro screen: a SlowGallery fed by IntroImagesAdapter pages through the bundled intro
 * images, and an exit button closes the activity.
 */
package com.dalromex.easicall.features.intro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dalromex.easicall.R;
import com.dalromex.easicall.widget.SlowGallery;

public class IntroActivity extends Activity {

	private SlowGallery mGallery;
	private BaseAdapter mImageAdapter;
	private Button mExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.intro_gallery);
	    mGallery = (SlowGallery) findViewById(R.id.intro_gallery);
	    mGallery.setFlingMoreThanOne(false);
	    mImageAdapter = new IntroImagesAdapter(this);
	    // The adapter keeps this activity as its Context to inflate page views and read assets.
	    mGallery.setAdapter(mImageAdapter);
	    mExit = (Button) findViewById(R.id.intro_exit);
	    // Exit only finishes the activity; no result is set for the caller.
	    mExit.setOnClickListener( new View.OnClickListener(){
	    	public void onClick(View v){
	    		finish();
	    	}
	    });
	}
	
	

}
