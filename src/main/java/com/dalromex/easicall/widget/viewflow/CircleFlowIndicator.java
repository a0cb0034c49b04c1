/*
 * Draws one outlined circle per page of a ViewFlow and a filled circle that slides across them as
 * the flow scrolls. The flow registers itself through setViewFlow, then calls onScrolled on each
 * scroll and onSwitched on each page change. The scroll offset divided by the flow's width gives
 * the filled circle's position in pages.
 */
package com.dalromex.easicall.widget.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of its ViewFlow: outlined circles for the pages and a filled one that
 * follows the flow's scroll position.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private final float mRadius;
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow mViewFlow;
	private int mCurrentScroll;
	private int mFlowWidth;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 dp in pixels; at density 2 it is 8 px, so circle centres sit 3 radii, 24
		// px, apart.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mInactivePaint.setStyle(Paint.Style.STROKE);
		mInactivePaint.setColor(0xFF888888);
		mActivePaint.setStyle(Paint.Style.FILL);
		mActivePaint.setColor(0xFF1E6FD0);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		mFlowWidth = view.getWidth();
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		mCurrentScroll = h;
		mFlowWidth = mViewFlow.getWidth();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return mViewFlow != null ? mViewFlow.getViewsCount() : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		float step = mRadius * 3;
		// Centres the row; with width 200, 3 pages and radius 8 the step is 24 and left is (200 -
		// 72 + 8) / 2 + 8 = 76.
		float left = (getWidth() - count * step + mRadius) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, y, mRadius, mInactivePaint);
		}
		// A scroll of 480 on a flow 480 wide gives position 1, on the second circle; a zero width
		// keeps it on the first.
		float position = mFlowWidth > 0 ? (float) mCurrentScroll / mFlowWidth : 0;
		if (count > 0) {
			canvas.drawCircle(left + position * step, y, mRadius, mActivePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (getCount() * mRadius * 3 + getPaddingLeft() + getPaddingRight());
		int height = (int) (mRadius * 3 + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
