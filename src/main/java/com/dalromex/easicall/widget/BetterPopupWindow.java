package com.dalromex.easicall.widget;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup tied to an anchor view, shown like a quick action: above the anchor when there is room,
 * else below it, with its right edge on the anchor's. A touch outside closes it. The subclass
 * builds its content in onCreate, which runs before each show.
 */
public abstract class BetterPopupWindow {
	protected final View mAnchor;
	private final PopupWindow mWindow;
	private View mRoot;

	public BetterPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Sets the content with setContentView and anything else the popup needs.
	 */
	protected abstract void onCreate();

	public void setContentView(View root) {
		mRoot = root;
		mWindow.setContentView(root);
	}

	public void setAnimationStyle(int animationStyle) {
		mWindow.setAnimationStyle(animationStyle);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	private void preShow() {
		onCreate();
		if (mRoot == null) {
			throw new IllegalStateException("BetterPopupWindow: setContentView was not called in onCreate");
		}
		// A background is needed for outside touches to reach the interceptor.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	/**
	 * The offsets move the popup from that place, in pixels.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		preShow();

		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
				location[1] + mAnchor.getHeight());

		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRoot.getMeasuredWidth();
		int rootHeight = mRoot.getMeasuredHeight();

		int x = anchorRect.right - rootWidth + xOffset;
		int y = anchorRect.top - rootHeight + yOffset;
		if (y < 0) {
			y = anchorRect.bottom - yOffset;
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, Math.max(0, x), y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
