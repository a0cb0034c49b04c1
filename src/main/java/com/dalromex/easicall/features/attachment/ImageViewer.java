/*
 * Shows an image file named by a URI string in the launch intent, scaled to the screen width with
 * its aspect ratio kept. Callers put the URI into the intent with the static helper before
 * starting the activity. The screen width is read first, then the bitmap is decoded once and
 * rescaled on each configuration change. Any touch closes the viewer.
 */
package com.dalromex.easicall.features.attachment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalromex.easicall.R;
import com.jalvatra.util.Log;

public class ImageViewer extends Activity {

	/**
	 * Key shared by addExtraUriToIntent and onCreate; the value must be a URI string whose path
	 * names a local image file.
	 */
	private static final String EXTRA_URI = "extra_uri";
	
	public static void addExtraUriToIntent(Intent intent, String uri) {
		intent.putExtra(EXTRA_URI, uri);
	}
	
	private ImageView mImage;
	private RelativeLayout mLayout;
	/**
	 * Decoded once in onCreate and kept at full size, so each rescale starts from the original
	 * pixels.
	 */
	private Bitmap mSrcBitmap;
	/**
	 * Stays 0 until setupWindowParameters finds the layout, and while it is 0 no image is shown.
	 */
	private int mScreenWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mImage = (ImageView)findViewById(R.id.image);
        mLayout = (RelativeLayout) findViewById(R.id.layout);
        String uri = getIntent().getStringExtra(EXTRA_URI);
        Uri srcUri = Uri.parse(uri);
        setupWindowParameters();
        final String path = srcUri.getPath();
        // BitmapFactory returns null if the file can't be decoded, and the show methods then skip
        // drawing.
        mSrcBitmap = BitmapFactory.decodeFile(path);
        setupImage(Configuration.ORIENTATION_PORTRAIT);
	}
	
	private void setupWindowParameters(){
    	if (mLayout != null){
    		final Display display = getWindowManager().getDefaultDisplay();
    		mScreenWidth = display.getWidth();
    	}
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
	    // The width is read again first because rotation swaps the display dimensions.
	    setupWindowParameters();
	    final int orientation = newConfig.orientation;
	    setupImage(orientation);
	    super.onConfigurationChanged(newConfig); 
	}
	
	private void setupImage(int orientation){
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			showImageHorizontal();
			Log.d("Orientation: Landscape");
	    } else {
	    	showImageVertical();
	  		Log.d("Orientation: Portrait");
	    }
	}

	private void showImageVertical(){
		if (mImage != null && mSrcBitmap != null && mScreenWidth > 0){
			final int width = mSrcBitmap.getWidth();
			final int height = mSrcBitmap.getHeight();
			// For example, an 800x600 bitmap on a 480-wide screen gives a ratio of 0.75 and a
			// 480x360 result.
			final float HWratio = (float)height / width;
			final int scaledHeight = (int)(mScreenWidth * HWratio);
			Bitmap bitmap = Bitmap.createScaledBitmap(mSrcBitmap, mScreenWidth, scaledHeight, false);  
			mImage.setImageBitmap(bitmap);
		}
		
	}

	private void showImageHorizontal(){
		if (mImage != null && mSrcBitmap != null && mScreenWidth > 0){
			final int width = mSrcBitmap.getWidth();
			final int height = mSrcBitmap.getHeight();
			final float HWratio = (float)height / width;
			final int scaledHeight = (int)(mScreenWidth * HWratio);
			Bitmap bitmap = Bitmap.createScaledBitmap(mSrcBitmap, mScreenWidth, scaledHeight, false);  
			mImage.setImageBitmap(bitmap);
		}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A single tap delivers several events, and this check keeps finish from being called
		// again.
		if (!isFinishing()) {
			finish();
	    }

		return super.onTouchEvent(event);
	}
}
