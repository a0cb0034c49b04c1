/*
 * Shows the recharge web page in a WebView, signs in by POSTing the stored user name and password,
 * and closes itself when the page reports the outcome. After each page finishes, MyWebViewClient
 * injects JavaScript that passes the page's HTML to IJavascriptHandler through the "cpjs" bridge.
 * That handler finishes the activity on "canceled", "approved" or "<transaction>", and sets mBack
 * from whether the page offers "Previous". MyChromeClient nests a child WebView inside mWebview
 * for each popup window the page opens, and the back key navigates the newest of them.
 */
package com.dalromex.easicall.features.recharge;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.dalromex.easicall.http.FastPostHttp;

import org.apache.http.util.EncodingUtils;

public class TopUpActivity extends VippieActivity
{	
	protected WebView mWebview;
	private CookieSyncManager mCookieSyncMgr;
	private Context mContext;
	/**
	 * When true, the back key stops walking page history and falls to the default handling;
	 * onPageLoaded and onReceivedError set it, and onResume clears it.
	 */
	private boolean mBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mBack = false;
		
		// The progress feature must be requested before setupLayout calls setContentView, because
		// Android rejects requestFeature once content is added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS); 

		setupLayout();
		
		mContext = this;
		mCookieSyncMgr = CookieSyncManager.createInstance(this); 
		mCookieSyncMgr.startSync();

		CookieManager.getInstance().setAcceptCookie(true);

		mWebview = (WebView) findViewById(R.id.web_view_screen);
		
		// This hook runs after mWebview is found but before any client is set, so subclasses can
		// look up their own views first.
		afterViewCreatedActions();
		
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.setWebChromeClient(new MyChromeClient());

		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setSupportMultipleWindows(true);

		// Exposes the handler to page JavaScript as window.cpjs, which is what the script injected
		// in onPageFinished calls.
		IJavascriptHandler mJavascriptHandler = new IJavascriptHandler();
	    mWebview.addJavascriptInterface(mJavascriptHandler, "cpjs");

	    mWebview.getSettings().setAppCacheEnabled(false);
	    
