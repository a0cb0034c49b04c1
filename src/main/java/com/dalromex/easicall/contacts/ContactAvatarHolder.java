/*
 * Keeps avatars per URI and answers lookups for them. onAvatar stores each non-null bitmap behind
 * a SoftReference and records a null result in a separate set. getAvatar returns a live cached
 * bitmap directly. Otherwise it falls back to getDefaultBitmap, and on a cache miss it first calls
 * the onBitmapRequest hook so a subclass can start a load. Both public methods are synchronized,
 * so results may arrive from another thread while the UI reads.
 */
package com.dalromex.easicall.contacts;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;

public class ContactAvatarHolder implements ContactAvatarRetriever.IAvatarHandler{
	private final HashMap<String,Reference<Bitmap>> mCache;
	private final HashSet<String> mNullAvatars;

	public ContactAvatarHolder() {
		mCache = new HashMap<String, Reference<Bitmap>>();
		mNullAvatars = new HashSet<String>();
	}
	
	@Override
	public synchronized void onAvatar(String uri, Bitmap bitmap) {
		if (bitmap != null) {
			final Reference<Bitmap> ref = createReference(bitmap);
			mCache.put(uri, ref);
		} else {
			mNullAvatars.add(uri);
		}
	}
	
	private Reference<Bitmap> createReference(Bitmap bitmap) {
		return new SoftReference<Bitmap>(bitmap);
	}
	
	/**
	 * Does nothing here; it runs on every miss, so an override that starts a load must allow
	 * repeated calls for the same URI.
	 */
	protected void onBitmapRequest(String uri) {		
	}
	
	protected Bitmap getDefaultBitmap() {
		return null;
	}
	
	public synchronized Bitmap getAvatar(String uri) {
		Bitmap bitmap;
		// A URI already reported without an avatar gets the default and does not trigger
		// onBitmapRequest again.
		if (mNullAvatars.contains(uri)) {
			bitmap = getDefaultBitmap();
		} else {
			final Reference<Bitmap> ref = mCache.get(uri);
			if (ref != null) {
				bitmap = ref.get();
				if (bitmap != null) {
					return bitmap;
				}
			}
			// Reached when nothing is cached for the URI or the garbage collector cleared the soft
			// reference.
			onBitmapRequest(uri);
			bitmap = getDefaultBitmap();
		}
		return bitmap;
	}
}
