/*
 * Tests the app's chat over SIP MESSAGE from the app's start, with a ChatPeer as the other user.
 * Most tests call start, which registers the app and the peer and has the peer send a contacts
 * command so the app links the peer's login to a phone number. Tests compose from the messages tab
 * or receive from the peer, then compare the bodies ChatPeer recorded with the rows the app shows.
 * On the wire, texts carry a leading ~mark~ and doubled tildes, and a body that is only a mark
 * confirms delivery. The MediaStore provider serves files for picked media, and returnResult hands
 * the app's own screen results back.
 */
package com.dalromex.easicall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.Main;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.attachment.AudioRecordActivity;
import com.dalromex.easicall.features.attachment.ImageViewer;
import com.dalromex.easicall.features.crop.CropImageActivity;
import com.dalromex.easicall.messages.widget.MessagesListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import com.dalromex.easicall.push.PushNotificationActivity;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.messages.IMessagesRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chat over SIP MESSAGE from the app's start, with a second SIP user as the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private static final String PEER = "4800555";
	private static final String APP = "4800123";

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Null in tests that never call start, which is why tearDown checks it.
	 */
	private ChatPeer mPeer;
	private DialerTabsActivity mTabs;

	/** A new process: no messages repository left from the test before. */
	@Before
	public void setUp() {
		// With the static instance cleared, the next access builds a new repository, so no thread
		// from an earlier test shows up.
		ReflectionHelpers.setStaticField(MessagesRepository.class, "sInstance", null);
	}

	@After
	public void tearDown() {
		if (mPeer != null) {
			mPeer.stop();
		}
		mLauncher.stop();
	}

	@Test
	public void typedNumberGetsTheMessageSentThenDeliveredInAThreadOfTheMessagesTab() throws Exception {
		start();
		MsgThreadsActivity threads = messagesTab();
		// The text holds a tilde, and the check below shows it doubled on the wire.
		MessagesActivity chat = compose("+48600200300", "Hello ~ there");

		AppLauncher.waitFor("the peer to get it", () -> mPeer.got("MESSAGE").size() == 1);
		// The body is a hex-and-dash mark between tildes followed by the text with "~" turned into
		// "~~".
		assertTrue(mPeer.got("MESSAGE").get(0).matches("~[0-9a-f-]+~Hello ~~ there"));
		// The delivered sign appears once the peer's confirmation, its mark alone, comes back.
		AppLauncher.waitFor("delivered", () -> row(chat, 0).findViewById(R.id.messages_message_delivered).getVisibility() == View.VISIBLE);
		assertEquals("Hello ~ there", text(row(chat, 0), R.id.messages_list_row_text));
		// Sent: its date instead of the sending indicator or the error.
		assertEquals(View.GONE, row(chat, 0).findViewById(R.id.messages_list_row_sending).getVisibility());
		// A sent row shows a date, so the field must contain a digit.
		assertTrue(text(row(chat, 0), R.id.messages_list_row_date).matches(".*[0-9].*"));

		chat.finish();
		// The thread is listed once the chat is closed and the tab is shown again.
		AppLauncher.waitFor("the thread in the tab", () -> ((ListView) threads.findViewById(R.id.messages_threads_list)).getCount() == 1);
	}

	@Test
	public void incomingMessageIsNotifiedUnreadInTheThreadsTabAndReadOnceOpened() throws Exception {
		start();
		// The message carries its own mark "7f3a-1" and an escaped tilde.
		mPeer.send(APP, "text/plain", "~7f3a-1~Hi ~~ you");

		NotificationManager notifications = (NotificationManager) mTabs.getSystemService(Context.NOTIFICATION_SERVICE);
		AppLauncher.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> n.icon == R.drawable.ic_stat_chat_new));
		// The app confirms by sending the mark alone, so the exact string "~7f3a-1~" must be among
		// the bodies the peer recorded.
		AppLauncher.waitFor("the delivery confirmation", () -> mPeer.got("MESSAGE").contains("~7f3a-1~"));
		// The pop-up of the new message, over the dialer.
		assertTrue(mLauncher.top() instanceof PushNotificationActivity);
		mLauncher.top().finish();
		MsgThreadsActivity threads = messagesTab();
		ListView list = (ListView) threads.findViewById(R.id.messages_threads_list);
		AppLauncher.waitFor("the thread", () -> list.getChildCount() == 1);
		TextView address = (TextView) list.getChildAt(0).findViewById(R.id.messages_threads_list_row_address);
		// An unread thread shows its address in bold.
		assertEquals(Typeface.BOLD, address.getTypeface().getStyle());

		list.performItemClick(list.getChildAt(0), 0, 0);
		MessagesActivity chat = chat();
		assertEquals("Hi ~ you", text(row(chat, 0), R.id.messages_list_row_text));
		chat.finish();
		mTabs.getTabHost().setCurrentTabByTag("dialer");
		messagesTab();
		// Leaving and re-entering the tab refreshes the list, after which the opened thread's
		// address is no longer bold.
		AppLauncher.waitFor("read", () -> ((TextView) list.getChildAt(0).findViewById(R.id.messages_threads_list_row_address)).getTypeface().getStyle() == Typeface.NORMAL);
	}

	@Test
	public void typingStateShowsBothWays() throws Exception {
		start();
		MessagesActivity chat = compose("+48600200300", "Hi");
		// Touching the edit field sends a typing start INFO to the peer.
		AppLauncher.press(chat.findViewById(R.id.edt_message_content));
		AppLauncher.waitFor("the peer told", () -> mPeer.got("INFO").stream().anyMatch(b -> b.contains("<typing_state>start<")));

		mPeer.typing(APP, true);
		View typing = chat.findViewById(R.id.activity_title_typing);
		AppLauncher.waitFor("typing shown", () -> typing.getVisibility() == View.VISIBLE);
		// The title gains a " typing" suffix while the peer is typing.
		assertTrue(text(chat.getWindow().getDecorView(), R.id.activity_title).endsWith(" typing"));
		mPeer.typing(APP, false);
		AppLauncher.waitFor("typing gone", () -> typing.getVisibility() == View.GONE);
	}

	@Test
	public void emoticonPickedGoesIntoTheTextAndShowsAsItsImage() throws Exception {
		start();
		MessagesActivity chat = compose("+48600200300", null);
		AppLauncher.press(chat.findViewById(R.id.btn_message_toggle_emot_icons_picker));
		// The picker's first child holds the emoticon buttons; child 2 is picked, and its content
		// description is the text it inserts.
		ViewGroup picker = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.emot_icons_picker)).getChildAt(0);
		assertTrue(picker.isShown());
		AppLauncher.press(picker.getChildAt(2));
		EditText edit = (EditText) chat.findViewById(R.id.edt_message_content);
		String emoticon = picker.getChildAt(2).getContentDescription().toString();
		// An emoticon is inserted followed by one space.
		assertEquals(emoticon + " ", edit.getText().toString());
		edit.append("ok");
		AppLauncher.press(chat.findViewById(R.id.btn_message_send));

		// On the wire the emoticon text stays as it is, right after the mark.
		AppLauncher.waitFor("the peer to get it", () -> mPeer.got("MESSAGE").stream().anyMatch(b -> b.endsWith("~" + emoticon + " ok")));
		CharSequence shown = ((TextView) row(chat, 0).findViewById(R.id.messages_list_row_text)).getText();
		// In the row, the emoticon text is drawn as one ImageSpan.
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void attachmentsAreSentAndOpenedByTheReceiver() throws Exception {
		start();
		Robolectric.setupContentProvider(MediaStore.class, "media");
		MessagesActivity chat = compose("+48600200300", null);
		// An image picked in the gallery, then cropped.
		Intent pick = attach(chat, R.id.messages_attachment_gallery);
		// The pick's URI maps to a JPEG that the test writes into the cache directory.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaStore.add("images/media/7", jpeg("picked.jpg"))));
		crop(chat);
		// A photo the camera writes where it is told, then cropped.
		Intent capture = attach(chat, R.id.messages_attachment_photo);
		// The camera's EXTRA_OUTPUT path is absolute, so jpeg writes the photo exactly there; the
		// capture result then carries no data.
		jpeg(((Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		crop(chat);
		// An audio clip, the recording written by the host's microphone.
		attach(chat, R.id.messages_attachment_record_audio);
		AppLauncher.waitFor("the recorder", () -> mLauncher.top() instanceof AudioRecordActivity);
		Activity recorder = mLauncher.top();
		AppLauncher.press(recorder.findViewById(R.id.audio_record_toggle));
		// Between the two toggles the test writes three bytes at the recorder's save path, in
		// place of real microphone input.
		Files.write(Paths.get(recorder.getIntent().getStringExtra("fileSavePath")), new byte[] { 1, 2, 3 });
		AppLauncher.press(recorder.findViewById(R.id.audio_record_toggle));
		AppLauncher.press(recorder.findViewById(R.id.audio_record_send));
		returnResult(recorder, chat);
		// A video the camera recorded.
		Intent video = attach(chat, R.id.messages_attachment_record_video);
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] { 4, 5, 6 });
		// The video comes back as a content URI that the media store maps to the clip file.
		shadowOf(chat).receiveResult(video, Activity.RESULT_OK, new Intent().setData(MediaStore.add("video/media/8", clip.getPath())));

		// Four attachments: the gallery image, the photo, the audio clip and the video.
		AppLauncher.waitFor("the four at the peer", () -> mPeer.got("MESSAGE").size() == 4);
		List<String> sent = new ArrayList<>();
		for (String body : mPeer.got("MESSAGE")) {
			// Drops the leading mark, leaving the attachment body.
			sent.add(body.replaceFirst("^~[^~]+~", ""));
		}
		// The regex removes the number after the kind, so "ATTACHMENT:0:123:.jpg" becomes
		// "0:.jpg". Sorting makes the check independent of the order of sending: two images (0),
		// one video (1) and one audio clip (2).
		assertEquals("[0:.jpg, 0:.jpg, 1:.mp4, 2:.3gp]", sent.stream().map(b -> b.replaceAll("ATTACHMENT:(.):[0-9]+:", "$1:")).sorted()
				.collect(Collectors.toList()).toString());

		// The peer hands them back (either side may fetch them): the app gets, then opens each.
		for (String body : sent) {
			// Deleting the local copy means the app has to download the file again when the same
			// body comes back.
			new File(AttachmentManager.ATTACHMENTS_DIR, AttachmentManager.getAttMessageId(body) + AttachmentManager.getAttMessageExtension(body)).delete();
			mPeer.send(APP, "text/plain", body);
		}
		ListAdapter rows = chat.getListAdapter();
		// Eight rows: the four sent plus the four returned by the peer.
		AppLauncher.waitFor("the four back", () -> rows.getCount() == 8);
		for (int i = 4; i < 8; i++) {
			int position = i;
			// getView with a null convertView builds a new row, so the row reflects the message's
			// current state after each wait.
			rows.getView(position, null, chat.getListView()).findViewById(R.id.messages_list_row_attachment_download).performClick();
			// The view button appears once the file has been downloaded.
			AppLauncher.waitFor("the file", () -> rows.getView(position, null, chat.getListView()).findViewById(R.id.messages_list_row_attachment_view).getVisibility() == View.VISIBLE);
			rows.getView(position, null, chat.getListView()).findViewById(R.id.messages_list_row_attachment_view).performClick();
			Intent open = shadowOf(chat).getNextStartedActivity();
			String body = ((MessagesListAdapter.MessageItem) rows.getItem(position)).getMessage().getBody();
			// Images open in the app's ImageViewer; video and audio open by MIME type.
			String expected = body.startsWith("ATTACHMENT:0") ? ImageViewer.class.getName() : body.startsWith("ATTACHMENT:1") ? "video/*" : "audio/*";
			// An intent passes if either its type or its component's class name matches.
			assertTrue(open.toString(), expected.equals(open.getType()) || open.getComponent() != null && expected.equals(open.getComponent().getClassName()));
		}
	}

	@Test
	public void imagePickedWithoutAFilePathIsCroppedFromItsContentUri() throws Exception {
		start();
		Robolectric.setupContentProvider(MediaStore.class, "media");
		MessagesActivity chat = compose("+48600200300", null);
		// The media store has no file for it (a picture kept online, say).
		Uri picked = Uri.parse("content://media/external/images/media/9");
		shadowOf(chat).receiveResult(attach(chat, R.id.messages_attachment_gallery), Activity.RESULT_OK, new Intent().setData(picked));
		AppLauncher.waitFor("the crop", () -> mLauncher.last(CropImageActivity.class) != null);
		// With no file path, the crop is handed the content URI itself.
		assertEquals(picked, mLauncher.last(CropImageActivity.class).getIntent().getData());
	}

	@Test
	public void unreachableUserGetsTheMessageFailedThenResentAndMessagesAndThreadsAreDeleted() throws Exception {
		start();
		// While away is set, the peer answers every MESSAGE with 480.
		mPeer.away = true;
		MessagesActivity chat = compose("+48600200300", "Are you there?");
		// A failed row shows the send error in place of its date.
		AppLauncher.waitFor("failed", () -> chat.getString(R.string.send_error).equals(text(row(chat, 0), R.id.messages_list_row_date)));

		mPeer.away = false;
		// The resend item is clicked only after away is cleared, so this time the peer answers 200
		// and confirms.
		contextMenu(chat, 0, R.string.menu_resend);
		AppLauncher.waitFor("delivered", () -> row(chat, 0).findViewById(R.id.messages_message_delivered).getVisibility() == View.VISIBLE);
		// The first recorded body is the one that was turned down; the resend carries the same
		// text after its mark.
		assertTrue(mPeer.got("MESSAGE").get(0).endsWith("~Are you there?"));

		// A blank message can't be sent.
		((EditText) chat.findViewById(R.id.edt_message_content)).setText("  ");
		// Send stays disabled while the text is only whitespace.
		assertFalse(chat.findViewById(R.id.btn_message_send).isEnabled());
		type(chat, "Second");
		AppLauncher.waitFor("two", () -> chat.getListView().getChildCount() == 2);
		// Row 0 is the resent message, so deleting it leaves "Second".
		contextMenu(chat, 0, R.string.menu_delete);
		AppLauncher.waitFor("one left", () -> chat.getListView().getCount() == 1 && "Second".equals(text(row(chat, 0), R.id.messages_list_row_text)));
		// The one turned down, the one resent and the second.
		assertEquals(3, mPeer.got("MESSAGE").size());

		AppLauncher.press(chat.findViewById(R.id.activity_title_messages_options));
		// The clear action in the thread's options pop-up deletes the whole thread.
		AppLauncher.press(chat.mMessageThreadActionsPw.getContentView().findViewById(R.id.messages_thread_actions_clear));
		// The thread must be gone from the repository and the list must be empty.
		AppLauncher.waitFor("no thread", () -> VippieApplication.getMessagesRepository().fetchThreads(0).isEmpty() && chat.getListView().getCount() == 0);
	}

	@Test
	public void interceptedSmsOpensTheChatWithItsText() {
		mLauncher.prepareServices();
		mLauncher.signedUp("48600100200", APP, "pass-123");
		// An smsto: intent with sms_body, routed to Main the way another app's SEND request would
		// reach it.
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:600200300")).putExtra("sms_body", "See you");
		mLauncher.start(sms.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName()));

		MessagesActivity chat = chat();
		assertEquals("See you", ((EditText) chat.findViewById(R.id.edt_message_content)).getText().toString());
	}

	@Test
	public void marksAndEscapedTildesBothWaysAndNoNotificationWhileItsChatIsOpen() throws Exception {
		start();
		// The mark "m1" is confirmed, and the doubled tildes show as "a ~b~".
		mPeer.send(APP, "text/plain", "~m1~a ~~b~~");
		AppLauncher.waitFor("the pop-up", () -> mLauncher.top() instanceof PushNotificationActivity);
		mLauncher.top().finish();
		ListView threads = (ListView) messagesTab().findViewById(R.id.messages_threads_list);
		AppLauncher.waitFor("the thread", () -> threads.getChildCount() == 1);
		threads.performItemClick(threads.getChildAt(0), 0, 0);
		MessagesActivity chat = chat();

		// Text whose tildes are escaped carries no mark; a mark alone confirms; one unknown is dropped.
		mPeer.send(APP, "text/plain", "~~plain~~");
		mPeer.send(APP, "text/plain", "~4c1d-22~");
		// The confirmation comes before the result of sending, which must not undo it.
		mPeer.answerLate = true;
		type(chat, "50~ off ~x~");
		// Three rows: "a ~b~", "~plain~" and the sent text; the unknown mark adds none.
		AppLauncher.waitFor("three rows", () -> chat.getListView().getCount() == 3);
		AppLauncher.waitFor("the text sent", () -> mPeer.got("MESSAGE").size() == 2);
		// The app's first MESSAGE is its confirmation of "m1", the mark alone.
		assertEquals("~m1~", mPeer.got("MESSAGE").get(0));
		// Each tilde in "50~ off ~x~" is doubled after the app's own mark.
		assertTrue(mPeer.got("MESSAGE").get(1).matches("~[0-9a-f-]+~50~~ off ~~x~~"));
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			shown.add(text(row(chat, i), R.id.messages_list_row_text));
		}
		assertEquals(new HashSet<>(Arrays.asList("a ~b~", "~plain~", "50~ off ~x~")), shown);
		IMessagesRepository repository = VippieApplication.getMessagesRepository();
		// Waits until a message with direction 1 has left the waiting state; the check after it
		// shows that the late 200 left it delivered.
		AppLauncher.waitFor("settled", () -> repository.fetch(0).stream().anyMatch(m -> m.getDirection() == 1 && !repository.isWaitingForConfirmation(m)));
		assertTrue(repository.fetch(0).stream().anyMatch(m -> m.getDirection() == 1 && m.isDelivered()));
		NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		// No new-chat notification is posted while the thread's chat is in front.
		assertFalse(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.icon == R.drawable.ic_stat_chat_new));
		assertTrue(mLauncher.top() == chat);
	}

	@Test
	public void cpimWrapsTheTextBothWays() throws Exception {
		start();
		// With this message type set, the app wraps its texts in CPIM.
		AppLauncher.setSetting(SettingsEditor.KEY_MESSAGE_TYPE, "1");
		MessagesActivity chat = compose("+48600200300", "Hi");
		AppLauncher.waitFor("sent", () -> mPeer.got("MESSAGE").size() == 1);
		assertEquals("message/cpim", mPeer.lastContentType);
		assertTrue(mPeer.got("MESSAGE").get(0), mPeer.got("MESSAGE").get(0).matches(
				"(?s)From: .*sip:4800123@.*\r\nTo: .*sip:4800555@.*\r\nDateTime: .*\r\n\r\nContent-Type: text/plain.*\r\n\r\n~[0-9a-f-]+~Hi"));
		AppLauncher.waitFor("delivered", () -> row(chat, 0).findViewById(R.id.messages_message_delivered).getVisibility() == View.VISIBLE);

		mPeer.send(APP, "message/cpim", "From: <sip:4800555@127.0.0.1>\r\nTo: <sip:4800123@127.0.0.1>\r\n\r\n"
				+ "Content-Type: text/plain;charset=utf-8\r\n\r\n~m9~Yo ~~");
		AppLauncher.waitFor("shown", () -> chat.getListView().getCount() == 2 && "Yo ~".equals(text(row(chat, 1), R.id.messages_list_row_text)));
		AppLauncher.waitFor("confirmed", () -> mPeer.got("MESSAGE").size() == 2);
		assertEquals("message/cpim", mPeer.lastContentType);
		// The confirmation is wrapped in CPIM too and holds the mark "m9" alone.
		assertTrue(mPeer.got("MESSAGE").get(1).matches("(?s)From: .*\r\n\r\nContent-Type: text/plain.*\r\n\r\n~m9~"));
	}

	@Test
	public void threadsGroupALoginUnderTheNumberItIsSynchronizedWith() throws Exception {
		start();
		compose("+48600200300", "One").finish();
		mLauncher.web().addAccount("48600900900", "4800999", "other-pass");
		ChatPeer stranger = new ChatPeer("4800999", "other-pass", mLauncher.sip().getPort());
		try {
			stranger.register(3600);
			AppLauncher.waitFor("the stranger registered", () -> mLauncher.sip().isRegistered("4800999"));
			mPeer.send(APP, "text/plain", "~p1~Two");
			stranger.send(APP, "text/plain", "~s1~Three");
			ListView threads = (ListView) messagesTab().findViewById(R.id.messages_threads_list);
			// Three messages and two threads: the number's thread holds "One" and "Two", and the
			// stranger's holds "Three".
			AppLauncher.waitFor("two threads", () -> VippieApplication.getMessagesRepository().fetch(0).size() == 3 && threads.getCount() == 2);
			// Closes the pop-up that the incoming messages opened.
			mLauncher.top().finish();
			Set<String> titles = new HashSet<>();
			for (int i = 0; i < 2; i++) {
				titles.add(text(threads.getChildAt(i), R.id.messages_threads_list_row_address));
			}
			// Titles show the message count in parentheses: the number's display name with 2, and
			// the unlinked login with 1.
			assertEquals(new HashSet<>(Arrays.asList(VippieApplication.getDisplayName("48600200300") + " (2)", "4800999 (1)")), titles);
		} finally {
			stranger.stop();
		}
	}

	/** A long press on the row, then the item of its menu. */
	private static void contextMenu(MessagesActivity chat, int position, int item) {
		ListView list = chat.getListView();
		// The context menu comes up as the latest AlertDialog, which the test reads right after
		// idling.
		list.showContextMenuForChild(row(chat, position));
		AppLauncher.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Clicks the item whose text matches the string resource; if no item matches, nothing
			// is clicked.
			if (chat.getString(item).equals(String.valueOf(items.getItemAtPosition(i)))) {
				items.performItemClick(items.getChildAt(i), i, i);
			}
		}
		AppLauncher.idle();
	}

	/** The choice in the attachments pop-up; returns what the app asked the host to start for its result. */
	private Intent attach(MessagesActivity chat, int choice) {
		AppLauncher.press(chat.findViewById(R.id.btn_message_add_att));
		AppLauncher.press(chat.mAttachmentsActionsPw.getContentView().findViewById(choice));
		// The start request recorded by Robolectric is consumed here, so each call of attach takes
		// the next one.
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/** Saves the crop the app opened, with its frame as it comes. */
	private void crop(MessagesActivity chat) {
		AppLauncher.waitFor("the crop", () -> mLauncher.top() instanceof CropImageActivity);
		Activity crop = mLauncher.top();
		AppLauncher.press(crop.findViewById(R.id.crop_image_save));
		returnResult(crop, chat);
	}

	/** The result of the app's own screen handed back to the one that asked for it, as Android does. */
	private static void returnResult(Activity finished, Activity caller) {
		// The result is read only after the screen calls finish and sets its result.
		AppLauncher.waitFor("the result", finished::isFinishing);
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static String jpeg(String path) throws Exception {
		File file = new File(path);
		// Relative paths are written under the cache directory; absolute ones, such as the
		// camera's output path, are used as given.
		if (!file.isAbsolute()) {
			file = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
		}
		// Creates the parent directories, which may not exist yet for the camera's output path.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Returns the full path that MediaStore.add records for its URI.
		return file.getPath();
	}

	/** The host's media store: the file behind each content URI handed out as a pick or capture. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Static so that add, called from the test, and the instance Robolectric creates share one
		 * map, keyed by the full URI string.
		 */
		private static final Map<String, String> FILES = new HashMap<>();

		static Uri add(String path, String file) {
			Uri uri = Uri.parse("content://media/external/" + path);
			FILES.put(uri.toString(), file);
			return uri;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			// Every query returns one row; an unknown URI gives a null _data, which is the case
			// the content-URI crop test relies on.
			cursor.addRow(new Object[] { FILES.get(uri.toString()) });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void start() throws Exception {
		mTabs = mLauncher.registered("48600100200", APP, "pass-123");
		mLauncher.web().addAccount("48600200300", PEER, "peer-pass");
		mPeer = new ChatPeer(PEER, "peer-pass", mLauncher.sip().getPort());
		mPeer.register(3600);
		// The app sends nothing to the peer until the peer is registered with the server.
		AppLauncher.waitFor("the peer registered", () -> mLauncher.sip().isRegistered(PEER));
		// The server tells the app which of its contacts' numbers use the service.
		mPeer.send(APP, "text/plain", "SIPLINK_COMMAND : contacts add : {\"phones\":[{\"id\":1,\"n\":48600200300,\"l\":4800555,\"os\":\"a\"}]}");
		// The wait ends once the app has read the contacts command and marked the number as using
		// the service.
		AppLauncher.waitFor("the number known", () -> com.dalromex.easicall.VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager().isVippieNumber("48600200300"));
	}

	private MsgThreadsActivity messagesTab() {
		mTabs.getTabHost().setCurrentTabByTag("messages");
		AppLauncher.idle();
		return (MsgThreadsActivity) mTabs.getCurrentActivity();
	}

	/** A new message from the messages tab, to the number typed. */
	private MessagesActivity compose(String number, String text) {
		AppLauncher.press(messagesTab().findViewById(R.id.btn_messages_new));
		MessagesActivity chat = chat();
		((EditText) chat.findViewById(R.id.edt_recipient_number)).setText(number);
		if (text != null) {
			// With text null the chat is only opened, ready for attachments or emoticons.
			type(chat, text);
		}
		return chat;
	}

	private MessagesActivity chat() {
		AppLauncher.waitFor("the chat", () -> mLauncher.top() instanceof MessagesActivity);
		return (MessagesActivity) mLauncher.top();
	}

	private static void type(MessagesActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edt_message_content)).setText(text);
		AppLauncher.press(chat.findViewById(R.id.btn_message_send));
	}

	private static View row(MessagesActivity chat, int position) {
		ListView list = chat.getListView();
		// Rows exist only once the list has laid them out, so the wait runs before getChildAt,
		// which would return null for a missing row.
		AppLauncher.waitFor("row " + position, () -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
