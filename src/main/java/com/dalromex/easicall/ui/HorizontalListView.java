/*
 * Asks for nothing and sends nothing itself: it builds one child view per adapter item, lays them
 * side by side and shifts them by a scroll offset. Adapter changes only set a flag and request
 * layout; the rows are rebuilt on the next onMeasure, then placed in onLayout at the offset.
 * Touches go first to a gesture detector, whose drags move the offset through scrollRowsBy and
 * whose taps are matched to a child by its x range.
 */
package com.dalromex.easicall.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right, scrolled by dragging. A tap on a row goes to the item click
 * listener. Rows are rebuilt from the adapter whenever its data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Pixels the rows are shifted left; scrollRowsBy keeps it between 0 and the overflow width,
	 * and setAdapter resets it to 0.
	 */
	private int mScrollX;
	/**
	 * Starts true so the first measure builds the rows.
	 */
	private boolean mDataChanged = true;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector go on to report scrolls and taps for
				// the same gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The detector gives the previous x minus the current x, so dragging left is
				// positive and raises the offset, moving rows left.
				scrollRowsBy((int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child index serves as the adapter position, since fillRows adds exactly one
				// child per item in adapter order; only x is tested.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Otherwise the old adapter's changes would keep forcing relayouts of this view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void fillRows() {
		// Every row is built fresh with no convertView, so nothing is recycled.
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			mDataChanged = false;
			fillRows();
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Width is unspecified so each row takes its natural width; height is capped by the parent
		// unless the parent set no limit.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// An exact height wins over the tallest row.
		if (heightMode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// With left padding 10 and offset 50, the first row starts at -40.
		int x = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	/**
	 * Keeps the rows between the first one at the left edge and the last one at the right edge.
	 */
	private void scrollRowsBy(int dx) {
		int rowsWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			rowsWidth += getChildAt(i).getMeasuredWidth();
		}
		// Rows 300 wide, no padding, view 200 wide give a limit of 100; offset 90 plus a drag of
		// 30 stops at 100.
		int maxScroll = Math.max(0, rowsWidth + getPaddingLeft() + getPaddingRight() - getWidth());
		mScrollX = Math.max(0, Math.min(maxScroll, mScrollX + dx));
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A down event is always consumed by the detector, so super dispatch sees only events the
		// detector returns false for.
		return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
}
