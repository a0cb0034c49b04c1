/*
 * Wraps the icon and title views found in a given panel: the icon starts hidden and becomes
 * visible whenever an image is set, while the title takes either plain text or a string resource.
 */
package com.dalromex.easicall.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;

public class CustomActivityTitle {
	
	private ImageView mIcon;
	protected TextView mTitle;

	public CustomActivityTitle(View panelView) {
		mIcon = (ImageView) panelView.findViewById(R.id.activity_title_icon);
		mTitle = (TextView) panelView.findViewById(R.id.activity_title);	
		setIconVisible(false);
	}
	
	public void setIcon(int drawableResId) {
		mIcon.setImageResource(drawableResId);
		setIconVisible(true);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	public void setTitle(int stringResId) {
		mTitle.setText(stringResId);
	}
	
	public void setIconVisible(boolean visible) {
		mIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
}
