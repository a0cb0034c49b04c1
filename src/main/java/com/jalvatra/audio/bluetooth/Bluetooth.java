/*
 * Turns the Bluetooth headset audio link (SCO) on and off through AudioManager and follows its
 * real state from the system's SCO state broadcasts. init registers the receiver once; release
 * unregisters it and switches the link off. connect only asks for a change, while the receiver
 * calls setConnected, which tells the listener when the state actually flips.
 */
package com.jalvatra.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.jalvatra.util.Log;

/**
 * The headset's audio link (SCO) through Android's AudioManager. connect asks for the link to go
 * up or down; the listener hears when it actually does.
 */
public class Bluetooth {
	private final Context mContext;
	private final AudioManager mAudioManager;
	private IBluetoothListener mListener;
	private boolean mConnected;
	private boolean mInited;
	private boolean mScoRequested;

	private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as an error state, which, like every state other than
			// connected and disconnected, leaves mConnected unchanged.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			Log.d("Bluetooth SCO state: " + state);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				setConnected(true);
			} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				setConnected(false);
			}
		}
	};

	public Bluetooth(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * True when the device has a Bluetooth adapter.
	 */
	public static boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public void init() {
		if (mInited) {
			return;
		}
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		try {
			// Android 13 added the exported flag to registerReceiver; older versions have only the
			// two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mScoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mScoReceiver, filter);
			}
			// Set only after registration succeeds, so a failed init can be retried and release
			// does not unregister a receiver that was never registered.
			mInited = true;
		} catch (Exception e) {
			Log.w("Bluetooth error registering receiver: " + e);
		}
	}

	/**
	 * Drops the link if it is up.
	 */
	public void release() {
		if (mInited) {
			mInited = false;
			try {
				mContext.unregisterReceiver(mScoReceiver);
			} catch (Exception e) {
				Log.w("Bluetooth error unregistering receiver: " + e);
			}
		}
		// The receiver is gone by now, so no broadcast will clear the state; setConnected(false)
		// clears it directly and tells the listener.
		if (mConnected || mScoRequested) {
			connect(false);
			setConnected(false);
		}
	}

	/**
	 * Null detaches the listener.
	 */
	public void setListener(IBluetoothListener listener) {
		mListener = listener;
	}

	public boolean connected() {
		return mConnected;
	}

	public void connect(boolean on) {
		Log.i("Bluetooth connect: " + on);
		// Recorded before the AudioManager calls, so release switches off even a link that never
		// reported connected.
		mScoRequested = on;
		try {
			if (on) {
				mAudioManager.startBluetoothSco();
				mAudioManager.setBluetoothScoOn(true);
			} else {
				mAudioManager.setBluetoothScoOn(false);
				mAudioManager.stopBluetoothSco();
			}
		} catch (Exception e) {
			Log.w("Bluetooth error switching SCO: " + e);
		}
	}

	private void setConnected(boolean connected) {
		if (mConnected != connected) {
			mConnected = connected;
			IBluetoothListener listener = mListener;
			if (listener != null) {
				listener.onBluetoothConnected(connected);
			}
		}
	}
}
