package com.dalromex.easicall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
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
import com.dalromex.easicall.R;
import com.dalromex.easicall.RealTabs;
import com.dalromex.easicall.push.PushNotificationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Chat over SIP MESSAGE from the app's start, with a second SIP user as the peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealActivityGroup.class,
		RealTabs.RealTabActivity.class, RealTabs.TabActivityManager.class })
public class MessagesTest {

	private static final String PEER = "4800555";

	private final AppLauncher mLauncher = new AppLauncher();
	private ChatPeer mPeer;
	private DialerTabsActivity mTabs;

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
		MessagesActivity chat = compose("+48600200300", "Hello ~ there");

		AppLauncher.waitFor("the peer to get it", () -> mPeer.got("MESSAGE").size() == 1);
		assertTrue(mPeer.got("MESSAGE").get(0).matches("~[0-9a-f-]+~Hello ~~ there"));
		View row = row(chat, 0);
		AppLauncher.waitFor("delivered", () -> row(chat, 0).findViewById(R.id.messages_message_delivered).getVisibility() == View.VISIBLE);
		assertEquals("Hello ~ there", text(row(chat, 0), R.id.messages_list_row_text));

		chat.finish();
		AppLauncher.waitFor("the thread in the tab", () -> ((ListView) threads.findViewById(R.id.messages_threads_list)).getCount() == 1);
	}

	@Test
	public void incomingMessageIsNotifiedUnreadInTheThreadsTabAndReadOnceOpened() throws Exception {
		start();
		mPeer.send("4800123", "text/plain", "~7f3a-1~Hi ~~ you");

		NotificationManager notifications = (NotificationManager) mTabs.getSystemService(Context.NOTIFICATION_SERVICE);
		AppLauncher.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> n.icon == R.drawable.ic_stat_chat_new));
		AppLauncher.waitFor("the delivery confirmation", () -> mPeer.got("MESSAGE").contains("~7f3a-1~"));
		// The pop-up of the new message, over the dialer.
		assertTrue(mLauncher.top() instanceof PushNotificationActivity);
		mLauncher.top().finish();
		MsgThreadsActivity threads = messagesTab();
		ListView list = (ListView) threads.findViewById(R.id.messages_threads_list);
		AppLauncher.waitFor("the thread", () -> list.getChildCount() == 1);
		TextView address = (TextView) list.getChildAt(0).findViewById(R.id.messages_threads_list_row_address);
		assertEquals(Typeface.BOLD, address.getTypeface().getStyle());

		list.performItemClick(list.getChildAt(0), 0, 0);
		MessagesActivity chat = chat();
		assertEquals("Hi ~ you", text(row(chat, 0), R.id.messages_list_row_text));
		chat.finish();
		mTabs.getTabHost().setCurrentTabByTag("dialer");
		messagesTab();
		AppLauncher.waitFor("read", () -> ((TextView) list.getChildAt(0).findViewById(R.id.messages_threads_list_row_address)).getTypeface().getStyle() == Typeface.NORMAL);
	}

	@Test
	public void typingStateShowsBothWays() throws Exception {
		start();
		MessagesActivity chat = compose("+48600200300", "Hi");
		AppLauncher.press(chat.findViewById(R.id.edt_message_content));
		AppLauncher.waitFor("the peer told", () -> mPeer.got("INFO").stream().anyMatch(b -> b.contains("<typing_state>start<")));

		mPeer.typing("4800123", true);
		View typing = chat.findViewById(R.id.activity_title_typing);
		AppLauncher.waitFor("typing shown", () -> typing.getVisibility() == View.VISIBLE);
		assertTrue(text(chat.getWindow().getDecorView(), R.id.activity_title).endsWith(" typing"));
		mPeer.typing("4800123", false);
		AppLauncher.waitFor("typing gone", () -> typing.getVisibility() == View.GONE);
	}

	@Test
	public void emoticonPickedGoesIntoTheTextAndShowsAsItsImage() throws Exception {
		start();
		MessagesActivity chat = compose("+48600200300", null);
		AppLauncher.press(chat.findViewById(R.id.btn_message_toggle_emot_icons_picker));
		ViewGroup picker = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.emot_icons_picker)).getChildAt(0);
		assertTrue(picker.isShown());
		AppLauncher.press(picker.getChildAt(2));
		EditText edit = (EditText) chat.findViewById(R.id.edt_message_content);
		String emoticon = picker.getChildAt(2).getContentDescription().toString();
		assertEquals(emoticon + " ", edit.getText().toString());
		edit.append("ok");
		AppLauncher.press(chat.findViewById(R.id.btn_message_send));

		AppLauncher.waitFor("the peer to get it", () -> mPeer.got("MESSAGE").stream().anyMatch(b -> b.endsWith("~" + emoticon + " ok")));
		CharSequence shown = ((TextView) row(chat, 0).findViewById(R.id.messages_list_row_text)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	private void start() throws Exception {
		mTabs = mLauncher.registered("48600100200", "4800123", "pass-123");
		mLauncher.web().addAccount("48600200300", PEER, "peer-pass");
		mPeer = new ChatPeer(PEER, "peer-pass", mLauncher.sip().getPort());
		AppLauncher.waitFor("the peer registered", () -> mLauncher.sip().isRegistered(PEER));
		// The server tells the app which of its contacts' numbers use the service.
		mPeer.send("4800123", "text/plain", "SIPLINK_COMMAND : contacts add : {\"phones\":[{\"id\":1,\"n\":48600200300,\"l\":4800555,\"os\":\"a\"}]}");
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
		AppLauncher.waitFor("row " + position, () -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
