package com.dalromex.easicall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalromex.easicall.service.SipServiceCallbacks;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the voicemail indication listeners, tells them when the manager opens and closes, and,
 * while open, hears the server's message summaries (MWI): a summary whose counts differ from the
 * last one goes to the listeners and to the voicemail notification (cleared when nothing is new).
 * Once the user declines to hear the new messages (setCancel), the listeners are told again only
 * when more new messages come.
 */
public class SipMwiManager implements ISipMwiManager {

	/** "Voice-Message: new/old", urgent counts in brackets after it (RFC 3842). */
	private static final Pattern VOICE_MESSAGE = Pattern.compile("(?im)^Voice-Message\\s*:\\s*(\\d+)\\s*/\\s*(\\d+)");

	private final CopyOnWriteArraySet<MwiManagerListener> mListeners = new CopyOnWriteArraySet<MwiManagerListener>();
	private boolean mCancel;
	private int mNewCount = -1;
	private int mOldCount = -1;
	private int mDeclinedCount;

	void open(Context context) {
		IntentFilter filter = new IntentFilter(SipServiceCallbacks.INTENT_MWI);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mReceiver, filter);
		}
		for (MwiManagerListener l : mListeners) {
			l.onMwiOpen(this);
		}
	}

	void close(Context context) {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.w("SipMwiManager unregistering receiver: " + e);
		}
		mNewCount = -1;
		mOldCount = -1;
		for (MwiManagerListener l : mListeners) {
			l.onMwiClose();
		}
	}

	/**
	 * A listener that comes while new messages wait (and were not declined) hears of them at once.
	 */
	@Override
	public void registerListener(MwiManagerListener listener) {
		if (mListeners.add(listener) && mNewCount > 0 && !mCancel) {
			listener.onNewVoiceMessages(mNewCount, mOldCount);
		}
	}

	@Override
	public void unregisterListener(MwiManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void setCancel(boolean cancel) {
		mCancel = cancel;
		mDeclinedCount = mNewCount;
	}

	/**
	 * The new and old counts of a message summary body, or null without a Voice-Message line.
	 */
	static int[] parseSummary(String body) {
		Matcher m = body == null ? null : VOICE_MESSAGE.matcher(body);
		return m != null && m.find() ? new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) } : null;
	}

	private void onSummary(Context context, String body) {
		int[] counts = parseSummary(body);
		if (counts == null || counts[0] == mNewCount && counts[1] == mOldCount) {
			return;
		}
		Log.i("SipMwiManager voice messages new: " + counts[0] + " old: " + counts[1]);
		mNewCount = counts[0];
		mOldCount = counts[1];
		if (counts[0] > 0) {
			NotificationHelper.showMwiNotification(context, counts[0]);
		} else {
			NotificationHelper.clearVoicemailNotification(context);
		}
		if (mCancel && counts[0] <= mDeclinedCount) {
			return;
		}
		mCancel = false;
		for (MwiManagerListener l : mListeners) {
			l.onNewVoiceMessages(counts[0], counts[1]);
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onSummary(context, intent.getStringExtra(SipServiceCallbacks.EXTRA_CONTENT));
		}
	};
}
