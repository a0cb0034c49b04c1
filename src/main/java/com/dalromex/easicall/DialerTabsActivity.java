package com.dalromex.easicall;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.dalromex.easicall.callslog.CallsLogActivity;
import com.dalromex.easicall.contacts.ContactsActivity;
import com.dalromex.easicall.dialer.BaseDialerActivity;
import com.dalromex.easicall.dialer.DialerActivity;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.messages.MsgThreadsActivity;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.util.NativeActionInterceptHelper;
import com.dalromex.easicall.util.NotificationHelper;
import com.jalvatra.sip.SipUri;

/**
 * The main screen: tabs for the dialer, contacts, calls log and messages. An intercepted native
 * call goes to the dialer tab, which places it; an intercepted SMS opens the chat with its number
 * and text. A tap on the status notification brings back a running call, and ACTION_RESTORE (after
 * a call) shows the dialer tab. The tabs' options menus are shown through this activity.
 */
public class DialerTabsActivity extends TabActivity {

	private static final String TAB_DIALER = "dialer";
	private static final String TAB_CONTACTS = "contacts";
	private static final String TAB_CALLS_LOG = "callslog";
	private static final String TAB_MESSAGES = "messages";

	private boolean mInTabMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_tabs);
		// The dialer takes later intents through onNewIntent instead of being restarted.
		addTab(TAB_DIALER, R.string.tab_dialer,
				new Intent(this, DialerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		addTab(TAB_CONTACTS, R.string.tab_contacts, new Intent(this, ContactsActivity.class));
		addTab(TAB_CALLS_LOG, R.string.tab_calls_log, new Intent(this, CallsLogActivity.class));
		addTab(TAB_MESSAGES, R.string.tab_messages, new Intent(this, MsgThreadsActivity.class));
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				invalidateOptionsMenu();
			}
		});
		handleIntent(getIntent());
	}

	private void addTab(String tag, int labelId, Intent intent) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId)).setContent(intent));
	}

	/**
	 * The options menu is the current tab's. A tab's own default handling calls back here (its
	 * group), which then answers as the default does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mInTabMenu || getCurrentActivity() == null) {
			return true;
		}
		mInTabMenu = true;
		boolean show = getCurrentActivity().onCreateOptionsMenu(menu);
		mInTabMenu = false;
		return show;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mInTabMenu || getCurrentActivity() == null) {
			return true;
		}
		mInTabMenu = true;
		boolean show = getCurrentActivity().onPrepareOptionsMenu(menu);
		mInTabMenu = false;
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mInTabMenu || getCurrentActivity() == null) {
			return false;
		}
		mInTabMenu = true;
		boolean handled = getCurrentActivity().onOptionsItemSelected(item);
		mInTabMenu = false;
		return handled;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (NotificationHelper.CALLED_FROM_NOTIFICATION_BAR_STATE.equals(action)) {
			restoreCalling();
		} else if (BaseDialerActivity.ACTION_RESTORE.equals(action)) {
			getTabHost().setCurrentTabByTag(TAB_DIALER);
		} else if (NativeActionInterceptHelper.isCallInterceptAction(action) && intent.getData() != null) {
			getTabHost().setCurrentTabByTag(TAB_DIALER);
			Intent dialerIntent = new Intent(this, DialerActivity.class).setAction(action).setData(intent.getData())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getLocalActivityManager().startActivity(TAB_DIALER, dialerIntent);
		} else if (NativeActionInterceptHelper.isSmsInterceptAction(action) && intent.getData() != null) {
			getTabHost().setCurrentTabByTag(TAB_MESSAGES);
			sendInterceptedSms(intent);
		}
	}

	/**
	 * Brings the calling screen forward while a call runs in the background.
	 */
	private void restoreCalling() {
		if (NewCallingActivity.isRunning() && NewCallingActivity.isHidden()) {
			Intent intent = new Intent(this, NewCallingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	/**
	 * An sms:/smsto: number goes to the chat as a message to that phone number, with the
	 * intercepted text ready to send.
	 */
	private void sendInterceptedSms(Intent intent) {
		String number = VippieApplication.normalizeNumber(Uri.decode(intent.getData().toString()));
		number = SipContactsSynchronizationManager.prepareNumber(number);
		if (number != null) {
			Intent messagesIntent = MessagesActivity.createStartIntent(this, SipUri.create("int" + number, "", number, ""));
			String body = intent.getStringExtra(NativeActionInterceptHelper.KEY_SMS_BODY);
			if (body != null) {
				messagesIntent.putExtra(MessagesActivity.EXTRA_MESSAGE_BODY, body);
			}
			startActivity(messagesIntent);
		}
	}
}
