/*
 * Builds one clickable icon for each distinct icon resource in EmotIcons.getEmotIcons() and tags
 * each icon with its entry. A tap passes that entry to the listener set by
 * setEmotIconPickedListener.
 */
package com.dalromex.easicall.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalromex.easicall.R;
import com.dalromex.easicall.messages.EmotIcons;

import java.util.HashSet;

/**
 * A row of the emoticons, one button for each icon (its first spelling); a tap hands that entry to
 * the listener.
 */
public class EmotIconsPicker extends LinearLayout implements View.OnClickListener {

	public interface IEmotIconPickedListener {
		void onEmotIconPicked(EmotIcons.Entry emotIcon);
	}

	private IEmotIconPickedListener mListener;

	public EmotIconsPicker(Context context) {
		this(context, null);
	}

	public EmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		int size = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_size);
		// Padding on each side is an eighth of the icon size; for example, 48 px gives 6 px, which
		// leaves a 36 px image.
		int padding = size / 8;
		HashSet<Integer> shown = new HashSet<Integer>();
		for (EmotIcons.Entry entry : EmotIcons.getEmotIcons()) {
			// Several spellings can share one image. add returns false for a resource already
			// shown, so only the first entry in list order gets a button.
			if (shown.add(entry.iconResId())) {
				ImageView icon = new ImageView(context);
				icon.setImageResource(entry.iconResId());
				icon.setPadding(padding, padding, padding, padding);
				icon.setContentDescription(entry.emotString());
				icon.setTag(entry);
				icon.setOnClickListener(this);
				addView(icon, new LayoutParams(size, size));
			}
		}
	}

	public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			// The tag set at construction carries the entry back. Taps made before a listener is
			// set are dropped.
			mListener.onEmotIconPicked((EmotIcons.Entry) v.getTag());
		}
	}
}
