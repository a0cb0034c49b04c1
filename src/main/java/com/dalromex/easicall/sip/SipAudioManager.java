/*
 * Drives call audio from one listener on the calls manager. open registers that listener, and each
 * calls update stores a snapshot that the next incoming-call event checks to choose between ring
 * and call-waiting tone. Ring player, vibration flag and tone generator are fields guarded by the
 * object's lock, so a second start does nothing and the stop methods may run at any time. Mute and
 * speaker state live in the SIP service, looked up through SipManager on each call and read as off
 * while it is unbound.
 */
package com.dalromex.easicall.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.ISipService;
import com.dalromex.easicall.settings.AndroidSettings;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

/**
 * The calls' sounds and audio switches. A call coming in rings (the app's own ringtone or the one
 * chosen in the settings; vibration when the phone is set to vibrate), or plays the call-waiting
 * tone when another call is up. Both stop once no incoming call waits for an answer. Microphone
 * mute and speaker go to the SIP service's audio, the speaker also to Android's routing; both are
 * reset when the last call ends. The volume keys move the ring volume while ringing, else the
 * call's.
 */
public class SipAudioManager implements ISipAudioManager {

	/**
	 * Vibration pattern: no delay, one second on, one second off; passing repeat index 0 to
	 * vibrate loops it until cancel.
	 */
	private static final long[] RING_VIBRATION = { 0, 1000, 1000 };
	/**
	 * One 300 ms buzz for a message while the phone is in vibrate mode.
	 */
	private static final long MESSAGE_VIBRATION = 300;

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Vibrator mVibrator;
	/**
	 * Set by open and cleared by close, which needs it to unregister the listener.
	 */
	private ISipCallsManager mCallsManager;
	private MediaPlayer mRingtone;
	/**
	 * True while the ring vibration loop runs; together with a non-null mRingtone it marks ringing
	 * as in progress.
	 */
	private boolean mVibrating;
	private ToneGenerator mKnocking;
	/**
	 * The last calls snapshot, so an incoming call can tell whether another call is up.
	 */
	private volatile ISipCall[] mCalls = new ISipCall[0];

	private final ISipCallsManager.SipCallsManagerListener mCallsListener = new SipCallsManagerListenerStub() {
		@Override
		public void onIncomingCall(ISipCall call) {
			// A confirmed call in the last snapshot means the user is already talking, so the new
			// call gets the call-waiting tone on the voice stream instead of the ring.
			if (hasConfirmedCall(mCalls)) {
				startKnocking();
			} else {
				startRinging();
			}
		}

		@Override
		public void onCalls(ISipCall[] calls, ISipCall activeCall) {
			// Saved first, so the next onIncomingCall judges against this list.
			mCalls = calls;
			// Answering, rejecting or ending the ringing call leaves no waiting incoming call and
			// stops both sounds; with two incoming calls, answering one keeps the sound going for
			// the other.
			if (!hasWaitingIncomingCall(calls)) {
				stopRinging(null);
				stopKnocking(null);
			}
			if (calls.length == 0) {
				resetCallAudio();
			}
		}
	};

	SipAudioManager(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	void open(ISipCallsManager callsManager) {
		mCallsManager = callsManager;
		// Until this runs, no call events arrive and nothing rings.
		callsManager.registerListener(mCallsListener);
	}

	void close() {
		if (mCallsManager != null) {
			mCallsManager.unregisterListener(mCallsListener);
			mCallsManager = null;
		}
		// An empty snapshot keeps the next session from treating an old call as still up.
		mCalls = new ISipCall[0];
		stopRinging(null);
		stopKnocking(null);
	}

	private static boolean hasConfirmedCall(ISipCall[] calls) {
		for (ISipCall call : calls) {
			if (call.isConfirmed()) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasWaitingIncomingCall(ISipCall[] calls) {
		for (ISipCall call : calls) {
			if (call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
				return true;
			}
		}
		return false;
	}

	private synchronized void startRinging() {
		// A further incoming call while ringing or vibrating leaves the running sound as it is.
		if (mRingtone != null || mVibrating) {
			return;
		}
		int ringerMode = mAudioManager.getRingerMode();
		Log.i("SipAudioManager start ringing, ringer mode " + ringerMode);
		// Silent mode matches neither branch, so nothing sounds and both ring fields stay unset.
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			if (mVibrator != null) {
				mVibrator.vibrate(RING_VIBRATION, 0);
				mVibrating = true;
			}
		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			AndroidSettings settings = VippieApplication.getSettings();
			// With the app's own ringtone selected, or no ringtone stored, the packaged raw
			// ringtone plays.
			Uri uri = settings.isVippieRingtoneOn() ? null : settings.getRingtoneUri();
			if (uri == null) {
				uri = rawUri(R.raw.ringtone);
			}
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mContext, uri);
				player.setAudioStreamType(AudioManager.STREAM_RING);
				player.setLooping(true);
				player.prepare();
				player.start();
				// Set only after start succeeds; on failure the player is released and the field
				// stays null, so the next incoming call tries again.
				mRingtone = player;
			} catch (Exception e) {
				Log.w("SipAudioManager error playing ringtone " + uri + ": " + e);
				player.release();
			}
		}
	}

