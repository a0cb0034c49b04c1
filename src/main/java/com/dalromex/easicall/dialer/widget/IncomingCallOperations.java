package com.dalromex.easicall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalromex.easicall.R;

/**
 * The answer and reject controls shown for a ringing call, also over the lock screen: answer with
 * audio, answer with video and reject, with arrows that point the two ways to answer out when
 * both are offered. A tap on one goes to the listener.
 */
public class IncomingCallOperations extends LinearLayout {

	public interface ICallOperationSelectListener {
		/**
		 * The view is one of call_operation_answer_audio, call_operation_answer_video and
		 * call_operation_reject.
		 */
		void onCallOperationSelectListener(View operation);
	}

	private static final int[] OPERATIONS = { R.id.call_operation_answer_audio, R.id.call_operation_answer_video,
			R.id.call_operation_reject };

	/**
	 * Visibility each operation has while the controls are shown, indexed as OPERATIONS.
	 */
	private final boolean[] mOperationVisible = { true, true, true };
	private ICallOperationSelectListener mListener;

	public IncomingCallOperations(Context context) {
		super(context);
	}

	public IncomingCallOperations(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onCallOperationSelectListener(v);
				}
			}
		};
		for (int id : OPERATIONS) {
			findViewById(id).setOnClickListener(click);
		}
	}

	public void setCallOperationSelectListener(ICallOperationSelectListener listener) {
		mListener = listener;
	}

	public void setOperationVisible(int operationId, boolean visible) {
		for (int i = 0; i < OPERATIONS.length; i++) {
			if (OPERATIONS[i] == operationId) {
				mOperationVisible[i] = visible;
				findViewById(operationId).setVisibility(visible ? VISIBLE : GONE);
			}
		}
	}

	/**
	 * Shows the operations that setOperationVisible left on.
	 */
	public void setCallOperationsVisible() {
		for (int i = 0; i < OPERATIONS.length; i++) {
			findViewById(OPERATIONS[i]).setVisibility(mOperationVisible[i] ? VISIBLE : GONE);
		}
	}

	public void setAnsweringArrowsVisible(boolean visible) {
		findViewById(R.id.call_operation_arrows).setVisibility(visible ? VISIBLE : GONE);
	}
}
