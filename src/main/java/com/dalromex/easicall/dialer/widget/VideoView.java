/*
 * Draws incoming RGB video frames from PJSIPVideo onto this SurfaceView, centred, rotated for
 * device and screen orientation, and scaled to fit. Surface callbacks drive the lifecycle.
 * Creation paints the surface black and registers the frame listener through initRenderer, a size
 * change stores the new size and refits the scale, and destruction calls stop, which clears state
 * and unregisters the listener. A sensor listener snaps the device angle to 0, 90 or 270 and
 * passes it to setRotation, which combines it with the screen rotation. mMonitor guards the size,
 * rotation and scale that drawing reads, and renderVideoFrame times the gaps between frames to
 * notify an IVideoViewListener.
 */
package com.dalromex.easicall.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalromex.easicall.util.camera.CameraUtils;
import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.util.Log;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Gap in milliseconds (5000) after which an arriving frame is treated as coming after an
     * interruption.
     */
    private static final long VIDEO_INTERRUPTED_TIME_TRIGGER = 5 * 1000;

    /** Holder that notifies us when surface is created or recreated */
    private SurfaceHolder mSurfaceHolder;
    
    /** Last image frame buffer set */
    private int[] mBitmap;

    /** Width of the incoming bitmap */
    private int mBitmapW;

    /** Height of the incoming bitmap */
    private int mBitmapH;

    /** Width of the frame to display bitmap on */
    private int mWidth;
    /** Height of the frame to display bitmap on */
    private int mHeight;

    private float scale = 1;
    
    private boolean hasScale;

    /** Rotation to apply to the incoming image */
    private int mRot;

    /** Default rotation of the view on screen */
    private int mDefaultRot;

    /** Optional rectangle to paint on the screen */
    private Rect mFrameRect;

    /** Paint used to draw rectangle on the background, if not null */
    private Paint mPaint;

    /** General purpose listener for changes in orientation */
    private OrientationEventListener mOrientationEventListener;

    private int mOrientation = 0;

    /**
     * When true, the next rendered frame fires onIncomingVideoReceived and clears the flag; it is
     * set by start and after an interruption.
     */
    private boolean isFirstRun = false;
    
    /**
     * Starts at 0, so the first frame after construction sees a gap far above five seconds: it
     * fires onIncomingVideoInterrupted and re-arms isFirstRun for the next frame.
     */
    private long mLastFrameTime = 0;
    
    private IVideoViewListener mListener;

    /**
     * Both callbacks run inside renderVideoFrame, so they fire only when a frame arrives. An
     * interruption is reported by the first frame that comes late, not by a timer.
     */
    public interface IVideoViewListener {

        public void onIncomingVideoReceived();
        public void onIncomingVideoInterrupted();
    }

    public VideoView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor init is skipped, so no surface callback or orientation sensor is
        // set up; the two-argument constructor has no such check.
        if (!this.isInEditMode()) {
            init();
        }
    }

    private void init() {
        getHolder().addCallback(this);
        mOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int mNewOrientation = mOrientation;
                // A negative angle (ORIENTATION_UNKNOWN, for example a device lying flat) leaves
                // the orientation unchanged.
                if (orientation >= 0) {
                    // Angles within 15 degrees of upright snap to 0, 76 to 104 snap to 90, and 256
                    // to 284 snap to 270. Any other angle, such as 180 or 45, keeps the previous
                    // value. Example: 350 gives 0 and 100 gives 90.
                    if ((orientation <= 345) && (orientation >= 15)) {
                        if (orientation > 75 && orientation < 105) {
                            mNewOrientation = 90;
                        } else if (orientation > 255 && orientation < 285) {
                            mNewOrientation = 270;
                        }
                    } else {
                        mNewOrientation = 0;
                    }

                    if (mNewOrientation != mOrientation) {
                        mOrientation = mNewOrientation;
                        setRotation(mOrientation);
                    }
                }
            }
        };
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored first because drawBackground and renderVideoFrame draw through it.
        // The frame listener is registered here, so frames are drawn only once a surface exists.
        mSurfaceHolder = holder;
        drawBackground();
        initRenderer();
    }

    private void drawBackground() {
        SurfaceHolder surface = mSurfaceHolder;
        if (surface != null) {
            Canvas c =  mSurfaceHolder.lockCanvas(null);
            if (c != null) {
                c.drawRGB(0, 0, 0); // Fill black background
                c.save();
                surface.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	setDimentions(width, height);
        drawBackground();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.stop();
    }

    private boolean mStopped;
    
    /**
     * Lock shared by stop, setDimentions, setRotation and the drawing block of renderVideoFrame,
     * so the size, rotation and scale do not change while a frame is being drawn.
     */
    private final Object mMonitor = new Object();
    
    public void stop() {
        synchronized (mMonitor) {
            mStopped = true;
            this.release();
        }
    }

    /**
     * Called from stop while it holds mMonitor. It drops the frame data, holder and paint,
     * disables the sensor listener and unregisters the frame listener. initRenderer and
     * surfaceCreated set these up again.
     */
    private void release() {
        mBitmapW = 0;
        mBitmapH = 0;
        mBitmap = null;
        mFrameRect = null;
        mSurfaceHolder = null;
        mPaint = null;
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        PJSIPVideo.setVideoRenderListener(null);
    }

    /**
     * The screen rotation is read before setRotation so that mRot combines both angles, and
     * hasScale is cleared so the first frame fits the scale to its own size. The context must be
     * an Activity because detectDefaultRotation casts it.
     */
    public void initRenderer() {
        detectDefaultRotation();
        setRotation(mOrientation);
        if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mStopped = false;
        hasScale = false;

        PJSIPVideo.setVideoRenderListener(new PJSIPVideo.IncomingVideoFrameListener() {

            @Override
            public void renderFrame(int[] frame, int width, int height) {
                VideoView.this.renderVideoFrame(new RGBVideoFrame(frame, width, height));
            }
        });
    }
    
    /**
     * Sets dimensions to drawWith on. This should match SurfaceView
     * @param width
     * @param height
     */
    public void setDimentions(int width, int height) {
    	synchronized (mMonitor) {
            mWidth = width;
            mHeight = height;
            calculateScale();
        }
    }

    /**
     * Sets the device orientation used to compute the rotation of the incoming image
     * @param rot
     */
    public void setRotation(int rot) {
    	
        synchronized (mMonitor) {
            // Java's % keeps the sign, so mRot lies between -359 and 0. Example: device at 90 with
            // screen rotation 0 gives -90; device at 270 with screen rotation 90 gives -360 % 360
            // = 0.
            mRot = (-rot - mDefaultRot) % 360;
            Log.d("VideoView: new rotation: " + rot + " calculated rotation: " + mRot);
            calculateScale();
        }
    }

    private void calculateScale() {
        // Example: -90 % 180 is -90, so that rotation is landscape and the surface sides are
        // swapped; 0 and -180 count as portrait.
        boolean portrait = (mRot % 180 == 0);
        int sw, sh = 0;
        sw = portrait ? mWidth : mHeight;
        sh = portrait ? mHeight : mWidth;

        // The width is fitted first, and the height is fitted instead if the scaled height
        // overflows. Example: surface 720x1280 and bitmap 640x480 with mRot 0 give scale 1.125 and
        // height 540, which fits. With mRot -90, sw 1280 and sh 720 give 2.0, height 960
        // overflows, and the scale becomes 720 / 480 = 1.5.
        scale = (float) sw / mBitmapW;
        int scaledH = (int) (mBitmapH * scale);
        if (sh - scaledH < 0) {
            scale = 1.0f * sh / mBitmapH;
        }
        hasScale = true;
    }    
    private void detectDefaultRotation() {
        int rotation = CameraUtils.createInstance().getScreenRotation((Activity) getContext());
        switch (rotation) {
        case Surface.ROTATION_0:
            mDefaultRot = 0;
            break;
        case Surface.ROTATION_90:
            mDefaultRot = 90;
            break;
        case Surface.ROTATION_180:
            mDefaultRot = 180;
            break;
        case Surface.ROTATION_270:
            mDefaultRot = 270;
            break;
        default:
            mDefaultRot = 0;
            break;
        }
        Log.d("VideoView: default rotation: " + mDefaultRot);
    }
    

    public void renderVideoFrame(RGBVideoFrame frame) {

        if (!mStopped) {

            if (isFirstRun) {
                
                isFirstRun = false;
                if (mListener != null) {
                    mListener.onIncomingVideoReceived();
                }
            }
            
            long currTime = System.currentTimeMillis();
            // Example: frames at 1000 ms and 7000 ms are 6000 apart, above 5000, so the second
            // frame reports an interruption and the frame after it reports video received.
            if ((currTime - mLastFrameTime) > VIDEO_INTERRUPTED_TIME_TRIGGER) {
                
                if (mListener != null) {
                    mListener.onIncomingVideoInterrupted();
                }
                isFirstRun = true;
                mLastFrameTime = currTime;
            } else {
                mLastFrameTime = currTime;
            }
            
            Canvas c = null;
            // The local copy lets the finally block unlock the same holder that was locked, even
            // if stop clears the field meanwhile.
            SurfaceHolder holder = mSurfaceHolder;
            try {
                
                // A change in either width or height resets the stored size and scale.
                if (mBitmapW != frame.mWidth || mBitmapH != frame.mHeight) {
                    mBitmapW = frame.mWidth;
                    mBitmapH = frame.mHeight;
                    hasScale = false;
                }
                
                if (!hasScale) {
                    calculateScale();
                }
                mBitmap = frame.mRGB;
                c = holder.lockCanvas(null);
                if (c == null) {
                    return;
                }
                synchronized (mMonitor) {
                    c.drawRGB(0, 0, 0); // Fill black background
                    c.save();
                    // Translating to the surface centre and drawing the bitmap centred on the
                    // origin makes the rotation and scale act about the middle of the view.
                    c.translate(mWidth / 2, mHeight / 2);
                    if(mRot != 0) {
                        c.rotate(mRot, 0f, 0f);
                    }
                    c.scale(scale, scale);
                    c.drawBitmap(mBitmap, 0, mBitmapW, -mBitmapW / 2, -mBitmapH/2, mBitmapW, mBitmapH, false, null);
                    c.restore();
                    if (mFrameRect != null) {
                        c.drawRect(mFrameRect, mPaint);
                    }
                }
                mBitmap = null;
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (holder != null) {
                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    /**
     * Unlike release, this discards the orientation listener, so later initRenderer calls cannot
     * enable it again; it also drops the IVideoViewListener.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getHolder().removeCallback(this);
        if(mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
        mListener = null;
    }
    
    public void start() {
        isFirstRun = true;
    }

    public void setListener(IVideoViewListener listener) {
        mListener = listener;
    }

    private class RGBVideoFrame {
        int[] mRGB;
        int mWidth;
        int mHeight;

        public RGBVideoFrame(int[] rgb, int width, int height) {
            mRGB = rgb;
            mWidth = width;
            mHeight = height;
        }
    }
}
