/*
 * Shows a web page inside the app. Callers put the address and a zoom flag into the launching
 * Intent with the two static helpers, and onCreate reads them back. It then sets the WebView to
 * run JavaScript, use smaller text and start zoomed out, and loads the address. The custom client
 * keeps every link tapped in the page loading in this same WebView.
 */
package com.dalromex.easicall.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalromex.easicall.R;

public class SimpleWebView extends Activity
{

	public final static String EXTRA_URI = "extra_uri";
	public final static String EXTRA_ZOOMING = "extra_zooming";

	/**
	 * Must be called on the Intent before starting this activity; without it getStringExtra
	 * returns null and onCreate passes that null to loadUrl.
	 */
	public static void setWebViewUri(Intent intent, String uri)
	{

		intent.putExtra(EXTRA_URI, uri);
	}//setWebViewUri

	/**
	 * Turns on pinch zoom and the on-screen zoom buttons together; if never called, onCreate reads
	 * false and both stay off.
	 */
	public static void setWebZoomingForce(Intent intent, boolean force)
	{

		intent.putExtra(EXTRA_ZOOMING, force);
	}//setWebZoomingForce

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view);

		String url = getIntent().getStringExtra(EXTRA_URI);
		boolean zooming = getIntent().getBooleanExtra(EXTRA_ZOOMING, false);

		WebView webView = (WebView) findViewById(R.id.web_view_screen);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setSupportZoom(zooming);           // Default "true"
		webView.getSettings().setBuiltInZoomControls(zooming);   // Default "false"

		// Set before loadUrl so the first load and every later link go through this client.
		webView.setWebViewClient(provideCustomWebViewClient());

		webView.loadUrl(url);
	}//onCreate

	private WebViewClient provideCustomWebViewClient()
	{

		WebViewClient webViewClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{

				// Returning false tells the WebView to load the link itself.
				return false;
			}
		};

		return webViewClient;
	}//provideCustomWebViewClient
}
