/*
 * Runs the camera preview and passes each captured NV21 frame, with its size and an image
 * rotation, to PJSIPVideo.onFrameCaptured. Starts and stops run in order on one background thread.
 * surfaceCreated and surfaceDestroyed trigger them, and switchCamera queues a stop and then a
 * start on the next camera. Camera access is guarded by mMonitor, while the rotation fields use
 * the object's own lock because the orientation listener and the preview callback both touch them.
 * A CameraUtils variant chosen by API level does the device-specific opening, sizing and rotation
 * math.
 */
package com.dalromex.easicall.util.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraManager implements SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Held for a whole start or stop, so isRecording waits for one in progress instead of seeing a
	 * half-opened camera.
	 */
	private final Object mMonitor;
	private Camera mCamera;
	private boolean mStarted;
	
	private ExecutorService mExecutor;
	private CameraPreviewListener mListener;
	
	private CameraUtils mCamUtils;
	
	private int mDefaultRotation = 0;
	private int mDefaultCameraRotation = 0;
	/**
	 * Rotation sent with each frame. It starts as the inverse of the screen rotation, e.g. 90
	 * gives 270, and is recomputed whenever mOrientation changes.
	 */
	private int mCameraRotation = 0;
	private int mOrientation = 0;
	
	private OrientationEventListener mOrientationEventListener;
	
	private int mVideoWidth = 4;
	private int mVideoHeight = 3;
	
	private Context mContext;

	private static final int MSG_CAMERA_SELECTED = 1;
	
	/**
	 * A Handler built without a looper argument uses the constructing thread's looper, so
	 * onCameraSelected runs on that thread rather than on the camera executor.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case MSG_CAMERA_SELECTED:
				if(mListener != null) {
					mListener.onCameraSelected();
				}
				break;
			default:				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The context must be an Activity: detectDefaultRotation and handleStartRecording cast it.
	 */
	public CameraManager(Context context) {
		mContext = context;
		mMonitor = new Object();	
		mExecutor = Executors.newSingleThreadExecutor();
		mCamUtils = CameraUtils.createInstance();
		mDefaultRotation = detectDefaultRotation();
		mCameraRotation = (- mDefaultRotation + 360 ) % 360;
		mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				int mNewOrientation = mOrientation;
				// Negative readings mean the orientation is unknown and are ignored. Readings
				// below 15 or above 345 map to 0, 76 to 104 map to 90, and 256 to 284 map to 270.
				// Anything else, including readings near 180, keeps the previous value: e.g. 80
				// gives 90, while 180 leaves it unchanged.
				if (orientation >= 0) {
					if(	(orientation <= 360 - 15 && orientation >= 15)	) {
						if ((orientation > 90 - 15) && (orientation < 90 + 15)) {
							mNewOrientation = 90;
						} else {
							if ((orientation > 270 - 15) && (orientation < 270 + 15))
								mNewOrientation = 270;
						}
					} else {
						mNewOrientation = 0;
					}
					if( mNewOrientation != mOrientation) {
						mOrientation = mNewOrientation;
						setCameraOrientation();
					}
				}
			}
		};
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		} 
	}
	
	private int detectDefaultRotation() {
		int result = 0;
		int rotation = CameraUtils.createInstance().getScreenRotation((Activity)mContext);
		switch (rotation) { 
		case Surface.ROTATION_0:
			result = 0;
			break;
		case Surface.ROTATION_90:
			result = 90;
			break;
		case Surface.ROTATION_180:
			result = 180;
			break;
		case Surface.ROTATION_270:
			result = 270;
			break;
		}
		return result;
	}
	
	private synchronized int getCameraOrientation() {
		int result = 0;
		// Variants that do not allow image rotation always get 0, so their frames go out
		// unrotated.
		if( mCamUtils != null && mCamUtils.isCameraImageRotationAllowed()) {
			result = mCameraRotation;
		}
		return result;	
	}
	
	private synchronized void setCameraOrientation() {
		if( mCamUtils != null) {
			mCameraRotation = mCamUtils.calculateImageRotation( mOrientation);
		}
	}
	
	private void handleStartRecording(final SurfaceHolder surfaceHolder, int camIndex) {
		synchronized (mMonitor) {
			
			try {		
				if(camIndex != -1) {
					mCamera = mCamUtils.openNextCamera(camIndex);
				} else {
					mCamera = mCamUtils.open();
				}
				mVideoWidth = mCamUtils.getCameraVideoWidth();
				mVideoHeight = mCamUtils.getCameraVideoHeight();
				
				// Computed only after opening, because each variant reads the id of the camera it
				// just opened.
				mDefaultCameraRotation = mCamUtils.getCameraDisplayOrientation((Activity)mContext, mCamera, mDefaultRotation);
				setCameraOrientation();
				
				mCamUtils.setDisplayOrientation(mCamera, mDefaultCameraRotation);
				
				mHandler.sendEmptyMessage(MSG_CAMERA_SELECTED);
				
				// NV21 frames use 12 bits per pixel
				int buffSize = mVideoWidth * mVideoHeight * 12 / 8;
			    // e.g. 640x480 gives 460800 bytes. The three buffers are recycled: each frame's
			    // buffer is handed back at the end of onPreviewFrame, and without that the preview
			    // would stop delivering frames after three.
			    mCamera.addCallbackBuffer(new byte[buffSize]);
			    mCamera.addCallbackBuffer(new byte[buffSize]);
			    mCamera.addCallbackBuffer(new byte[buffSize]);
			    
				
				mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						// Frames that arrive before mStarted is set, which happens after
						// startPreview, are only recycled and not forwarded.
						if (mStarted) {
							try {										
								PJSIPVideo.onFrameCaptured(data,
										mVideoWidth,
										mVideoHeight, getCameraOrientation());
							} catch (Exception e) {
								Log.e(e);
							}
						} 
						camera.addCallbackBuffer(data);
					}
				});
	
				mCamera.setPreviewDisplay(surfaceHolder);
				mCamera.startPreview();
			}
			catch (Exception e) {
				// Any failure while opening or configuring releases the camera, so a later start
				// can open it again.
				Log.e(e);
				mStarted = false;
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				return;
			}
			mStarted = true;
		}
	}
	
	private void handleStopRecording() {
		synchronized (mMonitor) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setErrorCallback(null);
				mCamera.setPreviewCallback(null);
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.release();			
				mCamera = null;
			}
			mStarted = false;
		}
	}
	
	public void close() {
		Log.i("CameraManager.close()");
		// close must be the last call, since it nulls the executor and utils that startRecording,
		// stopRecording and switchCamera use. shutdown still lets already queued starts or stops
		// run.
		mExecutor.shutdown();
		if(mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}
		mCamUtils = null;
		mListener = null;
		mExecutor = null;
	}
	
	public void startRecording(final SurfaceHolder holder, final int camIndex) {
		Log.i("CameraManager.startRecording()");
		mExecutor.execute(new Runnable() {			
			@Override
			public void run() {
				handleStartRecording(holder, camIndex);
			}
		});		
	}
	
	public void stopRecording() {
		Log.i("CameraManager.stopRecording()");
		mExecutor.execute(new Runnable() {			
			@Override
			public void run() {
				handleStopRecording();
			}
		});
		
	}
	
	public boolean isRecording() {
		Log.i("CameraManager.isRecording():" + mStarted);
		synchronized (mMonitor) {
			return mStarted;
		}		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("CameraManager.onsurfaceCreated()");
		mSurfaceHolder = holder;
		startRecording(holder, -1);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("CameraManager.onsurfaceDestroyed()");
		mSurfaceHolder = null;
		stopRecording();
	}
		
	/**
	 * Both steps go through the single executor, so the stop completes before the next camera
	 * opens. Passing the current id makes openNextCamera pick the following camera.
	 */
	public void switchCamera() {
		stopRecording();
		startRecording(mSurfaceHolder, mCamUtils.getCameraId());
	}
	
	public void setListener(CameraPreviewListener listener) {
		mListener = listener;
	}
	
	public boolean isCameraSwitchAvailable() {
		return mCamUtils == null ? false : mCamUtils.isCameraSwitchAvailable();
	}
	
	public static interface CameraPreviewListener {
		public void onCameraSelected();
	}	
}
