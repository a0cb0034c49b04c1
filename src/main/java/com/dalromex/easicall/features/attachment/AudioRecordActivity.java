/*
 * Toggles a MediaRecorder on and off from one button. Every way out (stop tap, the max-duration
 * info, send, back and destroy) goes through stopRecording, which does nothing when no recorder is
 * running. While recording, mTimeUpdate redraws the elapsed time and re-posts itself, and Send
 * stays disabled until a stop that kept audio.
 */
package com.dalromex.easicall.features.attachment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.jalvatra.util.Log;

import java.io.File;

/**
 * Records an audio clip (3GP, AMR) into the file given by the extra "fileSavePath", for at most
 * "durationLimit" seconds. Send returns RESULT_OK with the file path in the extra "path"; back
 * cancels and deletes the recording.
 */
public class AudioRecordActivity extends Activity implements View.OnClickListener {

	public static final String EXTRA_DURATION_LIMIT = "durationLimit";
	public static final String EXTRA_FILE_SAVE_PATH = "fileSavePath";
	public static final String EXTRA_PATH = "path";

	private MediaRecorder mRecorder;
	private String mPath;
	private int mDurationLimit;
	private long mStartTime;
	private boolean mRecorded;
	private Button mRecordButton;
	private Button mSendButton;
	private TextView mTime;

	private final Runnable mTimeUpdate = new Runnable() {
		@Override
		public void run() {
			// Both the elapsed time and the limit are shown as m:ss, so 12 seconds into a
			// 30-second limit reads "0:12 / 0:30"; re-posting every 500 ms keeps this going until
			// stopRecording removes the callback.
			long seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
			mTime.setText(String.format("%d:%02d / %d:%02d", seconds / 60, seconds % 60, mDurationLimit / 60, mDurationLimit % 60));
			mTime.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_record);
		mPath = getIntent().getStringExtra(EXTRA_FILE_SAVE_PATH);
		// Defaults to 30 seconds; setMaxDuration later turns this into milliseconds (30000).
		mDurationLimit = getIntent().getIntExtra(EXTRA_DURATION_LIMIT, 30);
		mTime = (TextView) findViewById(R.id.audio_record_time);
		mRecordButton = (Button) findViewById(R.id.audio_record_toggle);
		mRecordButton.setOnClickListener(this);
		mSendButton = (Button) findViewById(R.id.audio_record_send);
		mSendButton.setOnClickListener(this);
		// Nothing has been recorded yet, so there is nothing to send.
		mSendButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		if (v == mRecordButton) {
			if (mRecorder == null) {
				startRecording();
			} else {
				stopRecording();
			}
		} else if (v == mSendButton) {
			// Send is enabled only after a stop that kept audio, so the recorder is normally
			// already null here and this call returns at once.
			stopRecording();
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, mPath));
			finish();
		}
	}

	private void startRecording() {
		// The recorder writes straight to mPath, so its directory must exist first.
		new File(mPath).getParentFile().mkdirs();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mPath);
			mRecorder.setMaxDuration(mDurationLimit * 1000);
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.e("AudioRecordActivity: recording failed", e);
			// Releasing and clearing the recorder lets the next tap try again and keeps
			// stopRecording from stopping a recorder that never started.
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mStartTime = SystemClock.elapsedRealtime();
		// Run once directly to show 0:00 at once and start the repeating update.
		mTimeUpdate.run();
		mRecordButton.setText(R.string.audio_record_stop);
		mSendButton.setEnabled(false);
	}

	private void stopRecording() {
		if (mRecorder == null) {
			return;
		}
		mTime.removeCallbacks(mTimeUpdate);
		try {
			mRecorder.stop();
			mRecorded = true;
		} catch (RuntimeException e) {
			// Stopped too soon after the start: nothing was recorded.
			Log.w("AudioRecordActivity: nothing recorded: " + e);
			mRecorded = false;
		}
		mRecorder.release();
		mRecorder = null;
		mRecordButton.setText(R.string.audio_record_start);
		mSendButton.setEnabled(mRecorded);
	}

	@Override
	public void onBackPressed() {
		stopRecording();
		// Back discards whatever was written to mPath, whether or not anything was recorded.
		new File(mPath).delete();
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Releases the microphone if the activity goes away mid-recording; the file is kept.
		stopRecording();
		super.onDestroy();
	}
}
