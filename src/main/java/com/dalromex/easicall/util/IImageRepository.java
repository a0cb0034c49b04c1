package com.dalromex.easicall.util;

import android.graphics.Bitmap;

/**
 * Images looked up by key and loaded off the calling thread.
 */
public interface IImageRepository<T> {

	interface IImageRepositoryCallback<T> {
		/**
		 * Called on the loading thread; bitmap is null when no image was found.
		 */
		void onImageReady(T key, Bitmap bitmap);
	}

	/**
	 * Returns the image at hand for the key, or null and starts loading it; the callback then gets
	 * the result.
	 */
	Bitmap requestImage(T key, IImageRepositoryCallback<T> callback);

	void clear();
}
