/*
 * Supplies emoticon drawables to Android's Html image loading. Each img source is looked up as an
 * emoticon string, and the icon is sized to a square taken from a dimension resource, either the
 * default message icon size or one passed in.
 */
package com.dalromex.easicall.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.dalromex.easicall.R;
import com.jalvatra.util.Log;

public class EmotIconsImageGetter implements Html.ImageGetter {

	private Context mContext;
	private int mIconSize;
	
	public EmotIconsImageGetter(Context context) {
		mContext = context;
		mIconSize = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_size);
	}
	
	public EmotIconsImageGetter(Context context, int iconSizeId) {
		mContext = context;
		mIconSize = mContext.getResources().getDimensionPixelSize(iconSizeId);
	}
	
	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable = null;
		
		// Any failure, including an unknown emoticon string, is logged and yields null instead of
		// propagating.
		try {
			int resId = EmotIcons.getEmotIconResId(source);
			drawable = mContext.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, mIconSize, mIconSize);
		} catch(Exception e) {
			Log.w("EmotIconsImageGetter error: " + e);
			drawable = null;
		}
		
		return drawable;
	}
}
