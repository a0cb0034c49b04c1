package com.dalromex.easicall.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that does not scroll: every row of the adapter is a child of this layout, rebuilt
 * whenever the adapter's data changes. Meant for short lists inside a scrolling screen.
 */
public class LinearListView extends LinearLayout {
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public LinearListView(Context context) {
		super(context);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fillRows();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	private void fillRows() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			addView(mAdapter.getView(i, null, this));
		}
	}
}
