/*
 * Loads contact avatars on a background looper and delivers each one on a caller-supplied
 * main-thread Handler, either into an ImageView or to an IAvatarHandler. Each loadAvatar call
 * creates a Worker, records it in mWorkers under its URI and posts it to the background handler.
 * The worker looks up the contact in ContactsRepositoryImpl and asks for its photo. The bitmap
 * comes back either at once or later through onImageReady, and both paths end in setAvatar on the
 * main thread. setAvatar drops the result if the worker was invalidated, the activity is finishing
 * or the validator rejects the URI. After destroy the looper is gone and loadAvatar throws.
 */
package com.dalromex.easicall.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.LooperCreator;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.HashMap;

public class ContactAvatarRetriever {
	
    /**
     * Asked at delivery time, on the main thread, so a result for a URI that is no longer shown is
     * dropped.
     */
    public interface IUriValidator {
    	boolean isUriValid(String uri);
    }
    
    public interface IAvatarHandler {
    	void onAvatar(String uri, Bitmap bitmap);
    }
		
    private class ExternalAvatarHandlerWorker extends Worker {    	
    	private IAvatarHandler mAvatarHandler;
    	
    	public ExternalAvatarHandlerWorker(String uri, IUriValidator uriValidator, Activity activity, Handler handler, IAvatarHandler avatarHandler) {
    		super(uri, uriValidator, activity, handler);
    		mAvatarHandler = avatarHandler;
    	}
    	
		@Override
		protected void onBitmap(Bitmap bitmap) {
			mAvatarHandler.onAvatar(mUri, bitmap);			
		}    	
    }
    
	/**
	 * A null bitmap shows the unknown-contact drawable instead of leaving the old image.
	 */
	private class SingleViewWorker extends Worker {
		private ImageView mView;

		public SingleViewWorker(String uri, IUriValidator uriValidator,
				Activity activity, Handler handler, ImageView imageView) {
			super(uri, uriValidator, activity, handler);
			mView = imageView;
		}

