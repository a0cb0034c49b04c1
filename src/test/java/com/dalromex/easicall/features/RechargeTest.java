/*
 * Opens the recharge screen from the dialer's balance button with a registered account. It then
 * checks the amounts, the rates of a chosen country, store purchases and voucher top-ups.
 * Purchases go through MarketBillingService, whose static sAnswer picks the state the store
 * reports; the test sets it by reflection. Top-ups go through the Browser shadow named in @Config:
 * postUrl only records the form, topUp() posts it over HTTP itself, and show() feeds the page back
 * to the web view's client and the app's bridge.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.features.recharge.RechargeActivity;
import com.dalromex.easicall.features.recharge.TopUpPopUp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recharge from the dialer's balance button: a country's rates, the amounts and a purchase, and a
 * voucher top-up in the web page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RechargeTest.Browser.class)
public class RechargeTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void ratesAmountsUnpaidPurchaseAndVoucherTopUp() throws Exception {
		RechargeActivity recharge = open();
		ViewGroup amounts = (ViewGroup) recharge.findViewById(R.id.recharge_list);
		// Three amount rows, the second of them $10.
		AppLauncher.waitFor("the amounts", () -> amounts.getChildCount() == 3);
		assertEquals("$10", text(amounts.getChildAt(1), R.id.recharge_row_value));

		Spinner countries = (Spinner) recharge.findViewById(R.id.rates_country_spiner);
		int poland = 0;
		// Finds Poland by the dialling code in the spinner's labels.
		while (!countries.getItemAtPosition(poland).toString().contains("(+48)")) {
			poland++;
		}
		countries.setSelection(poland);
		ViewGroup callRates = (ViewGroup) recharge.findViewById(R.id.rates_cr);
		// Poland's call rates have two rows, the second the mobile rate.
		AppLauncher.waitFor("Poland's rates", () -> callRates.getChildCount() == 2);
		assertEquals("Poland mobile", text(callRates.getChildAt(1), R.id.rates_row_country));
		assertEquals("0.07", text(((ViewGroup) recharge.findViewById(R.id.rates_sr)).getChildAt(0), R.id.rates_row_rate));

		AppLauncher.press(amounts.getChildAt(1));
		AppLauncher.waitFor("the purchase's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(recharge.getString(R.string.billing_transaction_finished, "CANCELED"), ShadowToast.getTextOfLatestToast());
		// Pressing the $10 row asks the store for the product whose id ends in .recharge.10, and
		// the store's answer here is CANCELED.
		assertTrue(MarketBillingService.getLastProductId().endsWith(".recharge.10"));

		mLauncher.web().addVoucher("1234-5678", 15);
		topUp(recharge, "0000-0000");
		// A code the server doesn't know is refused as wrong.
		assertEquals(recharge.getString(R.string.transaction_voucher_wrong), ShadowToast.getTextOfLatestToast());
		topUp(recharge, "1234-5678");
		assertEquals("Transaction approved", ShadowToast.getTextOfLatestToast());
		TextView balance = (TextView) recharge.findViewById(R.id.recharge_balance);
		AppLauncher.waitFor("the balance refreshed", () -> "$15.00".equals(balance.getText().toString()));
	}

	@Test
	public void theStoresPurchaseStatesAndTheTopUpPagesRefusalsAreShownAsTheCodeReadsThem() throws Exception {
		RechargeActivity recharge = open();
		ViewGroup amounts = (ViewGroup) recharge.findViewById(R.id.recharge_list);
		AppLauncher.waitFor("the amounts", () -> amounts.getChildCount() == 3);
		String[] expected = { recharge.getString(R.string.billing_transaction_finished_ok),
				recharge.getString(R.string.billing_transaction_finished, "REFUNDED"),
				recharge.getString(R.string.billing_transaction_finished, "CANCELED") };
		// The third answer, 7, is neither PURCHASED nor REFUNDED, and the app shows it as
		// CANCELED.
		int[] answers = { MarketBillingService.PURCHASED, MarketBillingService.REFUNDED, 7 };
		for (int i = 0; i < answers.length; i++) {
			ReflectionHelpers.setStaticField(MarketBillingService.class, "sAnswer", answers[i]);
			// Cleared before each press so the wait only sees this answer's toast.
			ShadowToast.reset();
			AppLauncher.press(amounts.getChildAt(0));
			AppLauncher.waitFor("the purchase's answer", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
		}
		// Puts sAnswer back to CANCELED, since statics outlive a test.
		ReflectionHelpers.setStaticField(MarketBillingService.class, "sAnswer", MarketBillingService.CANCELED);

		mLauncher.web().addVoucher("1111-2222", 5);
		topUp(recharge, "1111-2222");
		// The same voucher a second time is refused as already used.
		topUp(recharge, "1111-2222");
		assertEquals(recharge.getString(R.string.transaction_voucher_used), ShadowToast.getTextOfLatestToast());
		// With the password changed on the server, the top-up the app sends is refused, which the
		// app shows as cancelled.
		mLauncher.web().findByLogin("4800777").password = "changed";
		topUp(recharge, "1111-2222");
		assertEquals(recharge.getString(R.string.transaction_canceled), ShadowToast.getTextOfLatestToast());
	}

	private RechargeActivity open() {
		DialerTabsActivity tabs = mLauncher.registered("48600100777", "4800777", "pass-777");
		AppLauncher.press(tabs.getCurrentActivity().findViewById(R.id.dialpad_btn_balance));
		AppLauncher.waitFor("the recharge screen", () -> mLauncher.top() instanceof RechargeActivity);
		return (RechargeActivity) mLauncher.top();
	}

	/**
	 * Opens the top-up page, types the voucher into its form (when it shows one) and sends it; waits
	 * for the page to close.
	 */
	private void topUp(RechargeActivity recharge, String voucher) throws Exception {
		// Cleared so the assertions after a top-up read only the toast it caused.
		ShadowToast.reset();
		AppLauncher.press(recharge.findViewById(R.id.topup_topup));
		AppLauncher.waitFor("the top-up page", () -> mLauncher.top() instanceof TopUpPopUp);
		TopUpPopUp page = (TopUpPopUp) mLauncher.top();
		// Shadow.extract returns this test's Browser shadow of the page's web view.
		Browser browser = Shadow.extract(page.findViewById(R.id.web_view_screen));
		// Posts what the app gave postUrl and shows the server's page as the app's page.
		browser.show(browser.post(browser.mPostData));
		// If the page is a form asking for the voucher, posts the same data again with the voucher
		// added as a form field.
		if (browser.mShown.contains("name=\"voucher\"")) {
			browser.show(browser.post((new String(browser.mPostData, StandardCharsets.UTF_8) + "&voucher=" + voucher).getBytes()));
		}
		// Each top-up ends with the page finishing, whatever the server answered.
		AppLauncher.waitFor("the page to close", () -> page.isFinishing());
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The web view as the system's browser engine runs it: posts go to the server, a loaded page
	 * is shown and its client told, and the page's script calls into the app's JavaScript bridge.
	 */
	@Implements(WebView.class)
	public static class Browser extends ShadowWebView {
		/**
		 * URL and body of the last postUrl call, and the last HTML shown.
		 */
		String mPostUrl, mShown;
		byte[] mPostData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			mPostUrl = url;
			mPostData = postData;
		}

		String post(byte[] form) throws Exception {
			// A real HTTP request to the URL the app posted to, with the form as an urlencoded
			// body; the whole response is read as UTF-8, and getInputStream throws IOException on
			// an HTTP error status.
			HttpURLConnection c = (HttpURLConnection) new URL(mPostUrl).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form);
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}

		/** Shows the page; runs the script the app then loads, which hands the page to its bridge. */
		void show(String html) throws Exception {
			mShown = html;
			WebView view = (WebView) realView;
			// onPageFinished lets the app's client react, and the client's javascript: load is
			// then read back through getLastLoadedUrl.
			getWebViewClient().onPageFinished(view, mPostUrl);
			String script = getLastLoadedUrl();
			if (script != null && script.startsWith("javascript:window.cpjs.onPageLoaded(")) {
				Object bridge = getJavascriptInterface("cpjs");
				// Keeps what lies between <html> and </html> and wraps it in <head>; without an
				// <html> the regex doesn't match and the page is passed whole.
				String inner = html.replaceAll("(?s).*<html>(.*)</html>.*", "$1");
				// The bridge is called by reflection, since its class isn't known here.
				bridge.getClass().getMethod("onPageLoaded", String.class).invoke(bridge, "<head>" + inner + "</head>");
			}
			// AppLauncher.idle() runs after each page, so its effects are processed before the
			// test's next step.
			AppLauncher.idle();
		}
	}
}
