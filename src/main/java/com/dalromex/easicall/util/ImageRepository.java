package com.dalromex.easicall.util;

import android.graphics.Bitmap;
import android.os.Handler;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads images on its own thread, asking the loaders in order until one finds an image. Images
 * from loaders that allow caching are kept until clear(); any other image is handed out once, to
 * the next request for its key (the redraw its callback causes). A request made while its key
 * loads gets a load of its own after that one.
 */
public class ImageRepository<T> implements IImageRepository<T> {

	public interface IImageLoader<T> {
		/**
		 * The image for the key, or null.
		 */
		Bitmap load(T key);

		boolean cachingAllowed();
	}

	private final IImageLoader<T>[] mLoaders;
	private final HashMap<T, Bitmap> mCache = new HashMap<T, Bitmap>();
	private final HashMap<T, Bitmap> mUncached = new HashMap<T, Bitmap>();
	private final HashSet<T> mLoading = new HashSet<T>();
	private final HashMap<T, IImageRepositoryCallback<T>> mRequestedDuringLoad = new HashMap<T, IImageRepositoryCallback<T>>();
	private final Handler mHandler = new Handler(new LooperCreator().getLooper());

	public ImageRepository(IImageLoader<T>[] loaders) {
		mLoaders = loaders;
	}

	@Override
	public synchronized Bitmap requestImage(final T key, final IImageRepositoryCallback<T> callback) {
		Bitmap bitmap = mCache.get(key);
		if (bitmap == null) {
			bitmap = mUncached.remove(key);
		}
		if (bitmap == null && mLoaders.length > 0) {
			if (mLoading.add(key)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						load(key, callback);
					}
				});
			} else {
				// The load under way may have read before the image changed: this one loads after it.
				mRequestedDuringLoad.put(key, callback);
			}
		}
		return bitmap;
	}

	@Override
	public synchronized void clear() {
		mCache.clear();
		mUncached.clear();
	}

	private void load(T key, IImageRepositoryCallback<T> callback) {
		Bitmap bitmap = null;
		for (IImageLoader<T> loader : mLoaders) {
			try {
				bitmap = loader.load(key);
			} catch (Exception e) {
				Log.w(e);
			}
			if (bitmap != null) {
				synchronized (this) {
					(loader.cachingAllowed() ? mCache : mUncached).put(key, bitmap);
				}
				break;
			}
		}
		IImageRepositoryCallback<T> next;
		synchronized (this) {
			next = mRequestedDuringLoad.remove(key);
			if (next == null) {
				mLoading.remove(key);
			}
		}
		if (callback != null) {
			callback.onImageReady(key, bitmap);
		}
		if (next != null) {
			load(key, next);
		}
	}
}