		@Override
		protected void onBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				mView.setImageBitmap(bitmap);
			} else {
				mView.setImageResource(R.drawable.calling_unknown_image);
			}
		}		
	}
		
	/**
	 * Any earlier worker for the same URI and view is invalidated, so its late result cannot overwrite
	 * this one. Throws IllegalStateException after destroy.
	 */
	public synchronized void loadAvatar(String uri, IUriValidator uriValidator, ImageView view, Activity activity, Handler handler) {		
		if (mHandler == null) {
			throw new IllegalStateException("Already destroyed");
		}	
		
		// Only the latest worker per URI is kept. A worker for the same URI but another view is
		// merely displaced from the map and still delivers to its own view.
		final Worker previousWorker = mWorkers.get(uri);
		if (previousWorker instanceof SingleViewWorker && ((SingleViewWorker) previousWorker).mView == view) {
			previousWorker.invalidate();
		}
		
		final Worker worker = new SingleViewWorker(uri, uriValidator, activity, handler, view);
		mWorkers.put(uri, worker);
		mHandler.post(worker);		
	}

    public synchronized void loadAvatar(String uri, IUriValidator uriValidator,
			IAvatarHandler avatarHandler, Activity activity, Handler handler) {
		if (mHandler == null) {
			throw new IllegalStateException("Already destroyed");
		}

		final Worker previousWorker = mWorkers.get(uri);
		// Handlers are compared by identity, so an equal but distinct handler object does not
		// cancel the earlier worker.
		if (previousWorker instanceof ExternalAvatarHandlerWorker && ((ExternalAvatarHandlerWorker) previousWorker).mAvatarHandler == avatarHandler) {
			previousWorker.invalidate();
		}
		
		final Worker worker = new ExternalAvatarHandlerWorker(uri, uriValidator, activity, handler, avatarHandler);
		mWorkers.put(uri, worker);
		mHandler.post(worker);
	}
	
	/**
	 * Entries are replaced on each load and never removed; the map only serves to find a worker to
	 * invalidate.
	 */
	private final HashMap<String, Worker> mWorkers;
	
	/**
	 * Null after destroy, which is how both loadAvatar overloads detect the destroyed state.
	 */
	private Handler mHandler;
 
	public ContactAvatarRetriever() {
		mWorkers = new HashMap<String, Worker>();
		mHandler = new Handler(new LooperCreator().getLooper());
	}
	
	public synchronized void destroy() { 
		if (mHandler != null) {
			// Quitting the looper discards workers that were posted but have not run yet.
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}
	
	
	public static abstract class Worker implements Runnable, IImageRepository.IImageRepositoryCallback<Contact>  {
		protected String mUri;
		private IUriValidator mUriValidator;
		private Activity mActivity;
		private Handler mMainThreadHandler;
		/**
		 * Written by loadAvatar's thread and read on the main thread, hence the synchronized
		 * accessors.
		 */
		private boolean mValid = true; 
		
		public Worker(String uri, IUriValidator uriValidator, Activity activity, Handler handler) {
			mUri = uri;
			mUriValidator = uriValidator;
			mActivity = activity;
			mMainThreadHandler = handler;
		}
		
		public synchronized void invalidate() {
			mValid = false;
		}
		
		public synchronized boolean isValid() {
			return mValid;
		}
		
		private void showDebugDialog(final Bitmap avatar) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			
			ImageView fullSizeImageView = new ImageView(mActivity);
			fullSizeImageView.setImageBitmap(avatar);
			builder.setView(fullSizeImageView);
			
			final AlertDialog alert = builder.create();
			
			alert.show();			
		}
				
		@Override
		public void run() {
			// Catching here keeps one failing lookup from ending the background looper thread that
			// serves all later workers.
			try {
				retrieve();
			} catch (Exception e) {
				Log.w("ContactAvatarRetriever error loading avatar: " + e);
			}
		}
		
		public void retrieve() {
			Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", mUri));
			
			final Contact contact = ContactsRepositoryImpl.getInstance().fetch(mUri, true);
			
			// A negative id counts as not found. Nothing is delivered then, so the view keeps
			// whatever it showed.
			if (contact != null && contact.getId() >= 0) {	
				Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s", contact));
				final Bitmap image;
				// A non-null return is delivered at once. Otherwise the worker relies on the
				// repository calling onImageReady on this callback.
				image = ContactsRepositoryImpl.getInstance().getContactPhoto(contact, this);
				if (image != null) {
					Log.v(String.format("ContactAvatarRetriever retrieving avatar for: %s - using cached image", mUri));					
					setAvatarUsingMainThread(image);
				}
        	}
		}

		/**
		 * Runs both from the background thread and from onImageReady, whose thread is not fixed,
		 * so it posts only when needed.
		 */
		private void setAvatarUsingMainThread(final Bitmap avatar) {
			if (isMainThread()) {
				setAvatar(avatar);
			} else {        			
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						setAvatar(avatar);
					}
				});
			}   
		}

		private boolean isMainThread() {
			return mMainThreadHandler.getLooper().getThread().equals(Thread.currentThread());
		}

		protected abstract void onBitmap(final Bitmap bitmap);
		
		/**
		 * The validity check comes first, so an invalidated worker neither runs the validator nor
		 * calls onBitmap.
		 */
		private void setAvatar(final Bitmap avatar) {
			try {
				if (!isValid()) {
					Log.w("ContactAvatarRetriever avatar setting skipped, invalid");
					return;
				}
				if (mActivity != null && mActivity.isFinishing()) {
					Log.v(String.format("ContactAvatarRetriever setting avatar for: %s - activity no longer valid", mUri));
				} else if (mUriValidator != null && !mUriValidator.isUriValid(mUri)) {
					Log.v(String.format("ContactAvatarRetriever setting avatar for: %s - uri no longer valid", mUri));
				} else {
					Log.d(("ContactAvatarRetriever setting avatar for: " + mUri));
					onBitmap(avatar);
				}
			} catch (Exception e) {
				Log.w(String.format("ContactAvatarRetriever error setting avatar for uri:%s e:%s", mUri, e));
			}
		}

		/**
		 * Workers are equal by URI alone, whatever their target view or handler.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Worker)) {
				return false;
			}
			if (o == this) return true;
			Worker otherWorker = (Worker) o;
			return otherWorker.mUri.equals(mUri);
		}
		
		@Override
		public int hashCode() {
			return mUri.hashCode();
		}

		/**
		 * The bitmap may be null; delivery still goes through all the setAvatar checks.
		 */
		@Override
		public void onImageReady(Contact id, Bitmap bitmap) {
			Log.v(String.format("ContactAvatarRetriever avatar retrieving finished for: %s - image available: %b", mUri, bitmap != null));
			setAvatarUsingMainThread(bitmap);
		}
	}
}
