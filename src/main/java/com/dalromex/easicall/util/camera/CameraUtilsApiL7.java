/*
 * Camera helper for API level 7, where there is a single Camera.open and the camera is chosen
 * through the "camera-id" parameter. It picks a preview size and frame rate from the supported
 * lists and the app settings, and reports rotation from the camera id. It offers no camera switch,
 * display orientation or image rotation.
 */
package com.dalromex.easicall.util.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.List;

public class CameraUtilsApiL7 extends CameraUtils {

	@Override
	public Camera open() {
		// Starts as 1, the main camera id in the camera-id scheme used below.
		mCameraId = 1; 
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Chooses mVideoWidth, mVideoHeight and mFps. These only take effect through the
		// setParameters calls below.
		setAvailableParameters(parameters);
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPreviewSize(mVideoWidth, mVideoHeight);
		parameters.setPreviewFrameRate(mFps);

		// check if user want to use front camera
		if (VippieApplication.getSettings().getVideoCamera() == 2) {
			// The parameter is read back after it is set. If the device did not keep 2, or setting
			// it throws, the main camera id 1 is set instead.
			try {
				parameters.set("camera-id", 2);
				camera.setParameters(parameters);
				parameters = camera.getParameters();
				if (parameters.getInt("camera-id") != 2)
					throw new Exception();
				mCameraId = 2;
				Log.i("CameraPreview: Using front camera!");
			} catch (Exception e) {
				parameters.set("camera-id", 1);
				camera.setParameters(parameters);
				mCameraId = 1;
				Log.i("CameraPreview: Using main camera!");
			}
		} else {
			parameters.set("camera-id", mCameraId);
			camera.setParameters(parameters);
		}
		return camera;
	}

	@Override
	public Camera openNextCamera(int lastCamIndex) {
		// Reopens the camera using the same selection as open.
		return open();
	}

	@Override
	public void setDisplayOrientation(Camera camera, int degree) {}

	@Override
	protected void setAvailableParameters(Camera.Parameters cameraParameters) {
		Settings settings = VippieApplication.getSettings();
		Settings.VideoSize prefferedSize = settings.getVideoSize();
		int prefferedFps = settings.getVideoFPS();
		
		List<Camera.Size> supportedVideoSizes = cameraParameters.getSupportedPreviewSizes();
		if(supportedVideoSizes != null) {
			boolean isAscending;

			// The list may be ordered either way. This comparison makes the scan go from smallest
			// to largest width and pick the first size at least as wide as preferred. If none
			// qualifies, earlier values are kept, or the largest size is used if none were set.
			if(supportedVideoSizes.get(0).width < supportedVideoSizes.get(supportedVideoSizes.size() - 1).width) {
				isAscending = true;
			} else {
				isAscending = false;
			}

			for(int i = 0; i < supportedVideoSizes.size(); i++) {
				int idx;

				if(isAscending) {
					idx = i;
				} else {
					idx = (supportedVideoSizes.size() - i - 1);
				}
				if(prefferedSize.width <= supportedVideoSizes.get(idx).width) {
					mVideoWidth = supportedVideoSizes.get(idx).width;
					mVideoHeight = supportedVideoSizes.get(idx).height;
					break;
				}
			}
			if(mVideoWidth == 0) {
				Camera.Size largest = supportedVideoSizes.get(isAscending ? supportedVideoSizes.size() - 1 : 0);
				mVideoWidth = largest.width;
				mVideoHeight = largest.height;
			}
		} else {
			mVideoWidth = prefferedSize.width;
			mVideoHeight = prefferedSize.height;
		}


		// e.g. with rates 15, 24 and 30 and 25 preferred, the first rate of at least 24 is taken,
		// so 24. The early return below skips the log line.
		List<Integer> supportedFpsRanges = cameraParameters.getSupportedPreviewFrameRates();
		if(supportedFpsRanges != null) {
			// With fewer than two rates, the only one is used, or the preferred rate if there is none.
			if(supportedFpsRanges.size() < 2) {
				mFps = supportedFpsRanges.isEmpty() ? prefferedFps : supportedFpsRanges.get(0);
				return;
			}

			boolean isAscending;

			if(supportedFpsRanges.get(0) < supportedFpsRanges.get(supportedFpsRanges.size() - 1)) {
				isAscending = true;
			} else {
				isAscending = false;
			}

			for(int i = 0; i < supportedFpsRanges.size(); i++) {
				int idx;

				if(isAscending) {
					idx = i;
				} else {
					idx = (supportedFpsRanges.size() - i - 1);
				}
				if((prefferedFps - 1) <= supportedFpsRanges.get(idx)) {
					mFps = supportedFpsRanges.get(idx);
					break;
				}
			}

			// If no rate qualifies, mFps keeps any value from an earlier call on this instance.
			// The preferred rate is used only while mFps is still 0.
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
		// If reading camera-id fails, the main camera id 1 is reported.
		int result = 1;
		try { 
			Camera.Parameters cameraParameters = camera.getParameters();
			result = cameraParameters.getInt("camera-id"); 
		}
		catch (Exception e) {
			// fall back to the main camera id
		}
		return result;
	}
	
	@Override
	public int getCameraRotation(Camera camera) {
		int result = 0;
		int cameraId = getCameraId(camera);
		// Camera id 1 maps to 90 degrees, 2 maps to 270, and anything else maps to 0.
		switch (cameraId) { 
		case 1:
			result = 90;
			break;
		case 2:
			result = 270;
			break;
		}
		return result;
	}

	@Override
	public int getScreenRotation(Activity activity) {
		// No display rotation is read at this level, so CameraManager's default rotation is 0.
		return 0;
	}

	@Override
	public int getCameraDisplayOrientation(Activity activity, Camera camera, int mDefaultRotation) {
		// e.g. camera id 2 with default rotation 0 gives 270.
		return (getCameraRotation(camera) - mDefaultRotation + 360) % 360;
	}

	@Override
	public boolean isCameraImageRotationAllowed() {
		return false;
	}

	@Override
	public int calculateImageRotation(int phoneOrientation) {
		return 0;
	}
	
	@Override
	public boolean isCameraSwitchAvailable() {
		return false;
	}
}
