/*
 * Supplies the intro gallery with one page per name in a fixed list, decoding each page from the
 * asset intro/<name>.png into an ImageView. Bitmaps are not cached, so every getView call reopens
 * and decodes its asset; a failed load leaves that page with a null bitmap.
 */
package com.dalromex.easicall.features.intro;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalromex.easicall.R;

import java.io.IOException;
import java.io.InputStream;

public class IntroImagesAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * The array length is the page count, and getAssetIntroImageForName maps each name to a path,
	 * so "3" is read from intro/3.png.
	 */
	private String[] introImagesNames = new String[]{
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7"
	};
	
	public IntroImagesAdapter(Context c){
		mContext = c;
	}

	@Override
	public int getCount() {
		return introImagesNames.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){ // not recycled, inflate a new view
	        convertView = LayoutInflater.from(mContext).inflate(R.layout.intro_gallery_image, null);
	    }
		// A recycled view is reused as is, so the root of intro_gallery_image has to be an
		// ImageView for this cast to hold.
		ImageView introImage = (ImageView)convertView;
		String name = introImagesNames[position];
		introImage.setImageBitmap(getIntroBitmapFromAssets(name));
	    return convertView;
	}

	
	private  String getAssetIntroImageForName(String name){
		return String.format("intro/%s.png", name);
	}
	
	private Bitmap getIntroBitmapFromAssets(String bitmapName) {
		String filePath = getAssetIntroImageForName(bitmapName);
	    Bitmap introImageBItmap = null;
	    try {
	        introImageBItmap = getBitmapFromAsset(filePath);
	    } catch (IOException e) {
	        // On IOException the null bitmap is returned, and setImageBitmap(null) leaves the page
	        // empty.
	        Log.e("dupa", "error loading intro image");
	    }
	    return introImageBItmap;
	}
	private Bitmap getBitmapFromAsset(String assetName) throws IOException {
        AssetManager assetManager = mContext.getAssets();
        InputStream inputStream = null;
        Bitmap bitmap;
        try{
        	inputStream = assetManager.open(assetName);
        	// The stream is closed in finally whether decoding succeeds or throws; exceptions from
        	// close are swallowed.
        	bitmap = BitmapFactory.decodeStream(inputStream);

        }finally{
        	try{
        		inputStream.close();        		
        	}catch( Exception e){};        	
        }        
        return bitmap;
    }

}
