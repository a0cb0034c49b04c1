/*
 * Runs the voicemail box from sign-up against the SIP and web services that AppLauncher runs. The
 * test leaves two messages on the server, marks one of them old, and waits for the notification
 * and the dialer's dialog that announce the new one. From the dialog it opens the box and checks
 * each tab's listing and each change of the message's type on the server, first when it is listed
 * and then when it is heard through a call. It ends in the settings dialog and checks that the
 * chosen mode and e-mail reach the signed-up account.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.R;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.features.voicemail.VoicemailList;
import com.dalromex.easicall.features.voicemail.VoicemailXmlParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.web.WebServer;

/**
 * The voicemail box on the provider's servers, from the app's start against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

	/**
	 * The signed-up user's login and the login of the second account that leaves the new message.
	 */
	private static final String LOGIN = "4800931", ANNA = "4800932";
	/**
	 * These must equal the id under which the app posts its voicemail notification and the id of
	 * the settings item in the box's options menu.
	 */
	private static final int VOICEMAIL_NOTIFICATION_ID = 3, MENU_SETTINGS = 2;

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void waitingMessagesAreAnnouncedListedListenedToAndMarkedHeardAndSettingsAreSaved() {
		// The contact added below carries this account's number, so the login the new message
		// comes from matches a phone-book entry.
		mLauncher.web().addAccount("48600100932", ANNA, "anna-pass");
		WebServer.Account me = mLauncher.signedUp("48600100931", LOGIN, "pass-931");
		// leaveVoicemail returns the message's id on the server, which is later used to read and
		// set the message's type.
		int old = mLauncher.sip().leaveVoicemail(LOGIN, "442070000000", "Bob", 40);
		// Marking the first message old leaves exactly one new message, which is why the dialog
		// must read "1 new".
		mLauncher.sip().setVoicemailType(LOGIN, String.valueOf(old), VoicemailXmlParser.TYPE_OLD);
		int fresh = mLauncher.sip().leaveVoicemail(LOGIN, ANNA, "Anna", 12);
		PhoneBook.start(mLauncher, "Anna", "+48600100932");

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		AppLauncher.waitFor("the notification", () -> shadowOf(notifications).getNotification(VOICEMAIL_NOTIFICATION_ID) != null);
		AppLauncher.waitFor("the dialer's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "You have 1 new voice messages.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The dialog's positive button opens the voicemail box.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AppLauncher.waitFor("the new message listed", () -> mLauncher.top() instanceof MainVoicemailActivity
				&& PhoneBook.findText(mLauncher.top().getWindow().getDecorView(), "Anna") != null);
		MainVoicemailActivity box = (MainVoicemailActivity) mLauncher.top();
		// Listing the message is enough to move it on the server from new to unheard, before
		// anything is played.
		AppLauncher.waitFor("it marked unheard", () -> mLauncher.sip().getVoicemailType(LOGIN, fresh) == VoicemailXmlParser.TYPE_UNHEARD);
		// The old tab must list the message that was marked old; switching back and idling makes
		// the new tab's list the current activity before the cast below.
		box.getTabHost().setCurrentTabByTag("old");
		AppLauncher.waitFor("the old message listed", () -> PhoneBook.findText(box.getWindow().getDecorView(), "Bob") != null);
		box.getTabHost().setCurrentTabByTag("new");
		AppLauncher.idle();

		ListView list = ((VoicemailList) box.getCurrentActivity()).getListView();
		// Row 0 is the only new message, and clicking it places a call to hear it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppLauncher.waitFor("the call to the message", () -> mLauncher.top() instanceof NewCallingActivity);
		NewCallingActivity call = (NewCallingActivity) mLauncher.top();
		// Hearing the message through the call turns its type to old; the wait also needs the end
		// button to exist before it is clicked.
		AppLauncher.waitFor("it heard", () -> mLauncher.sip().getVoicemailType(LOGIN, fresh) == VoicemailXmlParser.TYPE_OLD && call.findViewById(R.id.active_call_end) != null);
		call.findViewById(R.id.active_call_end).performClick();
		// Ending the call must return to the same box instance, not to a new one.
		AppLauncher.waitFor("the box again", () -> mLauncher.top() == box);

		box.onOptionsItemSelected(new RoboMenuItem(MENU_SETTINGS));
		AppLauncher.waitFor("the settings", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.voicemail_settings_mode) != null);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		RadioGroup mode = (RadioGroup) settings.findViewById(R.id.voicemail_settings_mode);
		// The audio mode comes preselected from the account's settings.
		assertEquals(R.id.voicemail_settings_audio, mode.getCheckedRadioButtonId());
		mode.check(R.id.voicemail_settings_video);
		((EditText) settings.findViewById(R.id.voicemail_settings_email)).setText("me@example.com");
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The e-mail is the last value to be saved, so once it is stored the mode can be asserted
		// directly; the video choice is stored as "1".
		AppLauncher.waitFor("the settings saved", () -> "me@example.com".equals(me.vmEmail));
		assertEquals("1", me.vmMode);
	}
}
