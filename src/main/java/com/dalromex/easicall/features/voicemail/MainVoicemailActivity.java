package com.dalromex.easicall.features.voicemail;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;

/**
 * The voicemail box: a tab of new and unheard messages and a tab of old ones (VoicemailList),
 * from the list the server gives over siplink ("Get VoiceMail messages"). Its menu records the
 * greeting and edits the voicemail settings (vm.ashx).
 */
public class MainVoicemailActivity extends TabActivity {

	/** The messages of the last list the server sent; VoicemailList shows parts of it. */
	public static ArrayList<VoicemailXmlParser.VoiceMessage> VoiceMessagesList = new ArrayList<VoicemailXmlParser.VoiceMessage>();

	private static final String VOICEMAIL_MESSAGES = "voicemail messages";
	private static final int MENU_GREETING = 1, MENU_SETTINGS = 2;

	private static MainVoicemailActivity sShown;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Marks the message with the id as new, unheard or old in the list shown.
	 */
	public static void setVoicemailType(String id, int type) {
		for (VoicemailXmlParser.VoiceMessage message : VoiceMessagesList) {
			if (message.id.equals(id)) {
				message.type = type;
			}
		}
	}

	/**
	 * The server's siplink answer to "Get VoiceMail messages" as it came ("SIPLINK_COMMAND :
	 * VoiceMail messages : <escaped XML>"): the XML after the command name replaces the list, and
	 * the screen, when shown, is rebuilt to show it.
	 */
	public static void onVoicemailMessages(String siplinkBody) {
		int at = siplinkBody.toLowerCase().indexOf(VOICEMAIL_MESSAGES);
		int colon = at < 0 ? -1 : siplinkBody.indexOf(':', at + VOICEMAIL_MESSAGES.length());
		if (colon < 0) {
			Log.w("MainVoicemailActivity: not a voicemail list: " + siplinkBody);
			return;
		}
		VoicemailXmlParser parser = new VoicemailXmlParser();
		if (!parser.parse(siplinkBody.substring(colon + 1).trim())) {
			return;
		}
		final ArrayList<VoicemailXmlParser.VoiceMessage> messages = parser.getVoiceMessages();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				VoiceMessagesList = messages;
				if (sShown != null) {
					sShown.recreate();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemail_main);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "new", R.string.voicemail_tab_new, VoicemailXmlParser.GET_NEW_UNHEARD);
		addTab(tabHost, "old", R.string.voicemail_tab_old, VoicemailXmlParser.TYPE_OLD);
		NotificationHelper.clearVoicemailNotification(this);
		// Not asked again when the screen is rebuilt for a list that came.
		if (savedInstanceState == null) {
			try {
				VippieApplication.getSipManager().getSiplinkManager().getVoicemailMessages();
			} catch (ISiplinkManager.SiplinkException e) {
				Log.w("MainVoicemailActivity: cannot ask for the voicemail list", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sShown = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sShown == this) {
			sShown = null;
		}
	}

	private void addTab(TabHost tabHost, String tag, int label, int type) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, VoicemailList.class).putExtra("type", type)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_GREETING, 0, R.string.voicemail_record_greeting);
		menu.add(0, MENU_SETTINGS, 0, R.string.voicemail_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_GREETING:
			SipUri uri = SipUri.parse(Voicemail.GREETING_NUMBER, getString(R.string.voicemail_record_greeting));
			VippieApplication.makeCall(this, uri, Settings.VideoCallMode.AUDIO);
			uri.recycle();
			return true;
		case MENU_SETTINGS:
			loadSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the settings from the server, then shows them for editing.
	 */
	private void loadSettings() {
		new Thread("voicemail settings") {
			@Override
			public void run() {
				final Voicemail.Settings settings = Voicemail.retrieveVoicemailSettings();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (settings == null) {
							VippieApplication.showToast(R.string.voicemail_settings_error);
						} else if (!isFinishing()) {
							showSettings(settings);
						}
					}
				});
			}
		}.start();
	}

	private void showSettings(final Voicemail.Settings settings) {
		View view = getLayoutInflater().inflate(R.layout.voicemail_settings, null);
		final RadioGroup mode = (RadioGroup) view.findViewById(R.id.voicemail_settings_mode);
		final EditText email = (EditText) view.findViewById(R.id.voicemail_settings_email);
		mode.check(Voicemail.VOICEMAIL_VIDEO.equals(settings.mode) ? R.id.voicemail_settings_video
				: Voicemail.VOICEMAIL_DISABLED.equals(settings.mode) ? R.id.voicemail_settings_off
						: R.id.voicemail_settings_audio);
		email.setText(settings.email);
		new AlertDialog.Builder(this).setTitle(R.string.voicemail_settings).setView(view)
				.setPositiveButton(R.string.voicemail_settings_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Voicemail.Settings changed = new Voicemail.Settings();
						int checked = mode.getCheckedRadioButtonId();
						changed.mode = checked == R.id.voicemail_settings_video ? Voicemail.VOICEMAIL_VIDEO
								: checked == R.id.voicemail_settings_off ? Voicemail.VOICEMAIL_DISABLED
										: Voicemail.VOICEMAIL_AUDIO;
						changed.email = email.getText().toString().trim();
						saveSettings(changed);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void saveSettings(final Voicemail.Settings settings) {
		new Thread("voicemail settings") {
			@Override
			public void run() {
				final boolean saved = Voicemail.sendVoicemailSettings(settings);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						VippieApplication.showToast(saved ? R.string.voicemail_settings_saved
								: R.string.voicemail_settings_error);
					}
				});
			}
		}.start();
	}
}
