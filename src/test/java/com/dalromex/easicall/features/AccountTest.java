/*
 * Each test signs up an account through AppLauncher and starts the app with PhoneBook.start, which
 * can first add contacts. It then reads the values the app got from the servers on its screens.
 * Balances and rates are checked as the text the views show, and a balance also against the record
 * in mLauncher.web(). newProcess clears FeaturesManager's static instance before each test, and
 * tearDown stops the launcher after it. The message test sends a raw SIP MESSAGE over UDP before
 * the app starts, so the server must hold it until the app registers.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactInfoActivity;
import com.dalromex.easicall.contacts.PhoneBook;
import com.dalromex.easicall.dialer.CallTypeChooseActivity;
import com.dalromex.easicall.dialer.CheckrateActivity;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.dialer.widget.Dialpad;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account's state on the provider's servers, from the app's start against the stand-ins:
 * balance, rates, and messages kept while the app was away.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The account's login, and that of Anna, the user who sends the message.
	 */
	private static final String LOGIN = "4800921", ANNA = "4800922";

	private final AppLauncher mLauncher = new AppLauncher();

	@Before
	public void newProcess() {
		// A new process of the app has a features manager of its own (statics outlive a test).
		ReflectionHelpers.setStaticField(FeaturesManager.class, "sInstance", null);
	}

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void balanceShowsOnTheDialerAndIsRefreshedAfterAPaidCall() {
		DialerActivity dialer = start(5.0);
		TextView balance = (TextView) dialer.findViewById(R.id.dialpad_btn_balance);
		// The 5.0 balance set in start() is shown as $5.00.
		AppLauncher.waitFor("the balance", () -> balance.getText().toString().equals("$5.00"));

		type(dialer, "48221234567");
		AppLauncher.press(((Dialpad) dialer.findViewById(R.id.dialer_dialpad)).getButton(R.id.dialpad_btn_dialer_call));
		AppLauncher.waitFor("the choice of call", () -> mLauncher.top() instanceof CallTypeChooseActivity);
		ListView choice = ((CallTypeChooseActivity) mLauncher.top()).getListView();
		// Clicks the chooser's first row, passing its child view and position 0.
		choice.performItemClick(choice.getChildAt(0), 0, 0);
		AppLauncher.waitFor("the call screen", () -> mLauncher.top() instanceof NewCallingActivity);
		NewCallingActivity call = (NewCallingActivity) mLauncher.top();
		// The view may not exist yet, so null is checked before its visibility.
		AppLauncher.waitFor("the call connected", () -> call.findViewById(R.id.active_call_time) != null
				&& call.findViewById(R.id.active_call_time).getVisibility() == View.VISIBLE);
		call.findViewById(R.id.active_call_end).performClick();

		// A started minute to Poland (48) at 0.03.
		AppLauncher.waitFor("the balance after the call", () -> balance.getText().toString().equals("$4.97"));
		// The server's record must agree with the text shown: 5.00 less 0.03.
		assertEquals(4.97, mLauncher.web().findByLogin(LOGIN).balance, 0.001);
	}

	@Test
	public void ratesShowOnTheDialpadTheCheckRateScreenAndTheContactAndAnUnknownPrefixHasNone() {
		// The contact added here is later opened as contact id 1.
		DialerActivity dialer = start(6.0, "Anna", "+447700900123");
		TextView hint = (TextView) dialer.findViewById(R.id.dialpad_checkrate);
		type(dialer, "4850612345");
		// On the server, 4850612345 is rated 0.05 a minute.
		AppLauncher.waitFor("the dialpad's rate", () -> hint.isShown() && hint.getText().toString().equals("0.05 /min"));
		// Ten backspaces erase the ten digits just typed.
		for (int i = 0; i < 10; i++) {
			AppLauncher.press(dialer.findViewById(R.id.dialpad_btn_bckspace));
		}
		type(dialer, "9999999");
		// 9999999 matches no rated prefix, so the hint is hidden.
		AppLauncher.waitFor("the hint gone for a number without rate", () -> !hint.isShown());

		// Check rate from the dialer's menu checks the number typed at once.
		CheckrateActivity typed = checkRate(dialer);
		// For a number with no rate, the screen shows duration 0 and a blank rate and destination.
		AppLauncher.waitFor("no rate", () -> text(typed, R.id.checkrate_info_duration_value).equals("0"));
		assertEquals("", text(typed, R.id.checkrate_info_rate_value));
		assertEquals("", text(typed, R.id.checkrate_info_destination_value));
		typed.finish();
		// Seven backspaces erase 9999999 and leave the dialpad empty.
		for (int i = 0; i < 7; i++) {
			AppLauncher.press(dialer.findViewById(R.id.dialpad_btn_bckspace));
		}
		// With nothing typed the screen asks for the prefix.
		CheckrateActivity screen = checkRate(dialer);
		((TextView) screen.findViewById(R.id.checkrate_prefix)).setText("447");
		screen.findViewById(R.id.checkrate_btn_checkrate).performClick();
		// Prefix 447 is rated 0.06 as United Kingdom mobile, and the 100 of duration is what the
		// $6.00 balance buys at that rate: 6.00 / 0.06 = 100.
		AppLauncher.waitFor("the rate", () -> text(screen, R.id.checkrate_info_rate_value).equals("0.06"));
		assertEquals("United Kingdom mobile", text(screen, R.id.checkrate_info_destination_value));
		assertEquals("100", text(screen, R.id.checkrate_info_duration_value));
		screen.finish();

		Intent details = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class).putExtra(ContactInfoActivity.EXTRA_CONTACT_ID, 1L);
		// Contact 1 is Anna at +447700900123, a number under the 447 prefix, so the check rates it
		// at 0.06.
		ContactInfoActivity contact = (ContactInfoActivity) mLauncher.start(details);
		contact.findViewById(R.id.call_checkrate_check).performClick();
		AppLauncher.waitFor("the contact's call rate", () -> text(contact, R.id.call_rate).equals("0.06"));
	}

	@Test
	public void messagesLeftWhileAwayArriveAfterRegistration() throws Exception {
		// Anna gets an account of her own, while LOGIN is signed up but not yet running in the
		// app.
		mLauncher.web().addAccount("48600100922", ANNA, "anna-pass");
		mLauncher.signedUp("48600100921", LOGIN, "pass-921");
		// 202 Accepted means the server took the message although its recipient isn't registered.
		assertEquals(202, sendMessage(ANNA, "Anna", LOGIN, "Call me when you are back"));

		DialerTabsActivity tabs = PhoneBook.start(mLauncher);
		// The message must arrive once the app registers, and only one.
		AppLauncher.waitFor("the message", () -> VippieApplication.getMessagesRepository().fetch(0).size() == 1);
		tabs.getTabHost().setCurrentTabByTag("messages");
		AppLauncher.waitFor("its thread from Anna", () -> PhoneBook.findText(tabs.getCurrentActivity().getWindow().getDecorView(),
				"Call me when you are back") != null);
		// The stored sender address is Anna's login.
		assertEquals(ANNA, VippieApplication.getMessagesRepository().fetch(0).get(0).getAddress());
	}

	/** Signs up with the balance, starts the app with the contacts and waits for the dialer, registered. */
	private DialerActivity start(double balance, String... namesAndNumbers) {
		// signedUp returns the account's record, whose balance is set before the app starts and
		// reads it.
		mLauncher.signedUp("48600100921", LOGIN, "pass-921").balance = balance;
		return (DialerActivity) PhoneBook.start(mLauncher, namesAndNumbers).getCurrentActivity();
	}

	/** Chooses check rate in the dialer's menu and returns the screen it opens. */
	private CheckrateActivity checkRate(DialerActivity dialer) {
		dialer.onOptionsItemSelected(new RoboMenuItem(R.id.dialer_menu_checkrate));
		AppLauncher.waitFor("the check-rate screen", () -> mLauncher.top() instanceof CheckrateActivity);
		return (CheckrateActivity) mLauncher.top();
	}

	private static void type(DialerActivity dialer, String number) {
		AppLauncher.type((Dialpad) dialer.findViewById(R.id.dialer_dialpad), number);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A MESSAGE from another user's phone to the SIP stand-in; returns the status of its answer. */
	private int sendMessage(String from, String name, String to, String text) throws Exception {
		// Bound to localhost on a free port; the Via header names this port, so the server's
		// response comes back to this socket.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// Waits at most five seconds for the response; receive then throws
			// SocketTimeoutException.
			socket.setSoTimeout(5000);
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			// Branch and Call-ID come from nanoTime so each request differs, and Content-Length
			// counts the body's UTF-8 bytes, not its characters.
			String request = "MESSAGE sip:" + to + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
					+ ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\nFrom: \"" + name + "\" <sip:" + from
					+ "@127.0.0.1>;tag=1\r\nTo: <sip:" + to + "@127.0.0.1>\r\nCall-ID: " + System.nanoTime() + "@127.0.0.1\r\n"
					+ "CSeq: 1 MESSAGE\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n" + text;
			byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), mLauncher.sip().getPort()));
			DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
			socket.receive(answer);
			// A status line reads SIP/2.0, the code, then the reason, so the second
			// space-separated field is the code.
			return Integer.parseInt(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(" ")[1]);
		}
	}
}
