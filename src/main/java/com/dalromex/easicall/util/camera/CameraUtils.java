/*
 * Base for the camera helpers. One subclass per Android API level opens and configures the camera
 * and does the rotation math. It stores the chosen camera id, preview size and frame rate, which
 * the getters return once open or openNextCamera has run.
 */
package com.dalromex.easicall.util.camera;

import android.app.Activity;
import android.hardware.Camera;

import com.dalromex.easicall.util.VersionManager;

public abstract class CameraUtils {
	
	/**
	 * These keep their defaults until a subclass opens a camera.
	 */
	protected int mCameraId = 0;
	protected int mVideoWidth;
	protected int mVideoHeight;
	protected int mFps = 0;
	
	protected CameraUtils() {}
	
	/**
	 * API level 7 or lower gets CameraUtilsApiL7, level 8 gets CameraUtilsApiL8, and 9 or higher
	 * gets CameraUtilsApiL9.
	 */
	public static CameraUtils createInstance() {
		CameraUtils utils;
		int apiLevel = VersionManager.getApiLevel();
		if (apiLevel <= 7) {
			utils = new CameraUtilsApiL7();
		} else {
			if(apiLevel <= 8) {
				utils = new CameraUtilsApiL8();
			} else {
				utils = new CameraUtilsApiL9();
			}
		}
		return utils;
	}
	
	public int getCameraId() {
		return mCameraId;
	}
	public int getCameraVideoWidth() {
		return mVideoWidth;
	}
	public int getCameraVideoHeight() {
		return mVideoHeight;
	}
	public int getCameraFps() {
		return mFps;
	}
	public abstract Camera open();
	public abstract Camera openNextCamera(int lastCamIndex);
	public abstract void setDisplayOrientation(Camera camera, int degree);
	public abstract int getCameraId(Camera camera);
	public abstract boolean isCameraSwitchAvailable();
	protected abstract void setAvailableParameters(Camera.Parameters cameraParameters);
	public abstract int getCameraRotation(Camera camera);
	public abstract int getScreenRotation(Activity activity);
	public abstract int getCameraDisplayOrientation(Activity activity, Camera camera, int mDefaultRotation);
	public abstract boolean isCameraImageRotationAllowed();
	public abstract int calculateImageRotation(int phoneOrientation);
}
