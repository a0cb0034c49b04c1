// Stand-in for the native media layer (PJSIP video), which this build does not have: it holds the
// renderer, and no frame is sent or received.
package com.jalvatra.pjsipwrapper;

/**
 * Video frames in and out of the call.
 */
public class PJSIPVideo {

	/** Receives remote frames as ARGB pixels, stride = width; may be called on any thread. */
	public interface IncomingVideoFrameListener {
		void renderFrame(int[] argb, int width, int height);
	}

	private static IncomingVideoFrameListener sListener;

	/** null detaches the renderer. */
	public static synchronized void setVideoRenderListener(IncomingVideoFrameListener listener) {
		sListener = listener;
	}

	public static synchronized IncomingVideoFrameListener getVideoRenderListener() {
		return sListener;
	}

	/** A camera frame in NV21, which the native layer would encode and send; dropped here. */
	public static void onFrameCaptured(byte[] nv21, int width, int height, int rotationDeg) {
	}
}
