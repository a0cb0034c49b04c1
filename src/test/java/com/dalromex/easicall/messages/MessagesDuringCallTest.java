/*
 * Checks chat and attachments opened from the screen of a live call. The first test places a call
 * to the server's extension "9999", sends a text from the call's chat, and picks, crops and sends
 * an image from the call's attachments screen while the call stays confirmed. The second test has
 * a ChatPeer call the app: it answers, exchanges a message with the caller during the call, checks
 * that the calls log names the synced contact, and checks how a local number dialled afterwards is
 * placed at its login. A call-manager listener keeps the active call in mCall so the waits can
 * read its state from the test thread.
 */
package com.dalromex.easicall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.dialer.CallTypeChooseActivity;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.features.crop.CropImageActivity;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.messages.Message;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat and attachments from the screen of a call: one kept up by the SIP stand-in's test
 * extension, and one from another user of the service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesDuringCallTest {

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Set from the call manager's listener callbacks and read by the waits on the test thread,
	 * hence the AtomicReference.
	 */
	private final AtomicReference<ISipCall> mCall = new AtomicReference<>();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void chatAndAnImageAreSentFromTheCallScreen() throws Exception {
		DialerTabsActivity tabs = mLauncher.registered("48600100200", "4800123", "pass-123");
		VippieApplication.getSipManager().getCallManager().registerListener(new SipCallsManagerListenerStub() {
			@Override
			public void onCalls(ISipCall[] calls, ISipCall active) {
				// Each callback replaces the stored call, with null when there is no active call.
				mCall.set(active);
			}
		});
		// A free call, as a contact's or the calls log's call button places it.
		VippieApplication.makeCall(tabs, SipUri.create("9999", "", "Test", ""), Settings.VideoCallMode.AUDIO);
		AppLauncher.waitFor("the call screen", () -> mLauncher.top() instanceof NewCallingActivity);
		NewCallingActivity call = (NewCallingActivity) mLauncher.top();
		// The screen can appear before the SIP dialog is confirmed, so the test also waits for the
		// call itself.
		AppLauncher.waitFor("the call up", () -> mCall.get() != null && mCall.get().isConfirmed());

		call.findViewById(R.id.active_call_chat).performClick();
		AppLauncher.waitFor("the chat", () -> mLauncher.top() instanceof MessagesActivityCalling);
		MessagesActivity chat = (MessagesActivity) mLauncher.top();
		// The chat opened from a call has no attachment button; attachments have their own entry
		// on the call screen.
		assertEquals(View.GONE, chat.findViewById(R.id.btn_message_add_att).getVisibility());
		((EditText) chat.findViewById(R.id.edt_message_content)).setText("In the call");
		AppLauncher.press(chat.findViewById(R.id.btn_message_send));
		AppLauncher.waitFor("sent", () -> sent("In the call"));
		// Closing the chat returns to the call screen so its attachment button can be pressed
		// next.
		chat.finish();

		call.findViewById(R.id.active_call_attachment).performClick();
		AppLauncher.waitFor("the attachments", () -> mLauncher.top() instanceof MessagesActivityAttachmentsCalling);
		MessagesActivity attachments = (MessagesActivity) mLauncher.top();
		// The attachments screen opens its pop-up by itself, so the test waits for it instead of
		// pressing anything.
		AppLauncher.waitFor("the pop-up", () -> attachments.mAttachmentsActionsPw != null && attachments.mAttachmentsActionsPw.isShowing());
		View popup = attachments.mAttachmentsActionsPw.getContentView();
		AppLauncher.press(popup.findViewById(R.id.messages_attachment_record_audio));
		// Recording audio is refused during a call, and the latest toast carries the refusal text.
		assertEquals(chat.getString(R.string.message_att_not_allowed), ShadowToast.getTextOfLatestToast());
		AppLauncher.press(popup.findViewById(R.id.messages_attachment_gallery));
		// The gallery pick goes to the host as a request for a result; the test answers it with a
		// file URI to a JPEG it writes itself.
		Intent pick = shadowOf(attachments).getNextStartedActivityForResult().intent;
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A 40×30 bitmap saved as a JPEG at quality 90 is enough for the crop screen to open.
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(attachments).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		AppLauncher.waitFor("the crop", () -> mLauncher.top() instanceof CropImageActivity);
		Activity crop = mLauncher.top();
		AppLauncher.press(crop.findViewById(R.id.crop_image_save));
		AppLauncher.waitFor("the crop's result", crop::isFinishing);
		// The crop's result is handed to the attachments screen by hand, paired with the intent
		// the crop was started with.
		shadowOf(attachments).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// Attachment bodies start with "ATTACHMENT:", and 0 is the image kind.
		AppLauncher.waitFor("the image sent", () -> sent("ATTACHMENT:0:"));
		// Sending an attachment must not end or unconfirm the call.
		assertTrue(mCall.get().isConfirmed());
	}

	@Test
	public void aCallersReplyShowsInTheCallsChatAndTheLogNamesTheContact() throws Exception {
		mLauncher.signedUp("48600100200", "4800123", "pass-123");
		// As sign-up leaves it, for local numbers.
		AppLauncher.setSetting(SettingsEditor.KEY_COUNTRY_CODE, "48");
		mLauncher.web().addAccount("48513000444", "4802444", "tomasz-pass");
		DialerTabsActivity tabs = PhoneBook.start(mLauncher, "Tomasz Bak", "+48 513 000 444");
		// The calls log and the dialer can map this number to its login only after contact sync
		// marks it as using the service.
		AppLauncher.waitFor("the caller's number known", () -> VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("48513000444"));
		// The caller registers with the same SIP server the app uses.
		ChatPeer tomasz = new ChatPeer("4802444", "tomasz-pass", mLauncher.sip().getPort());
		try {
			tomasz.register(3600);
			AppLauncher.waitFor("the caller registered", () -> mLauncher.sip().isRegistered("4802444"));
			tomasz.call("4800123");
			AppLauncher.waitFor("the ringing screen", () -> mLauncher.top() instanceof NewCallingActivity
					&& mLauncher.top().findViewById(R.id.call_operation_answer_audio) != null);
			NewCallingActivity call = (NewCallingActivity) mLauncher.top();
			call.findViewById(R.id.call_operation_answer_audio).performClick();
			// The timer becomes visible once the answered call is running.
			AppLauncher.waitFor("the timer", () -> call.findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);

			call.findViewById(R.id.active_call_chat).performClick();
			AppLauncher.waitFor("the chat", () -> mLauncher.top() instanceof MessagesActivityCalling);
			MessagesActivity chat = (MessagesActivity) mLauncher.top();
			((EditText) chat.findViewById(R.id.edt_message_content)).setText("In the call");
			AppLauncher.press(chat.findViewById(R.id.btn_message_send));
			// The app's message reaches the caller while the call goes on.
			AppLauncher.waitFor("the caller to get it", () -> tomasz.got("MESSAGE").stream().anyMatch(b -> b.contains("In the call")));
			tomasz.send("4800123", "text/plain", "Got it");
			AppLauncher.waitFor("the reply in the chat", () -> PhoneBook.findText(chat.getWindow().getDecorView(), "Got it") != null);
			chat.finish();
			call.findViewById(R.id.active_call_end).performClick();
			// The log entry is read only after the call screen has been destroyed.
			AppLauncher.waitFor("the call screen to close", call::isDestroyed);
			tabs.getTabHost().setCurrentTabByTag("callslog");
			AppLauncher.idle();
			// The log shows the contact's name, not the caller's login.
			assertNotNull(PhoneBook.findText(tabs.getCurrentActivity().getWindow().getDecorView(), "Tomasz Bak"));

			// Dialled as a local number, the user is called at its login and shown as its number.
			tabs.getTabHost().setCurrentTabByTag("dialer");
			AppLauncher.idle();
			Dialpad dialpad = (Dialpad) tabs.getCurrentActivity().findViewById(R.id.dialer_dialpad);
			AppLauncher.type(dialpad, "513000444");
			AppLauncher.press(dialpad.getButton(R.id.dialpad_btn_dialer_call));
			AppLauncher.waitFor("the call-type chooser", () -> mLauncher.top() instanceof CallTypeChooseActivity);
			// Takes the first option in the call-type chooser and then the first item of the
			// dialog it opens.
			shadowOf(((CallTypeChooseActivity) mLauncher.top()).getListView()).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// The wait is for a call screen other than the one of the call just ended.
			AppLauncher.waitFor("the call screen", () -> mLauncher.last(NewCallingActivity.class) != call);
			SipUri placed = (SipUri) mLauncher.last(NewCallingActivity.class).getIntent().getExtras().get("EXTRA_CALL_URI");
			// The local number is placed at the login that sync paired it with, and its full
			// international number is shown as the display name.
			assertEquals("4802444", placed.getUser());
			assertEquals("48513000444", placed.getDisplayName());
		} finally {
			// Stops the caller's SIP stack even when an assertion fails.
			tomasz.stop();
		}
	}

	/** A message of the call's thread that starts so was sent. */
	private static boolean sent(String start) {
		// Thread 0 is the thread the call's chat writes to; a null result counts as nothing sent.
		Vector<Message> messages = VippieApplication.getMessagesRepository().fetch(0);
		return messages != null && messages.stream().anyMatch(m -> m.getBody().startsWith(start) && m.isSent());
	}
}
