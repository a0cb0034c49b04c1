/*
 * Loads the image once at a reduced size and centres a crop rectangle on it, which the user can
 * drag but not resize. The rectangle is kept in the loaded bitmap's pixels, and CropView converts
 * between those pixels and the screen with a single fit scale. Save cuts that rectangle out,
 * scales it if asked, and writes it. Cancel, or any failure, ends with RESULT_CANCELED.
 */
package com.dalromex.easicall.features.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalromex.easicall.R;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data (a file path or a content URI). The frame has the aspect of
 * the extras "aspectX" and "aspectY", as large as the image allows, and is moved by dragging.
 * Save writes the framed part as a JPEG to the URI of MediaStore.EXTRA_OUTPUT, scaled to
 * "outputX" by "outputY" when "scale" is set, and returns RESULT_OK with that URI as data.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	/**
	 * Longest side, in pixels, that the decoded bitmap may have. For a photo 5000 px wide the
	 * sample size goes 1, 2, 4, and the bitmap is decoded 1250 px wide.
	 */
	private static final int MAX_SIDE = 2048;

	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		findViewById(R.id.crop_image_save).setOnClickListener(this);
		findViewById(R.id.crop_image_cancel).setOnClickListener(this);
		// Decoding happens on the main thread before the view is built. A null result ends the
		// activity at once, so mCropView is only used after a successful load.
		mBitmap = load(getIntent().getData());
		if (mBitmap == null) {
			Log.e("CropImageActivity: no image in " + getIntent().getData());
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent intent = getIntent();
		// Missing aspect extras default to 0, which CropView takes as a free aspect: the frame
		// then covers the whole image.
		mCropView = new CropView(this, mBitmap, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));
		((FrameLayout) findViewById(R.id.crop_image_frame)).addView(mCropView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		// Only a save whose compress returned true gives RESULT_OK; any other button, or a failed
		// save, cancels.
		if (v.getId() == R.id.crop_image_save && save()) {
			setResult(RESULT_OK, new Intent().setData((Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private boolean save() {
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The rectangle is in the loaded bitmap's pixels, which may come from a subsampled copy,
		// so the crop and any unscaled output have that reduced resolution.
		Rect r = mCropView.getCrop();
		Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		// Scaling needs all three extras. With scale set but outputX or outputY missing or 0, the
		// crop is written at its own size.
		if (intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		try {
			// The output URI is used as a file path, and its parent folders are created first so
			// that a new folder does not make the open fail.
			File file = new File(output.getPath());
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				// 85 is the JPEG quality. The stream is closed in finally even when compress
				// throws.
				return cropped.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("CropImageActivity: saving to " + output + " failed", e);
			return false;
		}
	}

	/**
	 * Decoded at a power-of-two fraction of its size, so that no side exceeds MAX_SIDE.
	 */
	private Bitmap load(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// In bounds mode the first decode returns no bitmap and only fills outWidth and
			// outHeight, which the loop below checks against MAX_SIDE.
			options.inJustDecodeBounds = true;
			decode(uri, options);
			options.inSampleSize = 1;
			// Doubling keeps inSampleSize a power of two. An unreadable image leaves outWidth and
			// outHeight at -1, so the loop ends at once, the second decode gives null, and
			// onCreate cancels.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return decode(uri, options);
		} catch (IOException e) {
			Log.e("CropImageActivity: reading " + uri + " failed", e);
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		String scheme = uri.getScheme();
		// With no scheme, or "file", the path is opened directly, so plain file paths work. Other
		// schemes go through the content resolver. A new stream is opened for each decode because
		// the bounds pass uses up the first one.
		InputStream in = scheme == null || "file".equals(scheme) ? new FileInputStream(uri.getPath())
				: getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * The image fitted into the view, the parts outside the frame darkened.
	 */
	private static class CropView extends View {
		private final Bitmap mImage;
		private final Rect mCrop;
		private final RectF mShown = new RectF();
		private final Paint mShade = new Paint();
		private final Paint mFrame = new Paint();
		private float mLastX, mLastY;

		/**
		 * Shrinks one side so the frame fits the aspect, making it as large as the image allows,
		 * then centres it. For a 4000x3000 image with aspect 1:1, 4000 > 3000, so w = 3000; the
		 * frame is 3000x3000 and is offset 500 px horizontally.
		 */
		CropView(Context context, Bitmap image, int aspectX, int aspectY) {
			super(context);
			mImage = image;
			int w = image.getWidth();
			int h = image.getHeight();
			if (aspectX > 0 && aspectY > 0) {
				// The long products keep the comparison from overflowing int when aspect values
				// are large.
				if ((long) w * aspectY > (long) h * aspectX) {
					w = h * aspectX / aspectY;
				} else {
					h = w * aspectY / aspectX;
				}
			}
			// Each side is at least 1 pixel, so createBitmap in save never gets a zero size. A
			// 1-pixel-high image with aspect 1:2 gives w = 0, which is kept at 1.
			mCrop = new Rect(0, 0, Math.max(w, 1), Math.max(h, 1));
			mCrop.offset((image.getWidth() - mCrop.width()) / 2, (image.getHeight() - mCrop.height()) / 2);
			mShade.setColor(0x99000000);
			mFrame.setColor(Color.WHITE);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(3);
		}

		Rect getCrop() {
			return mCrop;
		}

		/**
		 * The smaller of the two ratios, so the whole image fits inside the view. It is 0 before
		 * layout, while the view has no size.
		 */
		private float scale() {
			return Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float scale = scale();
			float left = (getWidth() - mImage.getWidth() * scale) / 2;
			float top = (getHeight() - mImage.getHeight() * scale) / 2;
			mShown.set(left, top, left + mImage.getWidth() * scale, top + mImage.getHeight() * scale);
			canvas.drawBitmap(mImage, null, mShown, null);
			// Crop edges are mapped from bitmap pixels to view coordinates with the same scale and
			// offset as the drawn image.
			RectF frame = new RectF(left + mCrop.left * scale, top + mCrop.top * scale, left + mCrop.right * scale,
					top + mCrop.bottom * scale);
			// Four bands surround the frame: full-width bands above and below it, and side pieces
			// only between its top and bottom, so no area is shaded twice.
			canvas.drawRect(mShown.left, mShown.top, mShown.right, frame.top, mShade);
			canvas.drawRect(mShown.left, frame.bottom, mShown.right, mShown.bottom, mShade);
			canvas.drawRect(mShown.left, frame.top, frame.left, frame.bottom, mShade);
			canvas.drawRect(frame.right, frame.top, mShown.right, frame.bottom, mShade);
			canvas.drawRect(frame, mFrame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only moves drag the frame. Other actions just record the point below, so the first
			// move is measured from the touch-down. The scale check avoids dividing by zero before
			// layout.
			if (event.getAction() == MotionEvent.ACTION_MOVE && scale() > 0) {
				int dx = Math.round((event.getX() - mLastX) / scale());
				int dy = Math.round((event.getY() - mLastY) / scale());
				// Clamped so the frame stays inside the image. With mCrop.left at 10, a drag of
				// -25 pixels becomes -10.
				dx = Math.max(-mCrop.left, Math.min(dx, mImage.getWidth() - mCrop.right));
				dy = Math.max(-mCrop.top, Math.min(dy, mImage.getHeight() - mCrop.bottom));
				mCrop.offset(dx, dy);
				invalidate();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			// The event is always consumed, so the view keeps receiving the later moves of the
			// gesture.
			return true;
		}
	}
}
