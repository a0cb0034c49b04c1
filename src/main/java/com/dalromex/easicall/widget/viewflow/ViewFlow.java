/*
 * Lays out one child per adapter item side by side, each as wide as the flow, and shows a page by
 * scrolling to its index times the width. Once a touch passes the slop, a drag scrolls directly;
 * on release, the velocity or the nearest page picks the target for snapToScreen, which starts the
 * Scroller that computeScroll steps frame by frame. Page changes go through setCurrentIndex to the
 * indicator and the listener, and every scroll offset is forwarded to the indicator. Adapter data
 * changes rebuild all children through resetViews.
 */
package com.dalromex.easicall.widget.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal pager over an adapter: one page per item, each as wide as the flow. A drag or fling
 * moves to the neighbouring page; the flow then snaps to it and tells the listener and the
 * indicator.
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * In pixels per second, compared with the velocity at release; a faster fling moves exactly
	 * one page in its direction.
	 */
	private static final int SNAP_VELOCITY = 500;

	private Adapter mAdapter;
	private int mCurrentAdapterIndex;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private boolean mDragging;
	private final int mTouchSlop;
	private final int mMaximumVelocity;
	private FlowIndicator mIndicator;
	private ViewSwitchListener mViewSwitchListener;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}

		@Override
		public void onInvalidated() {
			resetViews();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Shows the adapter's first page.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mCurrentAdapterIndex = 0;
		resetViews();
	}

	private void resetViews() {
		// Every page is built anew from the adapter, with no view reuse.
		removeAllViewsInLayout();
		int count = getViewsCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, this);
			addViewInLayout(child, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
		}
		// Keeps the index in range after the data shrinks; for example, 5 pages cut to 3 moves
		// index 4 to 2, and an empty adapter gives 0.
		if (mCurrentAdapterIndex >= count) {
			mCurrentAdapterIndex = Math.max(0, count - 1);
		}
		mScroller.forceFinished(true);
		scrollTo(mCurrentAdapterIndex * getWidth(), 0);
		requestLayout();
		invalidate();
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), mCurrentAdapterIndex);
		}
	}

	public int getViewsCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	public int getCurrentAdapterIndex() {
		return mCurrentAdapterIndex;
	}

	@Override
	public View getSelectedView() {
		// Children are in adapter order, so the current index is also the child index; null when
		// there are no children.
		return mCurrentAdapterIndex < getChildCount() ? getChildAt(mCurrentAdapterIndex) : null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getViewsCount()) {
			mScroller.forceFinished(true);
			scrollTo(position * getWidth(), 0);
			setCurrentIndex(position);
		}
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child gets exactly the flow's width; the flow takes the tallest child's height
			// unless its own height spec is exact.
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
		}
		// After a size change the offset is realigned to the current page at the new width, but
		// not while a snap is animating.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentAdapterIndex * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// True once the slop is crossed, which takes the rest of the gesture away from the child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getViewsCount() == 0) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			// Positive when the finger moves left, which scrolls toward a higher page.
			int deltaX = (int) (mLastMotionX - ev.getX());
			if (!mDragging && Math.abs(deltaX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				mLastMotionX = ev.getX();
				int maxX = (getViewsCount() - 1) * getWidth();
				// Clamped to the first and last page; 3 pages 480 wide allow offsets 0 to 960.
				scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			trackVelocity(ev);
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a rightward fling, back to the previous page; a negative one
			// goes to the next page.
			if (velocityX > SNAP_VELOCITY && mCurrentAdapterIndex > 0) {
				snapToScreen(mCurrentAdapterIndex - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentAdapterIndex < getViewsCount() - 1) {
				snapToScreen(mCurrentAdapterIndex + 1);
			} else {
				// A slow release snaps to the nearest page: scroll 700 at width 480 gives (700 +
				// 240) / 480 = 1; Math.max avoids dividing by zero width.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToScreen(mCurrentAdapterIndex);
			endTouch();
			break;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mLastMotionX = ev.getX();
		mDragging = false;
		trackVelocity(ev);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToScreen(int whichScreen) {
		// Clamps the target to an existing page; with no pages, min gives -1 and max raises it to
		// 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getViewsCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The animation lasts 2 ms per pixel travelled, so 240 px takes 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// The index changes as the snap starts, so listeners hear of the switch before the scroll
		// ends.
		setCurrentIndex(whichScreen);
	}

	private void setCurrentIndex(int index) {
		// Only real changes are reported, so snapping back to the same page notifies nobody.
		if (index != mCurrentAdapterIndex) {
			mCurrentAdapterIndex = index;
			if (mIndicator != null) {
				mIndicator.onSwitched(getSelectedView(), index);
			}
			if (mViewSwitchListener != null) {
				mViewSwitchListener.onSwitched(getSelectedView(), index);
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame scrolls to its current position and asks for another
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}
}
