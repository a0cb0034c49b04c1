/*
 * Signs up by phone number from the app's start, against the WebServer held by the launcher.
 * requestCode launches the app, picks a country in the spinner, types the number and confirms the
 * SMS dialog. Each test then waits on screen state, toasts or the server's request log, which
 * change only after the server replies. failNext sets the server's next reply to register.ashx,
 * which drives the error branches. mScreen is set by every launch, and view reads from it.
 */
package com.dalromex.easicall.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.Main;
import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.jalvatra.settings.Settings;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.web.WebServer;

/**
 * Sign-up by phone number, from the app's start, against the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/**
	 * Country prefix 48 of the "[PL]" entry followed by 600100200. The first test types the number
	 * with spaces and still expects the code filed under this value.
	 */
	private static final String NUMBER = "48600100200";

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * Set by launch or requestCode; view() and waitForToast read from it, so it must be set before
	 * either is called.
	 */
	private Activity mScreen;

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void askForCodeShowsCodeSentStateAndPollsDelivery() {
		requestCode("[PL]", "600 100 200");

		waitForState("the code-sent state", R.id.registration_code_sent);
		assertEquals(View.VISIBLE, view(R.id.verification_code_section).getVisibility());
		assertNotNull(web().getSmsCode(NUMBER));
		// Polling for delivery shows up as a ds.ashx entry in the server's request log.
		AppLauncher.waitFor("the delivery poll", () -> web().getRequestLog().contains("ds.ashx"));
	}

	@Test
	public void rightCodeCreatesTheAccountAndGoesOnThroughMain() {
		requestCode("[PL]", "600100200");
		waitForState("the code-sent state", R.id.registration_code_sent);

		((EditText) view(R.id.verification_code_value)).setText(web().getSmsCode(NUMBER));
		view(R.id.registration_send_code_button).performClick();
		confirmDialog("the activated dialog");

		WebServer.Account account = web().findByPhone(NUMBER);
		Settings settings = VippieApplication.getSettings();
		assertEquals(account.login, settings.getUserName());
		assertEquals(account.password, settings.getPassword());
		assertTrue(settings.isRegistered());
		assertFalse(settings.isFirstRun());
		// After activation the next started activity is Main.
		assertEquals(Main.class.getName(), shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongCodeShowsTheError() {
		requestCode("[PL]", "600100200");
		waitForState("the code-sent state", R.id.registration_code_sent);
		// Picks a code that differs from the server's: when the server sent 1111 the test uses
		// 2222, otherwise 1111.
		String wrong = web().getSmsCode(NUMBER).equals("1111") ? "2222" : "1111";

		((EditText) view(R.id.verification_code_value)).setText(wrong);
		view(R.id.registration_send_code_button).performClick();

		waitForToast(R.string.registration_wrong_authorisation_code);
		assertFalse(VippieApplication.getSettings().isRegistered());
	}

	@Test
	public void numberWithAnAccountRestoresIt() {
		// With an account already on this number there is no code step: the dialog after the SMS
		// dialog restores it.
		web().addAccount(NUMBER, "4800777", "secret-pass");

		requestCode("[PL]", "600100200");
		confirmDialog("the existing-account dialog");

		assertEquals("4800777", VippieApplication.getSettings().getUserName());
		assertEquals("secret-pass", VippieApplication.getSettings().getPassword());
		assertTrue(VippieApplication.getSettings().isRegistered());
	}

	@Test
	public void callMeBackThenNeverGotFeedback() {
		requestCode("[PL]", "600100200");
		waitForState("the code-sent state", R.id.registration_code_sent);

		// The first tap confirms a call-back. The second tap confirms the call-back again, then a
		// feedback dialog that files a report under NUMBER.
		view(R.id.registration_never_get).performClick();
		confirmDialog("the call-back dialog");
		waitForToast(R.string.registration_callback_started);

		view(R.id.registration_never_get).performClick();
		confirmDialog("the call-back dialog");
		confirmDialog("the feedback dialog");
		waitForToast(R.string.registration_we_will_get);
		assertEquals(NUMBER, web().getNeverGotReports().get(0));
	}

	@Test
	public void codeInIncomingSmsFillsTheField() {
		requestCode("[PL]", "600100200");
		waitForState("the code-sent state", R.id.registration_code_sent);

		// The SMS arrives as a broadcast with one PDU in "pdus" and the "3gpp" format. The field
		// is then expected to hold 4321 from the text.
		Intent sms = new Intent(ActivationCodeFromSmsBroadcastReceiver.SMS_RECEIVED);
		sms.putExtra("pdus", new Object[] { pdu("VoipCo", "Your VoipCo code is: 4321") });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		AppLauncher.idle();

		assertEquals("4321", ((TextView) view(R.id.verification_code_value)).getText().toString());
	}

	@Test
	public void emptyOrMalformedNumberIsRefusedBeforeAnyRequest() {
		mScreen = mLauncher.launch();
		// Empty, dashed and 16-digit numbers each get the length toast and no dialog, and no
		// register.ashx request is ever made.
		for (String number : new String[] { "", "12-34", "1234567890123456" }) {
			((EditText) view(R.id.registration_phone_number_value)).setText(number);
			view(R.id.registration_register_button).performClick();
			assertEquals(mScreen.getString(R.string.registration_wrong_number_length), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
		assertFalse(web().getRequestLog().contains("register.ashx"));
	}

	@Test
	public void stepOneErrorCodesAndMalformedRepliesReachTheirStates() {
		mScreen = mLauncher.launch();
		// A 421 reply gives the wrong-number toast, and 403 gives the too-many-SMS toast plus a
		// call-back offer that is dismissed here.
		web().failNext("register.ashx", "421");
		requestCodeOnScreen("[PL]", "600100201");
		waitForToast(R.string.registration_wrong_number);

		web().failNext("register.ashx", "403");
		requestCodeOnScreen("[PL]", "600100202");
		waitForToast(R.string.registration_too_many_sms_request_from_the_same_device);
		confirmDialogShown("the call-back offer");
		ShadowDialog.getLatestDialog().dismiss();

		// A reply holding only "l" does not reach the code-sent state or register the account.
		web().failNext("register.ashx", "{\"l\":\"4800001\"}");
		requestCodeOnScreen("[PL]", "600100203");
		// Three register.ashx calls have been made by now, so the log holds at least three entries
		// before the state is checked.
		AppLauncher.waitFor("the reply", () -> web().getRequestLog().size() >= 3);
		AppLauncher.idle();
		assertEquals(View.GONE, view(R.id.registration_code_sent).getVisibility());
		assertFalse(VippieApplication.getSettings().isRegistered());
	}

	@Test
	public void stepTwoTooManyAttemptsAndConnectionErrorAreShown() {
		requestCode("[PL]", "600100200");
		waitForState("the code-sent state", R.id.registration_code_sent);

		// The code typed here stays in the field, so the second click sends it again after the
		// server is stopped.
		web().failNext("register.ashx", "412");
		((EditText) view(R.id.verification_code_value)).setText("1234");
		view(R.id.registration_send_code_button).performClick();
		waitForToast(R.string.registration_too_many_authorisation_attempts);

		web().stop();
		view(R.id.registration_send_code_button).performClick();
		waitForToast(R.string.registration_problem_with_internet_connection);
	}

	private WebServer web() {
		return mLauncher.web();
	}

	private View view(int id) {
		return mScreen.findViewById(id);
	}

	private void requestCode(String iso, String number) {
		mScreen = mLauncher.launch();
		requestCodeOnScreen(iso, number);
	}

	private void requestCodeOnScreen(String iso, String number) {
		Spinner countries = (Spinner) view(R.id.registration_country_spiner);
		// Every entry containing iso is selected in turn, so the last match wins.
		for (int i = 0; i < countries.getCount(); i++) {
			if (countries.getItemAtPosition(i).toString().contains(iso)) {
				countries.setSelection(i);
			}
		}
		// Idling lets the selection take effect before the number is typed.
		AppLauncher.idle();
		((EditText) view(R.id.registration_phone_number_value)).setText(number);
		view(R.id.registration_register_button).performClick();
		confirmDialog("the SMS dialog");
	}

	private void confirmDialogShown(String what) {
		AppLauncher.waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	private void confirmDialog(String what) {
		confirmDialogShown(what);
		// The latest dialog is assumed to be an AlertDialog; its positive button is pressed, then
		// the main looper runs.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle();
	}

	private void waitForState(String what, int visibleView) {
		AppLauncher.waitFor(what, () -> view(visibleView).getVisibility() == View.VISIBLE);
	}

	private void waitForToast(int text) {
		String expected = mScreen.getString(text);
		// Compares only the text of the latest toast, so a toast raised before the one being
		// waited for is not seen.
		AppLauncher.waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A GSM SMS-DELIVER PDU with an alphanumeric sender, 7-bit text. */
	private static byte[] pdu(String sender, String body) {
		// The sender length byte counts semi-octets of the packed address: 7 bits per character,
		// rounded up to 4-bit units. For "VoipCo" that is (6 × 7 + 3) / 4 = 11.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(0x04);
		byte[] from = pack(sender);
		pdu.write((sender.length() * 7 + 3) / 4);
		pdu.write(0xD0);
		pdu.write(from, 0, from.length);
		pdu.write(0);
		pdu.write(0);
		for (int i = 0; i < 7; i++) {
			pdu.write(0x11);
		}
		byte[] text = pack(body);
		// The length byte holds the character count, not the byte count. "Your VoipCo code is:
		// 4321" writes 25, followed by (25 × 7 + 7) / 8 = 22 packed bytes.
		pdu.write(body.length());
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	/**
	 * Takes the low seven bits of each char, least significant first, and lays them end to end.
	 * The first char fills bits 0 to 6 of out[0], and bit 0 of the second char goes to bit 7. Six
	 * chars need 42 bits, so (42 + 7) / 8 = 6 bytes.
	 */
	private static byte[] pack(String s) {
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		int bit = 0;
		for (char c : s.toCharArray()) {
			for (int i = 0; i < 7; i++, bit++) {
				if ((c >> i & 1) != 0) {
					out[bit / 8] |= 1 << (bit % 8);
				}
			}
		}
		return out;
	}
}
