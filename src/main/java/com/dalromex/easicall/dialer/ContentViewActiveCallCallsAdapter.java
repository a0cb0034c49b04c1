/*
 * Supplies the rows of a list that shows every call except the active one. getCount reserves one
 * of the calls for the active call, and getItem skips the active call's slot when it maps a row
 * position to an index in mCalls. Each row is drawn by one of two handlers: a plain call gets an
 * avatar and a name, and a conference call gets a nested LinearListView whose inner adapter draws
 * each member with the plain-call handler. Avatars come from a shared holder that asks the
 * retriever for missing bitmaps and refreshes the whole list when one arrives. setEntries does not
 * notify, so the caller must refresh the list after it.
 */
package com.dalromex.easicall.dialer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactAvatarHolder;
import com.dalromex.easicall.contacts.ContactAvatarRetriever;
import com.dalromex.easicall.widget.LinearListView;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;

/**
 * Adapter for the top calls list, which shows the calls other than the active one.
 */
public class ContentViewActiveCallCallsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ISipCall[] mCalls;
	private ISipCall mActiveCall;
	private ISipCallsManager mCallsManager;
	private ISipAudioManager mAudioManager;
	private ContactAvatarRetriever mAvatarRetriever;
	private Activity mActivity;
	private Handler mHandler;
	private final CallsContactAvatarHolder mAvatarHolder = new CallsContactAvatarHolder();
	
	public ContentViewActiveCallCallsAdapter(Context context, ISipCallsManager callsManager, ISipAudioManager audioManager, ContactAvatarRetriever avatarRetriever, Activity activity, Handler handler) {
		mInflater = LayoutInflater.from(context);
		mCallsManager = callsManager;
		mAudioManager = audioManager;
		mAvatarRetriever = avatarRetriever;
		mActivity = activity;
		mHandler = handler;
	}
	
	public void setEntries(ISipCall[] calls, ISipCall active) {
		mCalls = calls;
		mActiveCall = active;
	}
	
	@Override
	public int getCount() {
		// One entry is kept back for the active call, so three calls give two rows and an empty or
		// null array gives none.
		return (mCalls == null || mCalls.length == 0) ? 0 : mCalls.length - 1;
	}

	@Override
	public Object getItem(int position) {
		int i;
		// If the active call is within the first position+1 entries, the row maps one index
		// further. Example: calls [A,B,C] with active B; position 0 checks [A] and returns A, and
		// position 1 checks [A,B], finds B and returns C.
		if (java.util.Arrays.asList(mCalls).subList(0, position + 1).contains(mActiveCall)) {
			i = position + 1;
		}
		else {
			i = position;
		}
		return mCalls[i];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/* 
	 * Get View for row item
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ISipCall call = (ISipCall) getItem(position);
		ICallViewHandler handler = getCallViewHandler(call);
		return handler.getView(call, position, convertView, parent);
	}
	
	private ICallViewHandler getCallViewHandler(ISipCall call) {
		// Conference calls and plain calls use different handlers, and each handler inflates its
		// own row layout.
		return call.isConferenceCall() ? mConferenceCallHandler : mSipCallHandler;
	}

	interface ICallViewHandler {
		View getView(ISipCall call, int position, View convertView, ViewGroup parent);
	}

	/**
	 * There is one instance of each handler, shared by all rows, and the conference handler's
	 * inner adapter also draws through mSipCallHandler.
	 */
	private final ICallViewHandler mSipCallHandler = new SipCallViewHandler();
	private final ICallViewHandler mConferenceCallHandler = new ConferenceCallViewHandler();

	private class SipCallViewHandler implements ICallViewHandler {
		
		public SipCallViewHandler() {
		}
		
		@Override
		public View getView(ISipCall call, int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_calling_top_calls_sip_call_entry, null);
				viewHolder = new ViewHolder();
				// The holder is stored as the view's tag, so a recycled row reuses the child views
				// it has already looked up.
				convertView.setTag(viewHolder);
			} 
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			/* Update the row through the view holder
			 * 
			 */
			updateView(call, convertView, viewHolder);
			return convertView;
		}
		
		private void updateView(ISipCall call, View convertView, ViewHolder viewHolder) {
			updateAvatar(call, convertView, viewHolder);
			updateCallUri(call, convertView, viewHolder);
		}
		
		private void updateCallUri(ISipCall call, View convertView, ViewHolder viewHolder) {
			// Child views are looked up on first use and then cached in the holder.
			if (viewHolder.callUri == null) {
				viewHolder.callUri = (TextView) convertView.findViewById(R.id.call_uri);
			}
			// The text comes from the display name in the call's uri, and a null name gives an
			// empty label.
			String number = call.getUri().getDisplayName();
			if (number != null) {
				viewHolder.callUri.setText(VippieApplication.getDisplayName(number));
			}
			else {
				viewHolder.callUri.setText("");
			}
		}
		
		private void updateAvatar(ISipCall call, View convertView, ViewHolder viewHolder) {
			if (viewHolder.callAvatar == null) {
				viewHolder.callAvatar = (ImageView) convertView.findViewById(R.id.call_avatar);
			}
			String uri = call.getUri().getDisplayName();
			// The placeholder is set first so a recycled row does not keep the previous call's
			// picture, and it is replaced only when the holder already has a bitmap for this uri.
			viewHolder.callAvatar.setImageResource(R.drawable.calling_unknown_image);
			Bitmap avatar = mAvatarHolder.getAvatar(uri);
			if (avatar != null) {
				viewHolder.callAvatar.setImageBitmap(avatar);
			}
		}
		
		private class ViewHolder {
			public ImageView callAvatar;
			public TextView callUri;
		}
	}
	
	private class CallsContactAvatarHolder extends ContactAvatarHolder {
		public CallsContactAvatarHolder() {
		}

		@Override
		public synchronized void onAvatar(String uri, Bitmap bitmap) {
			super.onAvatar(uri, bitmap);
			notifyDataSetChanged();
		}

		@Override
		protected void onBitmapRequest(String uri) {
			super.onBitmapRequest(uri);
			// Passing this holder as the target means the loaded bitmap comes back through
			// onAvatar above.
			mAvatarRetriever.loadAvatar(uri, null, this, mActivity, mHandler);
		}
	}
	
	class ConferenceCallViewHandler implements ICallViewHandler {

		public ConferenceCallViewHandler() {
		}

		@Override
		public View getView(ISipCall call, int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.new_calling_top_calls_conference_call_entry, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
			} 
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// getCallViewHandler sends only calls whose isConferenceCall is true to this handler,
			// so the cast matches the call's type.
			ConferenceCall conferenceCall = (ConferenceCall) call;
			updateView(conferenceCall, convertView, viewHolder);
			return convertView;
		}
		
		private void updateView(ConferenceCall call, View convertView, ViewHolder viewHolder) {
			// The inner list and its adapter are created once per row view; later updates only
			// change which conference call the adapter shows.
			if (viewHolder.list == null) {
				viewHolder.list = (LinearListView) convertView.findViewById(R.id.conference_calls_list);
				viewHolder.adapter = new ConferenceCallAdapter();
				viewHolder.list.setAdapter(viewHolder.adapter);
			}
			viewHolder.adapter.setConferenceCall(call);
			// setConferenceCall only swaps the reference, so the inner list must be told to
			// redraw.
			viewHolder.adapter.notifyDataSetChanged();
		}
		
		private class ViewHolder {
			public LinearListView list;
			public ConferenceCallAdapter adapter;
		}
		
		private class ConferenceCallAdapter extends BaseAdapter {
			private ConferenceCall mCall;

			public void setConferenceCall(ConferenceCall call) {
				mCall = call;
			}
			
			@Override
			public int getCount() {
				// The inner list is empty until a conference call has been set.
				return mCall != null ? mCall.getCallsCount() : 0;
			}

			@Override
			public Object getItem(int position) {
				return mCall.getCall(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ISipCall call = mCall.getCall(position);
				// Members use the same row code as plain calls, so they share the avatar-and-name
				// layout and the avatar refresh.
				return mSipCallHandler.getView(call, position, convertView, parent);
			}
		}
	}
}