	@Override
	public synchronized void stopRinging(Object call) {
		if (mRingtone != null) {
			Log.i("SipAudioManager stop ringing");
			try {
				// stop can throw in some player states; release follows regardless, so the player
				// is freed.
				mRingtone.stop();
			} catch (Exception e) {
				Log.w("SipAudioManager error stopping ringtone: " + e);
			}
			mRingtone.release();
			mRingtone = null;
		}
		if (mVibrating) {
			mVibrator.cancel();
			mVibrating = false;
		}
	}

	private synchronized void startKnocking() {
		if (mKnocking == null) {
			Log.i("SipAudioManager start call-waiting tone");
			try {
				// Half of ToneGenerator.MAX_VOLUME on the voice-call stream; if this fails,
				// mKnocking is reset to null so a later call can retry.
				mKnocking = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
				mKnocking.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
			} catch (Exception e) {
				Log.w("SipAudioManager error playing call-waiting tone: " + e);
				mKnocking = null;
			}
		}
	}

	@Override
	public synchronized void stopKnocking(Object call) {
		if (mKnocking != null) {
			Log.i("SipAudioManager stop call-waiting tone");
			mKnocking.stopTone();
			mKnocking.release();
			mKnocking = null;
		}
	}

	@Override
	public void playNotification() {
		int ringerMode = mAudioManager.getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			if (mVibrator != null) {
				mVibrator.vibrate(MESSAGE_VIBRATION);
			}
		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			AndroidSettings settings = VippieApplication.getSettings();
			Uri uri = settings.isVippieSmsRingtoneOn() ? null : settings.getSmsRingtoneUri();
			if (uri == null) {
				uri = rawUri(R.raw.message_tone);
			}
			// Played once through a Ringtone that no field keeps, so stopRinging does not touch
			// it; a null Ringtone for an unplayable uri is skipped.
			Ringtone tone = RingtoneManager.getRingtone(mContext, uri);
			if (tone != null) {
				tone.setStreamType(AudioManager.STREAM_NOTIFICATION);
				tone.play();
			}
		}
	}

	private Uri rawUri(int resId) {
		return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId);
	}

	@Override
	public void incVolume() {
		adjustVolume(AudioManager.ADJUST_RAISE);
	}

	@Override
	public void decVolume() {
		adjustVolume(AudioManager.ADJUST_LOWER);
	}

	private synchronized void adjustVolume(int direction) {
		// The ring stream only while the ring player exists; while vibrating or idle, the keys
		// move the voice-call volume.
		int stream = mRingtone != null ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
		mAudioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public boolean isMicrophoneMuted() {
		ISipService service = SipManager.getService();
		try {
			// An unbound service and a remote failure both read as not muted.
			return service != null && service.isMuted();
		} catch (Exception e) {
			Log.w("SipAudioManager error reading mute: " + e);
			return false;
		}
	}

	@Override
	public void setMicrophoneMute(boolean mute) {
		Log.i("SipAudioManager microphone mute: " + mute);
		ISipService service = SipManager.getService();
		try {
			if (service != null) {
				service.setMute(mute);
			}
		} catch (Exception e) {
			Log.w("SipAudioManager error setting mute: " + e);
		}
	}

	@Override
	public boolean isSpeakerEnable() {
		ISipService service = SipManager.getService();
		try {
			return service != null && service.isSpeakerEnabled();
		} catch (Exception e) {
			Log.w("SipAudioManager error reading speaker: " + e);
			return false;
		}
	}

	@Override
	public void setSpeakerEnable(boolean enable) {
		Log.i("SipAudioManager speaker: " + enable);
		// Android's routing is switched even when the service is unbound.
		mAudioManager.setSpeakerphoneOn(enable);
		ISipService service = SipManager.getService();
		try {
			if (service != null) {
				service.setSpeakerEnable(enable);
			}
		} catch (Exception e) {
			Log.w("SipAudioManager error setting speaker: " + e);
		}
	}

	/**
	 * The next call starts with the earpiece and the microphone on.
	 */
	private void resetCallAudio() {
		// Reads first, so nothing is sent or logged when speaker and mute are already off.
		if (isSpeakerEnable()) {
			setSpeakerEnable(false);
		}
		if (isMicrophoneMuted()) {
			setMicrophoneMute(false);
		}
	}
}
