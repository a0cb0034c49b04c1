package com.jalvatra.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.audio.bluetooth.Bluetooth;
import com.jalvatra.audio.bluetooth.IBluetoothListener;
import com.jalvatra.pjsipwrapper.PJSIPAudioDevices;
import com.jalvatra.util.Log;

/**
 * Class responsible for setting the AudioManager mode. There are many devices,
 * many different situations in which audio mode should be set to specific
 * value.
 * 
 * Concept: We broadcast actions, that indicate, what state are we into that
 * requires different audio managers settings. We do not set the audio manager's
 * mode right away, we store the requests as last action, and process them,
 * based on the configuration for this device
 * 
 */
public class AudioController {


	private Context						mContext;

	/**
	 * Null until the first broadcast arrives, and then treated as NORMAL. A bluetooth disconnect
	 * replays whatever is stored here.
	 */
	private String						mLastAction;

	private Bluetooth					mBluetooth;

	private AudioManager				mAudioManager;

	private final AudioManager.OnAudioFocusChangeListener	mAudioFocusListener	= new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.d("AudioController onAudioFocusChange: " + focusChange);
		}
	};

	/**
	 * Broadcast receiver listening for broadcasted audio management requests
	 */
	private BroadcastReceiver	receiver				= new BroadcastReceiver() {
																						public void onReceive(Context context,
																								Intent intent) {
																							String action = intent
																									.getAction();
																							Log
																									.d("AudioController action: "
																											+ action);
			
																							// Stored before it is applied so that a later
																							// bluetooth disconnect can apply the same action
																							// again.
																							mLastAction = action;
																							setAudioModeBasingOnLastAction();
																						}
																					};

	/**
	 * Bluetooth listener that listens for bluetooth changes
	 */
	private IBluetoothListener	bluetoothListener	= new IBluetoothListener() {
																					public void onBluetoothConnected(
																							boolean connected) {
																						if (connected) {
																							handleBluetoothConnected();
																						} else {
																							handleBluetoothDisconnected();
																						}
																					}
																				};

	/**
	 * Initialization
	 * 
	 * @param context
	 */
	public AudioController(Context context) {
		mContext = context;
		mBluetooth = new Bluetooth(context);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Public interface
	 * 
	 */
	public void init() {
		Log.d("AudioController initializing...");

		registerBroadcastReceiver();
		mBluetooth.init();
		// The listener is attached only after init, so connection changes before this point are
		// not seen.
		mBluetooth.setListener(bluetoothListener);

		Log.d("AudioController initialized");
	}

	/**
	 * Public interface
	 * 
	 */
	public void release() {
		Log.d("AudioController releasing...");

		if (mBluetooth != null) {
			mBluetooth.setListener(null);
			mBluetooth.release();
		}

		// unregisterReceiver throws if the receiver was never registered, for example after a
		// failed registration or a second release. The catch keeps release from failing in that
		// case.
		unregisterBroadcastReceiver();

		Log.d("AudioController released");
	}

	/**
	 * Sets audio into a mode that should include us being in call - ringing tone
	 * not included
	 */
	private void setAudioInCall() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices
				.getConfigurationForThisDevice();

		Log.i(String.format("AudioController device %s model: %s (%s)",
				VersionManager.getManufacturer(), VersionManager.getModel(),
				VersionManager.getPlatformVersion()));
		Log.i("AudioController configuration " + configuration);

		// Media is muted, the microphone unmuted and focus requested before the mode changes. The
		// voice-call stream is unmuted only after the mode is set. With hack 4 enabled, none of
		// the mute calls touch the AudioManager.
		muteNonCallStreams(configuration);
		setMicrophoneMute(configuration, false);
		requestAudioFocus(configuration);

		setAudioMode(configuration);
		unmuteCallStream(configuration);
	}

	/**
	 * Sets microphone mute unless the device configuration forbids touching
	 * streams (hack 4)
	 * 
	 */
	private void setMicrophoneMute(PJSIPAudioDevices.Configuration configuration, boolean mute) {
		if (!configuration.isHackEnabled(4)) {
			mAudioManager.setMicrophoneMute(mute);
		}
	}

	/**
	 * Unmute call stream
	 * 
	 */
	private void unmuteCallStream(PJSIPAudioDevices.Configuration configuration) {
		if (!configuration.isHackEnabled(4)) {
			mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
		}
	}

	/**
	 * Request audio focus
	 * 
	 */
	private void requestAudioFocus(PJSIPAudioDevices.Configuration configuration) {
		// Focus is requested only when the device configuration allows it. A failure is logged
		// rather than thrown, so call audio setup still continues.
		if (configuration.isAudioFocusEnabled()) {
			try {
				Log.d("AudioController requesting audio focus");
				// This listener only logs; losing focus never changes the audio mode.
				int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
						AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
				Log.d("AudioController requested audio focus result: " + result);
			} catch (Exception e) {
				Log.w("AudioController request audio focus error: " + e);
			}
		}
	}

	/**
	 * Abandon audio focus
	 * 
	 */
	private void abandonAudioFocus(PJSIPAudioDevices.Configuration configuration) {
		if (configuration.isAudioFocusEnabled()) {
			int result = mAudioManager.abandonAudioFocus(mAudioFocusListener);
			Log.d("AudioController abandoned audio focus result: " + result);
		}
	}

	/**
	 * Sets audio mode from the last sent audio management action, this method
	 * is also called when bluetooth disconnects
	 */
	private void setAudioModeBasingOnLastAction() {
		// Unknown actions match none of the branches below and change nothing. The three strings
		// differ, so at most one branch runs.
		String action = mLastAction != null ? mLastAction : AudioController.ACTION_AUDIO_NORMAL;

		if (AudioController.ACTION_AUDIO_IN_CALL.equals(action)) {
			setAudioInCall();
		}

		if (AudioController.ACTION_AUDIO_NORMAL.equals(action)) {
			setAudioNormal();
			// The bluetooth link is dropped only after the mode has been reset to normal.
			disableBluetooth();
		}

		if (AudioController.ACTION_AUDIO_RINGING.equals(action)) {
			// Ringing only tries to connect bluetooth; the audio mode and streams stay as they
			// were.
			setAudioRinging();
		}
	}

	/**
	 * Sets the audio into a mode that should include us not being in call
	 * 
	 */
	private void setAudioNormal() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices
				.getConfigurationForThisDevice();

		abandonAudioFocus(configuration);
		// Unlike the in-call path, normal mode is set even while bluetooth is connected.
		setAudioMode(AudioManager.MODE_NORMAL);

		unmuteNonCallStreams(configuration);
	}

	/**
	 * Sets the audio into a mode that should include us ringing - incoming or
	 * outgoing call ringing
	 * 
	 */
	private void setAudioRinging() {
		enableBluetoothIfAvailable();
	}

	/**
	 * Mute streams other than call i.e. media
	 * 
	 * @param configuration
	 */
	private void muteNonCallStreams(PJSIPAudioDevices.Configuration configuration) {
		if (!configuration.isHackEnabled(4)) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}

	/**
	 * Unmutes streams other than call mode - i.e. media
	 * 
	 * @param configuration
	 */
	private void unmuteNonCallStreams(PJSIPAudioDevices.Configuration configuration) {
		if (!configuration.isHackEnabled(4)) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}

	/**
	 * Sets the audio mode from the configuration.
	 * 
	 * @param configuration
	 */
	private void setAudioMode(PJSIPAudioDevices.Configuration configuration) {
		Log.d("AudioController set audio mode for configuration");

		// The tone hack runs even when bluetooth is connected and the mode change is skipped.
		applyToneHackIfNeeded(configuration);

		// While bluetooth is connected the mode is left alone. handleBluetoothDisconnected
		// reapplies it later.
		if (!mBluetooth.connected()) {
			int mode = configuration.getAudioMode();
			// With hack 1 enabled and a configured mode other than MODE_IN_CALL, the device passes
			// through MODE_IN_CALL first. Example: configured MODE_NORMAL (0) gives setMode(2),
			// then setMode(0).
			applyGalaxyHackIfNeeded(configuration);
			setAudioMode(mode);
		} else {
			Log.d("AudioController set audio mode for configuration skipped (bluetooth connected)");
		}
	}

	private void applyGalaxyHackIfNeeded(PJSIPAudioDevices.Configuration configuration) {
		int mode = configuration.getAudioMode();
		boolean sgsHackEnabled = configuration
				.isHackEnabled(1);
		if ((mode != AudioManager.MODE_IN_CALL) && sgsHackEnabled) {
			Log.i("AudioController applying galaxy hack");
			setAudioMode(AudioManager.MODE_IN_CALL);
		}
	}

	private void applyToneHackIfNeeded(PJSIPAudioDevices.Configuration configuration) {
		if (configuration.isHackEnabled(2)) {
			// Plays and stops a tone at volume 1 on the voice-call stream. release frees the
			// generator's native resources, and each call creates a new generator.
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
			tone.startTone(41);
			tone.stopTone();
			tone.release();
		}
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();

		// Only these three actions pass the filter, so mLastAction is always one of them or null.
		filter.addAction(AudioController.ACTION_AUDIO_RINGING);
		filter.addAction(AudioController.ACTION_AUDIO_IN_CALL);
		filter.addAction(AudioController.ACTION_AUDIO_NORMAL);

		try {
			// If registration fails, it is only logged; no action will then reach this controller.
			// RECEIVER_NOT_EXPORTED (API 33 on) keeps other apps from sending these actions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(receiver, filter);
			}
		} catch (Exception e) {
			Log.w("AudioController error registering broadcast receiver: " + e);
		}
	}

	private void unregisterBroadcastReceiver() {
		try {
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.w("AudioController error unregistering broadcast receiver: " + e);
		}
	}

	/**
	 * Broadcast an AUDIO_RINGING flag to the AudioController
	 * 
	 * @param context
	 */
	public static void broadcastAudioRinging(Context context) {
		// sendBroadcast is asynchronous. The audio mode changes later, when the receiver runs, not
		// before this returns.
		sendBroadcast(context, new Intent(ACTION_AUDIO_RINGING));
	}

	/**
	 * Broadcast an AUDIO_IN_CALL flag to the AudioController
	 * 
	 * @param context
	 */
	public static void broadcastAudioInCall(Context context) {
		sendBroadcast(context, new Intent(ACTION_AUDIO_IN_CALL));
	}

	/**
	 * Broadcast an AUDIO_NORMAL flag to the AudioController
	 * 
	 * @param context
	 */
	public static void broadcastAudioNormal(Context context) {
		sendBroadcast(context, new Intent(ACTION_AUDIO_NORMAL));
	}

	private static void sendBroadcast(Context context, Intent intent) {
		try {
			// Failures are logged and swallowed, so callers never see an exception.
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w(String.format("AudioController error sending broadcast:%s e:%s",
					intent.getAction(), e));
		}
	}

	/**
	 * Connecting changes nothing here; the mode chosen before the connection stays in effect.
	 */
	private void handleBluetoothConnected() {
		Log.i("AudioController handle bluetooth connected");
	}

	private void setAudioMode(int mode) {
		Log.v("AudioManager setting audio manager mode: " + mode);
		mAudioManager.setMode(mode);
	}

	private void handleBluetoothDisconnected() {
		Log.w("AudioController handle bluetooth disconnected");

		// Replays the last action so that a mode skipped while bluetooth was connected now takes
		// effect.
		setAudioModeBasingOnLastAction();
	}

	/**
	 * Connects bluetooth if it is supported and enabled in settings
	 */
	private void enableBluetoothIfAvailable() {
		Log.d("Bluetooth checking...");

		boolean supported = Bluetooth.isBluetoothSupported();
		// Both platform support and the user setting are required before connecting.
		boolean enabled = VippieApplication.getSettings().isBluetoothEnable();
		Log.d(String.format("Bluetooth supported:%b enabled:%b", supported, enabled));

		if (supported && enabled) {
			mBluetooth.connect(true);
		}
	}

	private void disableBluetooth() {
		if (mBluetooth.connected())
			mBluetooth.connect(false);
	}

	/**
	 * These strings are both the broadcast actions and the filter entries; they must stay
	 * identical in both places.
	 */
	public static final String	ACTION_AUDIO_RINGING	= "com.jalvatra.audio.RINGING";
	public static final String	ACTION_AUDIO_IN_CALL	= "com.jalvatra.audio.IN_CALL";
	public static final String	ACTION_AUDIO_NORMAL		= "com.jalvatra.audio.NORMAL";

}