	    // This client replaces the one set above, and it also cancels every SSL error, so a page
	    // with a certificate problem does not load.
	    mWebview.setWebViewClient(new MyWebViewClient() {
	    	@Override
	    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    		Log.e("Error", "Received SSL error" + error);
	    		handler.cancel();
	    	}
	    });

	    // The credentials are URL-encoded so that characters such as & or = cannot break the form
	    // body, which is sent as a UTF-8 POST.
	    String postData = "login=" + Uri.encode(VippieApplication.getSettings().getUserName()) 
	    	+ "&password=" + Uri.encode(VippieApplication.getSettings().getPassword());
	    mWebview.postUrl(FastPostHttp.resolveUrl("https://voip.example/osand/RechargeMobile.aspx?config=CommonClientConfig&referrer=androidDialer"), EncodingUtils.getBytes(postData, "UTF-8"));
	}
	
	protected void afterViewCreatedActions()
	{
		
	}
	
	protected void setupLayout()
	{
		setContentView(R.layout.web_view);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mBack = false;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		WebView tempWebView = null;

		// Child windows from onCreateWindow sit inside mWebview, so the last child is the newest
		// one; with no children getChildAt returns null, and a non-WebView child throws, and both
		// cases fall back to mWebview.
		try
		{
			//get the current visible webview window
			tempWebView = (WebView) mWebview.getChildAt(mWebview.getChildCount() - 1);
		}
		catch (Throwable e) 
		{
			com.jalvatra.util.Log.e("TopUpActivity onKeyDown ", e);
			tempWebView = null;
		}

		if (tempWebView == null)
			tempWebView = mWebview;

		// The key goes back only if that view has history and mBack is false; otherwise the result
		// of the default handling is returned.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && tempWebView.canGoBack() && !mBack) 
			tempWebView.goBack();
		else
			return super.onKeyDown(keyCode, event);

		return true;

	}
	
	public void onTransactionApproved() {
		recheckBalance();
	}
	
	/**
	 * Asks the balance handler to refresh, if the features manager provides one.
	 */
	protected void recheckBalance()
	{
		IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (bh != null) {
			bh.check(IBalanceHandler.OnAction.REFRESH);
		}
	}
	
	/**
	 * Bridge object registered as cpjs; onPageLoaded is the entry point that the injected page
	 * script calls.
	 */
	public class IJavascriptHandler {
		IJavascriptHandler() {

		}
	    public void onPageLoaded(String html) {
	    	// The checks run in order, so a page containing both "canceled" and "approved" counts
	    	// as canceled; after finish, mBack is still updated below.
	    	if (html.contains("canceled")){
	    		handleCanceled(html);
	    		finish();
	    	} else if (html.contains("approved")) {
	    		Toast popup = Toast.makeText(getApplicationContext(), "Transaction approved", Toast.LENGTH_LONG);
		    	popup.show();
		    	onTransactionApproved();
	    		finish();
	    	} else if (html.contains("<transaction>")){
	    		finish();
	    	}

	    	// A page containing "Previous" keeps back navigation on; any other page turns it off.
	    	if (html.contains("Previous")){
	    		mBack = false;
	    	}
	    	else {
	    		mBack = true;
	    	}
	    }
	    
	    public void handleCanceled(String html) {
			if (html != null) {
				
				try {
					// The start offset adds 12, the length of "<resultcode>", so
					// "<resultcode>41_7</resultcode>" yields "41_7"; a missing closing tag makes
					// substring throw, and the catch then shows the generic canceled message.
					String errorCode = html.substring(html.indexOf("<resultcode>")+12, html.indexOf("</resultcode>"));
					int indexCheck = errorCode.indexOf("_");
					Toast popup;
					
					// There must be an underscore after at least one character: "41_7" splits into
					// locator "41" and cause "7", while "5" or "_3" show the plain canceled
					// message.
					if (indexCheck > 0) {
						String locator = errorCode.substring(0, errorCode.indexOf("_"));
						String errorCau = errorCode.substring(errorCode.indexOf("_")+1);
						
						// Only locator 41 has its own texts: cause 1 shows the wrong-voucher text,
						// cause 7 the used-voucher text, and any other cause the unknown text.
						if ("41".equals(locator) && errorCau != null) {
							if ("1".equals(errorCau)) {
								popup = Toast.makeText(getApplicationContext(), getText(R.string.transaction_voucher_wrong), Toast.LENGTH_LONG);
							} else if ("7".equals(errorCau)) {
								popup = Toast.makeText(getApplicationContext(), getText(R.string.transaction_voucher_used), Toast.LENGTH_LONG);
							} else {
								popup = Toast.makeText(getApplicationContext(), getText(R.string.transaction_unknown), Toast.LENGTH_LONG);
							}
						} else {
							popup = Toast.makeText(getApplicationContext(), getText(R.string.transaction_canceled), Toast.LENGTH_LONG);
						}
						
						popup.show();
						com.jalvatra.util.Log.d("TopUp cancel error code: " + errorCode + " " + locator + " " + errorCau );					
					} else {
						popup = Toast.makeText(getApplicationContext(), getText(R.string.transaction_canceled), Toast.LENGTH_LONG);
						popup.show();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getText(R.string.transaction_canceled), Toast.LENGTH_LONG).show();
				}				
			}
		}	    
	}
	
	/**
	 * Hook called for each progress update of every window that uses MyChromeClient; it does
	 * nothing here.
	 */
	protected void onProgressChangedActivity(WebView view, int progress, MyChromeClient myChromeClient)
	{
		
	}
	
	final class MyChromeClient extends WebChromeClient
	{

		/**
		 * The new WebView is nested in mWebview and handed to the engine through the
		 * WebViewTransport in resultMsg, and sendToTarget lets the engine load the popup into it.
		 * Returning true reports that a window was created. The child shares this chrome client
		 * but gets a plain MyWebViewClient, without the SSL override.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
		{
			mCookieSyncMgr.startSync();
			CookieManager.getInstance().setAcceptCookie(true);

			WebView newWebView = new WebView(getContext());
			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			newWebView.getSettings().setSupportMultipleWindows(true);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new MyWebViewClient());
			
			mWebview.addView(newWebView);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		// remove the closed child window
		@Override
		public void onCloseWindow(WebView window) {
			// Taking the closed child out of mWebview keeps onKeyDown from picking it as the
			// visible window.
			mWebview.removeView(window);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			onProgressChangedActivity(view, newProgress, this);
			
		}
	}
	
	private class MyWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A URL containing "#exit" closes the activity instead of loading; returning false
			// lets the WebView load any other URL itself.
			if (url.contains("#exit"))
			{
				finish();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// After a load error, the back key stops walking history and falls to the default
			// handling.
			mBack = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			com.jalvatra.util.Log.d("w onPagefinished poszedl url: " + url);

			if (url.contains("#exit"))
			{
				finish();
			}
			else
			{
				// Sends the whole document markup, wrapped in head tags, to
				// IJavascriptHandler.onPageLoaded through the cpjs bridge.
				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+" +
				"document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}
	
	
	
}
