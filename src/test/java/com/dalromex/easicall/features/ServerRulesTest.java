/*
 * Feeds the running app, through broadcasts to its own package, the content its SIP service would
 * hand over. It checks what the app makes of presence NOTIFYs, siplink command replies and
 * message-waiting summaries. Listeners record events as strings in a shared list that waitForEvent
 * polls, and one test asserts the whole list to prove that nothing else was reported. broadcast()
 * idles the launcher after sending, so a step's receivers have run before the next step. Most
 * checks still go through waitFor for effects that come later.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.features.voicemail.VoicemailXmlParser;
import com.dalromex.easicall.service.SipServiceCallbacks;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the server's answers go through, fed to the registered app as its SIP service hands
 * them over: RLMI presence NOTIFYs, siplink replies (balance, contact matches, kept messages,
 * the voicemail list) and MWI summaries.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	/**
	 * This is the own login. NOTIFY request lines, RLMI list URIs and SMS to-numbers all use it.
	 */
	private static final String LOGIN = "4800941";

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * A copy-on-write list can be read by waitFor while listeners add to it.
	 */
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();

	@Before
	public void newProcess() {
		// A new process: its own features manager, no voicemail list yet (statics outlive a test).
		ReflectionHelpers.setStaticField(FeaturesManager.class, "sInstance", null);
		MainVoicemailActivity.VoiceMessagesList = new java.util.ArrayList<VoicemailXmlParser.VoiceMessage>();
	}

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void presenceNotifiesSetStatusesMergePartialStatesDropWhatAFullStateLeavesOutAndEndWithTheRegistration() {
		start();
		ISipPresenceManager presence = VippieApplication.getSipManager().getPresenceManager();
		presence.addPresenceListener(new ISipPresenceManager.ISipPresenceListener() {
			public void onPresenceChanged(SipUri uri, int status, String text) {
				mEvents.add(uri.getUser() + " " + status + " " + text);
			}

			public void onAllPresencesChanged() {
				mEvents.add("all");
			}

			public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {
			}

			public void onPresenceHasAlc(SipUri uri, String alc) {
			}
		});

		// The status text comes unescaped; a resource whose PIDF is the wrong type is offline.
		notify(true, "4800942", "", "open", "Tom & Jerry <3");
		waitForEvent("4800942 2 Tom & Jerry <3");
		// The entity carries ;transport=tcp and basic is "push", which gives status 6. The lookup
		// by the bare login still finds it, so the URI parameter does not split the entry.
		notify(false, "4800943", ";transport=tcp", "push", "");
		waitForEvent("4800943 6 ");
		assertEquals(6, status("4800943"));
		assertEquals(2, status("4800942"));
		// A partial state with basic "closed" gives status 3 and keeps its text.
		notify(false, "4800944", "", "closed", "Away");
		waitForEvent("4800944 3 Away");
		// A full state without 4800942 takes it away.
		notify(true, "4800943", "", "open", "");
		// The resource dropped by the full state is reported as status 3 with empty text.
		waitForEvent("4800942 3 ");
		assertEquals(3, status("4800942"));
		assertEquals(2, status("4800943"));

		// Registration state 408 reports all presences changed at once, and the contact that was
		// online falls to 3.
		broadcast(new Intent(SipServiceCallbacks.INTENT_REGSTATE_CHANGED).putExtra(SipServiceCallbacks.EXTRA_REGSTATE, 408));
		waitForEvent("all");
		assertEquals(3, status("4800943"));
	}

	@Test
	public void aNotifyOfSeveralResourcesSetsEachOnesPresence() {
		start();
		String list = "", parts = "";
		for (String login : new String[] { "4800942", "4800943" }) {
			// Each resource's instance cid names the Content-ID of its own PIDF part below.
			list += "<resource uri=\"sip:" + login + "@127.0.0.1\"><instance id=\"1\" state=\"active\" cid=\"" + login + "@x\"/></resource>";
			parts += "--b1\r\nContent-ID: <" + login + "@x>\r\nContent-Type: application/pidf+xml;charset=\"UTF-8\"\r\n\r\n<?xml version=\"1.0\" "
					+ "encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + login + "@127.0.0.1\"><tuple id=\"t\">"
					+ "<status><basic>open</basic></status><alc></alc><text>In</text></tuple></presence>\r\n";
		}
		String body = "--b1\r\nContent-ID: <l@x>\r\nContent-Type: application/rlmi+xml;charset=\"UTF-8\"\r\n\r\n<?xml version=\"1.0\" "
				+ "encoding=\"UTF-8\"?><list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"sip:" + LOGIN + "@127.0.0.1\" version=\"1\" "
				+ "fullState=\"false\">" + list + "</list>\r\n" + parts + "--b1--\r\n";
		// Content-Length is the body's character count. Every character here is ASCII, so it
		// equals the byte count.
		broadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE_NOTIFY).putExtra(SipServiceCallbacks.EXTRA_CONTENT, "NOTIFY sip:" + LOGIN
				+ "@127.0.0.1:5060 SIP/2.0\r\nEvent: presence\r\nContent-Type: multipart/related;type=\"application/rlmi+xml\";boundary=\"b1\"\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body));
		AppLauncher.waitFor("both users online", () -> status("4800942") == 2 && status("4800943") == 2);
	}

	@Test
	public void siplinkRepliesSetTheBalanceMatchContactsHandOverKeptMessagesAndListVoicemail() {
		mLauncher.signedUp("48600100941", LOGIN, "pass-941");
		// Gives the SIP side one message of duration 5, which the app's own voicemail request
		// lists before any siplink reply below.
		mLauncher.sip().leaveVoicemail(LOGIN, "4800942", "Anna", 5);
		DialerTabsActivity tabs = PhoneBook.start(mLauncher);
		// The dialer's balance button, read at the end for the shown amount.
		TextView balance = (TextView) tabs.getCurrentActivity().findViewById(R.id.dialpad_btn_balance);
		VippieApplication.getFeaturesManager().getBalanceHandler().registerListener(new IBalanceHandler.IBalanceListener() {
			public void onBalance(String value) {
				mEvents.add("balance " + value);
			}

			public void onError() {
			}
		});
		SipContactsSynchronizationManager contacts = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		// The server's own list first, asked for at the first siplink answer.
		AppLauncher.waitFor("the server's voicemail list", () -> MainVoicemailActivity.VoiceMessagesList.size() == 1
				&& MainVoicemailActivity.VoiceMessagesList.get(0).duration == 5);

		// A comma decimal separator comes out as a point, so 12,34 becomes 12.34.
		siplink("ACCOUNT STATE : 12,34 USD");
		waitForEvent("balance 12.34");

		// One phone entry gives the number, login and platform. The add and del commands take the
		// same JSON.
		String phones = "{\"phones\":[{\"id\":7,\"n\":48600100942,\"l\":4800942,\"os\":\"ios\"}]}";
		siplink("Contacts add : " + phones);
		AppLauncher.waitFor("the match", () -> contacts.isVippieNumber("48600100942"));
		assertEquals("4800942", contacts.getVippieLoginForNumber("48600100942"));
		assertEquals("ios", contacts.getPlatformForNumber("48600100942"));
		siplink("Contacts del : " + phones);
		AppLauncher.waitFor("the match gone", () -> !contacts.isVippieNumber("48600100942"));

		// An unknown command is sent before the SMS one, and the later checks show it blocks
		// nothing.
		siplink("Bogus : nothing");
		// Two messages arrive. The first is ordinary, with an &amp; entity. The second, from the
		// siplink sender, holds a siplink command of its own: it is not stored, but its balance of
		// 3.00 is applied.
		siplink("SMS messages : <sms_messages><sms_message><from_number>4800942</from_number><id_sms>5</id_sms>"
				+ "<to_number>" + LOGIN + "</to_number><delivery_time>12/24/2025 01:30:00 PM</delivery_time>"
				+ "<sms_text>Tea at 5:30? Milk &amp; sugar</sms_text><display_name>Anna</display_name></sms_message>"
				+ "<sms_message><from_number>jalvatra</from_number><id_sms>6</id_sms><to_number>" + LOGIN + "</to_number>"
				+ "<delivery_time>12/24/2025 01:31:00 PM</delivery_time><sms_text>SIPLINK_COMMAND : Account state : 3.00</sms_text>"
				+ "<display_name>x</display_name></sms_message></sms_messages>");
		// A single stored entry shows that the command message is not kept as a chat message.
		AppLauncher.waitFor("the kept message", () -> VippieApplication.getMessagesRepository().fetch(0).size() == 1);
		Message kept = VippieApplication.getMessagesRepository().fetch(0).get(0);
		// The entity is decoded, and the colons in the text are not taken as command separators.
		assertEquals("Tea at 5:30? Milk & sugar", kept.getBody());
		assertEquals("4800942", kept.getAddress());
		// The delivery time, PM included, is parsed into the message's date.
		assertEquals(1766583000000L, kept.getDate().getTime());
		waitForEvent("balance 3.00");

		// The voicemail XML arrives entity-escaped inside the command. Once unescaped, it replaces
		// the list that held the five-second message.
		siplink("VoiceMail messages : &lt;voicemail_messages&gt;&lt;voicemail_message&gt;&lt;id&gt;17&lt;/id&gt;&lt;caller_ani&gt;4800942"
				+ "&lt;/caller_ani&gt;&lt;display_name&gt;Anna&lt;/display_name&gt;&lt;message_type&gt;1&lt;/message_type&gt;"
				+ "&lt;message_start&gt;12/24/2025 01:30:00 PM&lt;/message_start&gt;&lt;duration&gt;42&lt;/duration&gt;"
				+ "&lt;/voicemail_message&gt;&lt;/voicemail_messages&gt;");
		AppLauncher.waitFor("the voicemail list", () -> MainVoicemailActivity.VoiceMessagesList.get(0).id.equals("17"));
		VoicemailXmlParser.VoiceMessage message = MainVoicemailActivity.VoiceMessagesList.get(0);
		assertEquals("17 4800942 Anna 1 12/24/2025 01:30:00 PM 42", message.id + " " + message.from + " " + message.displayName + " "
				+ message.type + " " + message.date + " " + message.duration);

		// A balance that the REGISTER answer carries is taken at once.
		broadcast(new Intent(SipServiceCallbacks.INTENT_REGSTATE_CHANGED).putExtra(SipServiceCallbacks.EXTRA_REGSTATE, 408));
		// While unregistered, the dialer shows "-,-" in place of an amount.
		AppLauncher.waitFor("no balance while unregistered", () -> balance.getText().toString().equals("-,-"));
		broadcast(new Intent(SipServiceCallbacks.INTENT_REGSTATE_CHANGED).putExtra(SipServiceCallbacks.EXTRA_REGSTATE, 200)
				.putExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO, new String[] { "OK; balance=7,50" }));
		waitForEvent("balance 7.50");
		// The dialer shows the amount with a dollar sign.
		AppLauncher.waitFor("it on the dialer", () -> balance.getText().toString().equals("$7.50"));
	}

	@Test
	public void keptMessagesLaidOutOnLinesKeepTheirSenderTextAndNoonTimeAfterAnEmptyOne() {
		start();
		// Tags sit on separate lines. This first message has an empty text.
		String empty = "<sms_message>\n<from_number>4800942</from_number>\n<id_sms>7</id_sms>\n<to_number>" + LOGIN
				+ "</to_number>\n<delivery_time>12/24/2025 12:29:00 PM</delivery_time>\n<sms_text></sms_text>\n</sms_message>\n";
		// The copy gets another id, a time one minute later, and a text containing " : ", the
		// separator that siplink commands use.
		siplink("SMS messages : <sms_messages>\n" + empty + empty.replace("<id_sms>7", "<id_sms>8").replace("12:29", "12:30")
				.replace("<sms_text>", "<sms_text>Tea : at noon") + "</sms_messages>");
		AppLauncher.waitFor("the second message", () -> VippieApplication.getMessagesRepository().fetch(0).stream()
				.anyMatch(m -> m.getBody().equals("Tea : at noon")));
		// The non-empty message is picked, so the check does not depend on whether the empty
		// message is stored.
		Message kept = VippieApplication.getMessagesRepository().fetch(0).stream().filter(m -> m.getBody().length() > 0).findFirst().get();
		assertEquals("4800942", kept.getAddress());
		// An hour of 12 with PM is read as noon; reading it as midnight would give a value twelve
		// hours smaller.
		assertEquals(1766579400000L, kept.getDate().getTime());
	}

	@Test
	public void mwiSummariesTellChangesOnlyAndANewerMessageAfterTheUserDeclined() {
		mLauncher.signedUp("48600100941", LOGIN, "pass-941");
		mLauncher.sip().leaveVoicemail(LOGIN, "4800942", "Anna", 5);
		PhoneBook.start(mLauncher);
		// With the voicemail left above, the server's summary raises a dialog on the dialer.
		AppLauncher.waitFor("the server's summary on the dialer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ISipMwiManager mwi = VippieApplication.getSipManager().getMwiManager();
		mwi.registerListener(new ISipMwiManager.MwiManagerListener() {
			public void onNewVoiceMessages(int newCount, int oldCount) {
				mEvents.add(newCount + "/" + oldCount);
			}

			public void onMwiOpen(ISipMwiManager m) {
			}

			public void onMwiClose() {
			}
		});
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		// A listener that comes while messages wait hears of them.
		waitForEvent("1/0");
		// This is 2 new and 8 old. The counts in parentheses do not appear in the event.
		mwi("Messages-Waiting: yes\r\nMessage-Account: sip:" + LOGIN + "@127.0.0.1\r\nVoice-Message: 2/8 (1/0)\r\n");
		waitForEvent("2/8");
		// Notification 3 shows the count of new messages.
		assertEquals("2 new voice messages", String.valueOf(shadowOf(shadowOf(notifications).getNotification(3)).getContentText()));
		// The same counts again, and a "no" without counts, add no event, as the final list check
		// proves.
		mwi("Messages-Waiting: yes\r\nVoice-Message: 2/8 (1/0)\r\n");
		mwi("Messages-Waiting: no\r\n");
		// After setCancel(true), a summary where only the old count changes (2/9) stays silent. A
		// newer message (3/9) is still reported, even with a lowercase header and no space.
		mwi.setCancel(true);
		mwi("Messages-Waiting: yes\r\nVoice-Message: 2/9\r\n");
		mwi("Messages-Waiting: yes\r\nvoice-message:3/9\r\n");
		waitForEvent("3/9");
		// A drop to 0 new is reported and also removes notification 3.
		mwi("Messages-Waiting: no\r\nVoice-Message: 0/12\r\n");
		waitForEvent("0/12");
		// 1/0 comes from the listener's registration while a message was waiting; each later entry
		// is one reported change, in order.
		assertEquals("[1/0, 2/8, 3/9, 0/12]", mEvents.toString());
		assertNull(shadowOf(notifications).getNotification(3));
	}

	@Test
	public void anIndentedVoicemailListGivesEachMessageOneEntry() {
		mLauncher.signedUp("48600100941", LOGIN, "pass-941");
		mLauncher.sip().leaveVoicemail(LOGIN, "4800942", "Anna", 5);
		PhoneBook.start(mLauncher);
		AppLauncher.waitFor("the server's voicemail list", () -> MainVoicemailActivity.VoiceMessagesList.size() == 1);
		// The line breaks and indentation between entries must not add entries: two ids give two
		// entries.
		siplink("VoiceMail messages : &lt;voicemail_messages&gt;\r\n  &lt;voicemail_message&gt;&lt;id&gt;17&lt;/id&gt;&lt;/voicemail_message&gt;\r\n"
				+ "  &lt;voicemail_message&gt;&lt;id&gt;18&lt;/id&gt;&lt;/voicemail_message&gt;\r\n&lt;/voicemail_messages&gt;");
		AppLauncher.waitFor("the indented list", () -> MainVoicemailActivity.VoiceMessagesList.stream().anyMatch(m -> m.id.equals("18")));
		assertEquals(2, MainVoicemailActivity.VoiceMessagesList.size());
	}

	private DialerTabsActivity start() {
		mLauncher.signedUp("48600100941", LOGIN, "pass-941");
		return PhoneBook.start(mLauncher);
	}

	private void waitForEvent(String event) {
		// The string may sit anywhere in the list, so earlier events need not be consumed.
		AppLauncher.waitFor(event, () -> mEvents.contains(event));
	}

	private static int status(String login) {
		return VippieApplication.getSipManager().getPresenceManager().getPresenceInfo(SipUri.create(login, "127.0.0.1", "", "")).getPresenceStatus();
	}

	/** An RLMI NOTIFY of one resource, whole as the SIP service hands it over. */
	private void notify(boolean fullState, String login, String uriParams, String basic, String text) {
		// The list part points at the PIDF part through cid p@x, which is that part's Content-ID.
		String list = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"sip:" + LOGIN
				+ "@127.0.0.1\" version=\"1\" fullState=\"" + fullState + "\"><resource uri=\"sip:" + login
				+ "@127.0.0.1\"><instance id=\"1\" state=\"active\" cid=\"p@x\"/></resource></list>";
		// uriParams goes into the PIDF entity only, never into the list's resource URI.
		String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + login
				+ "@127.0.0.1" + uriParams + "\"><tuple id=\"t\"><status><basic>" + basic + "</basic></status><alc></alc><text>" + text
				+ "</text></tuple></presence>";
		String body = "--b1\r\nContent-ID: <l@x>\r\nContent-Type: application/rlmi+xml;charset=\"UTF-8\"\r\n\r\n" + list + "\r\n"
				+ "--b1\r\nContent-ID: <p@x>\r\nContent-Type: application/pidf+xml;charset=\"UTF-8\"\r\n\r\n" + pidf + "\r\n--b1--\r\n";
		String request = "NOTIFY sip:" + LOGIN + "@127.0.0.1:5060 SIP/2.0\r\nEvent: presence\r\n"
				+ "Content-Type: multipart/related;type=\"application/rlmi+xml\";boundary=\"b1\"\r\nContent-Length: " + body.length()
				+ "\r\n\r\n" + body;
		broadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE_NOTIFY).putExtra(SipServiceCallbacks.EXTRA_CONTENT, request));
	}

	private static void siplink(String reply) {
		// The reply is sent as a text/plain message from the siplink sender, prefixed with
		// SIPLINK_COMMAND and ended with CRLF.
		broadcast(new Intent(SipServiceCallbacks.INTENT_MESSAGE_RECEIVED).putExtra(SipServiceCallbacks.EXTRA_MESSAGE_FROM, "sip:jalvatra@127.0.0.1")
				.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY, "SIPLINK_COMMAND : " + reply + "\r\n")
				.putExtra(SipServiceCallbacks.EXTRA_CONTENT_TYPE, "text/plain"));
	}

	private static void mwi(String summary) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_MWI).putExtra(SipServiceCallbacks.EXTRA_CONTENT, summary)
				.putExtra(SipServiceCallbacks.EXTRA_CONTENT_TYPE, "application/simple-message-summary"));
	}

	private static void broadcast(Intent intent) {
		// setPackage keeps the broadcast inside the app, and the idle after it lets receivers run
		// before the method returns.
		RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		AppLauncher.idle();
	}
}
