package com.dalromex.easicall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.dalromex.easicall.util.camera.CameraManager;
import com.jalvatra.sip.ISipCall;

/**
 * The video of a call: the far end's picture over the whole view and the camera's preview in a
 * corner. The camera runs only while a call is set and the view is shown, as the preview surface
 * exists only then. A tap anywhere goes to the listener.
 */
public class VideoContent extends FrameLayout {
	private final VideoView mRemoteVideo;
	private final SurfaceView mPreview;
	private CameraManager mCameraManager;

	public VideoContent(Context context) {
		this(context, null);
	}

	public VideoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRemoteVideo = new VideoView(context, null);
		addView(mRemoteVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// A quarter of the screen's width, 4:3 upright, in the bottom right corner.
		int width = getResources().getDisplayMetrics().widthPixels / 4;
		LayoutParams previewParams = new LayoutParams(width, width * 4 / 3, Gravity.BOTTOM | Gravity.RIGHT);
		mPreview = new SurfaceView(context);
		mPreview.setZOrderMediaOverlay(true);
		mPreview.setVisibility(GONE);
		addView(mPreview, previewParams);
	}

	public void setListener(View.OnClickListener listener) {
		setOnClickListener(listener);
	}

	/**
	 * Null when the active call has no video: the camera stops.
	 */
	public void setCall(ISipCall call) {
		if (call != null) {
			if (mCameraManager == null) {
				mCameraManager = new CameraManager(getContext());
				mPreview.getHolder().addCallback(mCameraManager);
			}
			if (mPreview.getVisibility() != VISIBLE) {
				mRemoteVideo.start();
				mPreview.setVisibility(VISIBLE);
			}
		} else {
			mPreview.setVisibility(GONE);
		}
	}

	public void switchCamera() {
		if (mCameraManager != null) {
			mCameraManager.switchCamera();
		}
	}

	public boolean isCameraSwitchAvailable() {
		return mCameraManager != null && mCameraManager.isCameraSwitchAvailable();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mCameraManager != null) {
			mPreview.getHolder().removeCallback(mCameraManager);
			mCameraManager.stopRecording();
			mCameraManager.close();
			mCameraManager = null;
		}
	}
}
