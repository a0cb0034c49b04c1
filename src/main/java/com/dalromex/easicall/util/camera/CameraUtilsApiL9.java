/*
 * Camera helper for API level 9 and later, which addresses cameras by index. It opens the front or
 * back camera according to settings and cycles to the next index on switch. Preview size and frame
 * rate are picked as in the level 7 helper, except that size matches on height. Rotation uses each
 * camera's sensor orientation and facing, with settings flags that add 180 degree corrections for
 * tablets and for flipped previews.
 */
package com.dalromex.easicall.util.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.List;

public class CameraUtilsApiL9 extends CameraUtilsApiL8 {		

	private boolean isTablet;
	
	public CameraUtilsApiL9() {
		Settings settings = VippieApplication.getSettings();
		// Whether the 180 degree tablet correction applies comes from a settings flag.
		isTablet = settings.isVideoTabletFixEnabled();
		Log.i("CameraUtilsApiL9: isTablet: " + isTablet);
	}
	
	private boolean isTablet() {	
		boolean result = false;
		
		try {
			Context context = VippieApplication.getContext();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			result = size >= 6;
		} catch (Throwable t) {
			Log.w("CameraUtilsApiL9: Failed to compute screen size", t);
		}
		return result;
	}

	@Override
	public Camera open() {
		// 2 selects the front camera
		if(VippieApplication.getSettings().getVideoCamera() == 2) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		    int cameraCount = Camera.getNumberOfCameras();
		    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
		        Camera.getCameraInfo( camIdx, cameraInfo );
		        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		            mCameraId = camIdx;
		        }
		    }
		} else {
			mCameraId = 0;
		}
		
		Camera camera = Camera.open( mCameraId );
		
		return setupCameraConfiguration(camera);
	}
	
	@Override
	public Camera openNextCamera(int lastCamIndex) {
		// Cycles through the indices, e.g. with two cameras, index 1 goes to 0.
		mCameraId = (lastCamIndex + 1) % Camera.getNumberOfCameras();
		Camera camera = Camera.open( mCameraId );
		return setupCameraConfiguration(camera);
	}

	@Override
	public boolean isCameraSwitchAvailable() {
	    return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * setAvailableParameters must run first, because the preview size and rate set here are the
	 * values it stores.
	 */
	private Camera setupCameraConfiguration(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		setAvailableParameters(parameters);	
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPreviewSize(mVideoWidth, mVideoHeight);
		parameters.setPreviewFrameRate(mFps);
		camera.setParameters(parameters);
		return camera;
	}

	@Override
	protected void setAvailableParameters(Camera.Parameters cameraParameters) {
		Settings settings = VippieApplication.getSettings();
		Settings.VideoSize prefferedSize = settings.getVideoSize();
		int prefferedFps = settings.getVideoFPS();

		List<Camera.Size> supportedVideoSizes = cameraParameters.getSupportedPreviewSizes();
		if(supportedVideoSizes != null) {
			boolean isAscending;

			if(supportedVideoSizes.get(0).width < supportedVideoSizes.get(supportedVideoSizes.size() - 1).width) {
				isAscending = true;
			} else {
				isAscending = false;
			}

			// e.g. with ascending heights 240, 480 and 720, preferring 600 gives 720, and
			// preferring 1080 also gives 720 through the last-index condition.
			for(int i = 0; i < supportedVideoSizes.size(); i++) {
				int idx;

				if(isAscending) {
					idx = i;
				} else {
					idx = (supportedVideoSizes.size() - i - 1);
				}
				// Unlike the L7 version, this matches on height: it takes the first size at least
				// as tall as preferred, or the largest size when none is tall enough.
				if(prefferedSize.height <= supportedVideoSizes.get(idx).height || i == supportedVideoSizes.size() - 1) {
					mVideoWidth = supportedVideoSizes.get(idx).width;
					mVideoHeight = supportedVideoSizes.get(idx).height;
					break;
				}
			}
		} else {
			mVideoWidth = prefferedSize.width;
			mVideoHeight = prefferedSize.height;
		}

		// Frame rate is chosen as in the level 7 helper: the first rate at least one below the
		// preferred rate, scanning from low to high.
		List<Integer> supportedFrameRates = cameraParameters.getSupportedPreviewFrameRates();
		if(supportedFrameRates != null) {				
			if(supportedFrameRates.size() < 2) {
				mFps = supportedFrameRates.isEmpty() ? prefferedFps : supportedFrameRates.get(0);
				return;
			}

			boolean isAscending;

			if(supportedFrameRates.get(0) < supportedFrameRates.get(supportedFrameRates.size() - 1)) {
				isAscending = true;
			} else {
				isAscending = false;
			}

			for(int i = 0; i < supportedFrameRates.size(); i++) {
				int idx;

				if(isAscending) {
					idx = i;
				} else {
					idx = (supportedFrameRates.size() - i - 1);
				}
				if((prefferedFps - 1) <= supportedFrameRates.get(idx)) {
					mFps = supportedFrameRates.get(idx);
					break;
				}
			}

			if(mFps == 0) {
				mFps = prefferedFps;
			}
		} else {
			mFps = prefferedFps;
		}

		Log.d("Camera parameters: " + mVideoWidth + "x" + mVideoHeight + " " + mFps + " fps");
	}
	
	@Override
	public int getCameraId(Camera camera) {
		// Returns the id stored by open or openNextCamera. The camera argument is not read.
		return mCameraId; 
	}
		
	@Override
	public int getCameraDisplayOrientation(Activity activity, Camera camera, int mDefaultRotation) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCameraId, info);
		// Uses the display's current rotation rather than the mDefaultRotation argument. Front
		// cameras are mirrored, so the rotation is added and the sum negated: sensor 270 at
		// rotation 0 gives 270, then 90. Back cameras subtract it: sensor 90 at rotation 90 gives
		// 0.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) { 
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Settings settings = VippieApplication.getSettings();
			if(settings.isPreviewHorizontalFixEnabled()) {
				degrees += 180; // flip camera image
			}
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}
		
	@Override
	public int getCameraRotation(Camera camera) {
		android.hardware.Camera.CameraInfo info =new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCameraId, info);
		return info.orientation;
	}
	
	@Override
	public boolean isCameraImageRotationAllowed() {
		// Lets CameraManager send mCameraRotation with each frame instead of 0.
		return true;
	}
			
	@Override
	public int calculateImageRotation(int phoneOrientation) {
		// For a front camera, the result is the sensor orientation minus the phone orientation,
		// less 180 on tablets, normalized into 0 to 359. For example, 270 minus 90 gives 180. The
		// preview fix then shifts the result by 180, e.g. 270 becomes 90. For a back camera, the
		// two are added, e.g. 90 plus 270 gives 0.
		int result;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = info.orientation - phoneOrientation;
			if(isTablet) {
				result -= 180;
			}
			result = ((result % 360) + 360) % 360;
			Settings settings = VippieApplication.getSettings();
			if (settings.isPreviewHorizontalFixEnabled()) {
				result = (result - 180) % 360;
			}
		} else {
			result = (info.orientation + phoneOrientation + 360) % 360;
		}
		return result;
	}
	
}
