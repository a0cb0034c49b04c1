/*
 * Adds to the level 7 helper by applying display orientation to the camera and reading the real
 * screen rotation.
 */
package com.dalromex.easicall.util.camera;

import android.app.Activity;
import android.hardware.Camera;

public class CameraUtilsApiL8 extends CameraUtilsApiL7 {
	
	@Override
	public void setDisplayOrientation(Camera camera, int degree) {
		camera.setDisplayOrientation(degree);
	}
	
	@Override
	public int getScreenRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}
}
