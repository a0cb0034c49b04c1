/*
 * Runs the dialer screen, which holds a dialpad, a registration status bar, a balance button that
 * opens recharge and an optional web advertisement. Callbacks from SIP presence, XMPP, balance
 * checks and image loading reach the views only through mHandler messages or runOnUiThread. List
 * refresh requests all go through notifyDataSetChanged, which holds back refreshes that don't
 * change the entry count while notifications are disabled. Presence and XMPP listeners are added
 * in onResume and removed in onPause, while the balance listener is registered in onCreate and
 * removed in onDestroy. Contact entries are built on a background thread and passed back in a
 * MSG_SET_CONTACTS message.
 */
package com.dalromex.easicall.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.activation.SilentCodeActivationHandler;
import com.dalromex.easicall.callslog.CallsLogActivity;
import com.dalromex.easicall.contacts.ContactEntry;
import com.dalromex.easicall.contacts.ContactInfoActivity;
import com.dalromex.easicall.contacts.ContactNumbers;
import com.dalromex.easicall.contacts.ContactsActivity;
import com.dalromex.easicall.contacts.IRegularContactEntryHandler;
import com.dalromex.easicall.contacts.RegularContactEntry;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.dalromex.easicall.dialer.widget.StatusBar;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.dalromex.easicall.features.recharge.RechargeActivity;
import com.dalromex.easicall.features.voicemail.MainVoicemailActivity;
import com.dalromex.easicall.messages.MsgThreadsActivity;
import com.dalromex.easicall.service.xmpp.IXmppContactsRepository;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppListenerStub;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.core.XmppContactsRepository;
import com.dalromex.easicall.settings.SettingsActivity;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.LogCollector;
import com.dalromex.easicall.util.NativeActionInterceptHelper;
import com.dalromex.easicall.util.StringUtils;
import com.dalromex.easicall.util.VersionManager;
import com.dalromex.easicall.widget.BottomBar;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;

public class DialerActivity extends BaseDialerActivity implements DialogInterface.OnDismissListener {

	// handler messages
	private static final int MSG_SET_CONTACTS = 2;
	/**
	 * The what codes that mHandler switches on; senders post these instead of touching views
	 * directly.
	 */
	private static final int MSG_LOAD_CONTACTS = 3;
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 4;
	private static final int MSG_SET_BALANCE = 5;
	private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
	private static final int MSG_UPDATE_STATUS_BAR = 8;
	private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
	private static final int MSG_GET_BALANCE = 10;

	private static final int MENU_ITEM_DETAILS = 1;
	private static final int MENU_ITEM_ADD_CONTACT = 2;
	private static final int MENU_ITEM_EDIT = 3;
	private static final int MENU_ITEM_CALL = 4;
	private static final int MENU_ITEM_SEND_MESSAGE = 5;
	private static final int MENU_ITEM_SEND_CHECKRATE = 6;
	protected static final int MENU_ITEM_FIRST = 7;
	
	private static final int CUSTOM_MENU_ITEM_ID = 10;
	/**
	 * Turns a parsed balance into the button text, for example 12.3456 becomes "$12.35" and 0
	 * becomes "$0.00".
	 */
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("$0.00");

	private StatusBar mStatusBar;
	private Dialpad mDialpad;

	private ImageView mAddIcon;
	private ImageView mClearIcon;
	
	private AlertDialog mAlertDialog;
	private Animation mShowAnim;
	private Animation mHideAnim;
	private WebView mAdvertView;
	private Button mBalanceButton;
	private Button mAddContactButton;
	private Button mRechargeButton;
	private com.dalromex.easicall.widget.Button mButtonDialpad;
	private com.dalromex.easicall.widget.Button mButtonMore;
	private BottomBar mBottomBar;
	private IBalanceHandler mBalanceHandler;

	private AlertDialog mPresenceSubscriptionRequestDialog;
	/**
	 * Both flags change only inside the synchronized notification methods; the requested flag
	 * records a refresh that was held back while notifications were disabled, so it can be sent
	 * once they are enabled again.
	 */
	private boolean mDataSetChangedNotificationEnabled;
	private boolean mDataSetChangedNotificationRequested;
	
	// balance listener
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {
		
		@Override
		public void onError() {
		}
		
		@Override
		public void onBalance(String balance) {
			
			// The balance may arrive on any thread, so the formatted text goes to the handler,
			// which sets the button text on the UI thread.
			String trimedBalance = trimBalanceToFromat(balance);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, trimedBalance));
		}

		// Text that is not a number is logged and shown as 0, so "abc" gives "$0.00" instead of
		// throwing out of the listener.
		private String trimBalanceToFromat(String balance) {
			double bal = 0;
			
			try {
				bal = Double.parseDouble(balance);
			}
			catch (NumberFormatException e) {
				Log.w("Cannot parse balance:" + balance);
			}
			
			return VALUE_TOP_BALANCE.format(bal);
		}
		
	};

	// handler
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// mHandler is created along with the activity on the main thread, so every case here
			// runs on the UI thread and may touch views.
			switch (msg.what) {
			case MSG_SHOW_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.VISIBLE);
				mClearIcon.setVisibility(View.VISIBLE);
				break;

			case MSG_UPDATE_STATUS_BAR:
				if (mStatusBar != null) {
					// arg1 holds a string resource id that serves as both the status text and the
					// key for choosing the status icon.
					mStatusBar.setRegisterStateText(msg.arg1);
					mStatusBar.setStatusIcon(msg.arg1);
				}
				break;

			case MSG_HIDE_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.INVISIBLE);
				mClearIcon.setVisibility(View.INVISIBLE);
				break;

			case MSG_SET_BALANCE:
				String balance = (String) msg.obj;
				mBalanceButton.setText(balance);
				break;
			
			case MSG_GET_BALANCE:
				// The balance handler is looked up fresh from the features manager here, not taken
				// from mBalanceHandler. A REFRESH check reports back through mBalanceListener,
				// which in turn sends MSG_SET_BALANCE. This case falls through to default, which
				// only breaks.
				IBalanceHandler bh=VippieApplication.getFeaturesManager().getBalanceHandler();
				if(bh!=null) {
					bh.check(IBalanceHandler.OnAction.REFRESH);
				}

			default:
				break;
			}
		}
	};

	private final RegularContactEntryHandler mRegularContactEntryHandler = new RegularContactEntryHandler();
	private final XmppListener mXmppListener = new XmppListener();
	private final XmppContactsListener mXmppContactsListener = new XmppContactsListener();
	private final RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
	private final ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();
	private DialpadListener mDialpadListener = new DialpadListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mShowAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mHideAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		mStatusBar = (StatusBar) findViewById(R.id.dialpad_status_bar);
		mDialpad = (Dialpad) findViewById(R.id.dialer_dialpad);
		// The listener must be set before the dialpad is used, because number changes and the call
		// key reach the activity only through it.
		mDialpad.setListener(mDialpadListener);
		mDialpad.setVisibility(View.VISIBLE);

		mAddIcon = (ImageView)findViewById(R.id.add_contact_icon);
		mClearIcon = (ImageView)findViewById(R.id.clear_number_icon);

		setAdvertisementView();

		mBalanceButton = (Button) findViewById(R.id.dialpad_btn_balance);
		mBalanceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startRechargeActivity();
			}

		});
			
		mAddIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				contactAdd(mDialpad.getNumber());
			}

		});
		
		mClearIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mDialpad.clearNumber();
			}

		});
		

		// A registration already running when the screen is built would send no new start
		// callback, so its state is shown at once.
		if (getSipManager().isRegistering()) {
			onRegistrationStarted();
		}
		
		// The listener is registered before MSG_GET_BALANCE is queued, so the reply to that first
		// refresh reaches this screen.
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if(mBalanceHandler!=null) {
			mBalanceHandler.registerListener(mBalanceListener);	
		}
		
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
	}

	private void setAdvertisementView() {

		// The advertisement view is filled and shown only when the setting holds a URL; otherwise
		// it keeps the visibility set in the layout.
		String url = VippieApplication.getSettings().getEditor()
				.get("settings_key_advertisement_url").getValue();
		if (!url.equals("")) {
			mAdvertView = (WebView) findViewById(R.id.dialer_advertisement);
			mAdvertView.getSettings().setJavaScriptEnabled(true);
			mAdvertView.loadUrl(url);
			mAdvertView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enabling sends any refresh that was held back while disabled, so held-back changes produce
	 * one refresh instead of being lost.
	 */
	private synchronized void setDataChangeNotificationsEnabled(boolean enabled) {
		mDataSetChangedNotificationEnabled = enabled;
		if (enabled && mDataSetChangedNotificationRequested) {
			notifyDataSetChanged(false);
		}
	}

	/**
	 * A change in entry count always sends a refresh. Any other change sends one only while
	 * notifications are enabled and otherwise just marks one as pending; for example, three
	 * presence updates while disabled leave a single pending refresh.
	 */
	private synchronized void notifyDataSetChanged(boolean entriesCountChanged) {
		if (entriesCountChanged
				|| mDataSetChangedNotificationEnabled) {
			mDataSetChangedNotificationRequested = false;
			mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
		} else {
			mDataSetChangedNotificationRequested = true;
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		// Paired with unregisterListeners in onPause, so presence and XMPP events arrive only
		// while the screen is in the foreground.
		registerListeners();
		updateRegistrationStatus();

		Settings settings = VippieApplication.getSettings();
		mDialpad.setVibration(settings.isButtonsVibrationEnabled());
		mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());

		checkPresenceSubscriptionAllowanceRequests();

		// Passing true forces a refresh whatever the enabled flag, since data may have changed
		// while the screen was paused.
		notifyDataSetChanged(true);
	}

	private void registerListeners() {

		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(
				mSipPresenceListener);
		VippieApplication.getXmppManager().addListener(mXmppListener);
	}

	private void checkPresenceSubscriptionAllowanceRequests() {

		final int count = VippieApplication.getSipManager().getPresenceManager()
				.getPendingPresenceSubscriptionRequestCount();
		if (count > 0) {
			showPresenceSubscriptionAllowanceRequestDialog(count);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		unregisterListeners();
		// Turning off vibration and tones and cancelling pressed buttons keeps a key held down
		// from staying active after the screen leaves the foreground; onResume restores both
		// settings.
		mDialpad.setVibration(false);
		mDialpad.setSounds(false);
		mDialpad.cancelAllButtons();
	}

	private void unregisterListeners() {

		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(
				mSipPresenceListener);
		VippieApplication.getXmppManager().removeListener(mXmppListener);
	}

	private void showPresenceSubscriptionAllowanceRequestDialog(int count) {

	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// The first check is made without a lock; the second, inside the lock, clears the field
		// only if it still points to the dismissed dialog.
		if (dialog == mPresenceSubscriptionRequestDialog) {
			synchronized (this) {
				if (mPresenceSubscriptionRequestDialog == dialog) {
					mPresenceSubscriptionRequestDialog = null;
				}
			}
		}
	}

	protected final void updateRegistrationStatus() {

		// Posted to mHandler so it can be called from any callback thread while the status bar is
		// updated on the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				SilentCodeActivationHandler silentCodeActivationHandler = null;

				if (mStatusBar != null) {
					// The branches are tried in order: activation needed, registered, trying to
					// register, and finally not registered. Every branch but the registered one
					// clears the account text.
					if (silentCodeActivationHandler != null
							&& silentCodeActivationHandler
									.isActivationNeeded()) {
						mStatusBar.setAccountStateText(null);
						mStatusBar
								.setRegisterStateText(R.string.account_activation_required);
						mStatusBar
								.setStatusIcon(R.string.account_activation_required);
					} else if (isRegistered()) {
						mStatusBar
								.setRegisterStateText(R.string.account_registered);
						mStatusBar
								.setStatusIcon(R.string.account_registered);
					} else if (isTryingToRegister()) {
						mStatusBar.setAccountStateText(null);
						mStatusBar
								.setRegisterStateText(R.string.account_trying_register);
						mStatusBar
								.setStatusIcon(R.string.account_trying_register);
					} else {
						mStatusBar.setAccountStateText(null);
						mStatusBar
								.setRegisterStateText(R.string.account_not_registered);
						mStatusBar
								.setStatusIcon(R.string.account_not_registered);
					}
				}
			}
		});
	}

	private void updateXmppRegistrationStatus() {

	}

	private void handleLastXmppRegistrationErrorIfExists() {

		IXmppManager mgr = VippieApplication.getXmppManager();
		// The stored error is cleared before the dialog is shown, so the same error is not
		// reported a second time; no dialog appears when no account is set.
		XmppError lastError = mgr.getLastRegistrationError();
		if (lastError != null) {
			mgr.setLastRegistrationError(null);
			XmppAccount account = mgr.getAccount();
			if (account != null) {
				VippieApplication.getXmppManager()
						.showXmppRegistrationErrorDialog(this, account,
								lastError);
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Marking the image callback destroyed first stops photo loads that finish late from
		// asking this screen for a refresh.
		mRegularContactImageReadyCallback.destroy();

		// The balance handler keeps a reference to the listener, so it is removed and the field
		// cleared before the activity goes away.
		if(mBalanceHandler!=null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler=null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		
		handleActivityStartIntent(intent);
		
		// An intent with an action brings the dialpad back without animation and with an empty
		// number, after any intercepted call has been handled.
		if ( intent.getAction() != null && mDialpad != null ) {
			showDialpad(false);
			mDialpad.clearNumber();
		}
	}

	/**
	 * Lets the native action intercept helper handle a call intercepted from
	 * the given intent, if the intent carries one.
	 */
	private void handleActivityStartIntent(Intent intent) {

		if (intent != null) {
			NativeActionInterceptHelper nativeActionInterceptHelper = new NativeActionInterceptHelper(
					this);
			nativeActionInterceptHelper
					.handleCallInterceptFromIntentIfProvided(intent);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean processed = false;

		// Back is not passed to super and returns false; the call key is always reported as
		// consumed, and dials only when the dialpad is visible.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;

		case KeyEvent.KEYCODE_CALL:
			if (isDialpadVisible()) {
				callFromDialpad();
			}
			processed = true;
			break;

		default:
			processed = super.onKeyUp(keyCode, event);
			break;
		}

		return processed;
	}

	private void callFromDialpad() {

		// An empty or null number is ignored, so pressing call with nothing typed places no call.
		if (mDialpad != null) {
			String number = mDialpad.getNumber();
			if (!StringUtils.isNullOrEmpty(number)) {
				makeDialpadCall(number);
			}
		}
	}

	@Override
	protected boolean isKeyHandled(int keyCode) {

		boolean handled;

		switch (keyCode) {
		// Claims the call key so that onKeyUp above receives it.
		case KeyEvent.KEYCODE_CALL:
			handled = true;
			break;

		default:
			handled = super.isKeyHandled(keyCode);
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dialer, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The log collection item is hidden every time the menu opens.
		menu.findItem(R.id.dialer_menu_collect_logs).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.dialer_menu_quit:
			exit();
			break;

		case R.id.dialer_menu_settings:
			settings();
			break;

		case R.id.dialer_menu_checkrate:
			checkRate(mDialpad.getNumber());
			break;

		case R.id.dialer_menu_collect_logs:
			collectAndSendLogs();
			break;
		case CUSTOM_MENU_ITEM_ID:
			customMenuItemAction();
			break;	
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void customMenuItemAction() {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("");
		intent.setData(uri);
		startActivity(intent);
	}

	private void collectAndSendLogs() {

		LogCollector.handleSystemLog(this);
	}

	@Override
	protected void onSipManagerOpen() {

		super.onSipManagerOpen();
	}

	@Override
	protected void onSipManagerClose() {

		super.onSipManagerClose();

		// Registration is marked lost through the handler, because this callback may run off the
		// UI thread.
		Message msg = mHandler.obtainMessage(MSG_UPDATE_STATUS_BAR,
				R.string.account_not_registered, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onRegistrationStarted() {

		super.onRegistrationStarted();
		updateRegistrationStatus();
	}

	@Override
	protected void onRegistrationResult(int statusCode, int oldStatusCode,
			String[] infoText) {

		super.onRegistrationResult(statusCode, oldStatusCode, infoText);

		updateRegistrationStatus();

		// Any status of 400 or above replaces the balance with "-,-".
		if (statusCode >= 400) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, "-,-"));
			Log.d("Dialer Activity: Error registering dialer, error: "
					+ statusCode);
		} else if (statusCode == 200 && oldStatusCode != 200) {
			
			// A balance check is made only when the status changes to 200, for example from 0 to
			// 200, and not when a 200 follows another 200.
			if (mBalanceHandler != null) {
				
				mBalanceHandler.check(IBalanceHandler.OnAction.ON_REGISTRATION,infoText);
			}
		}
	}

	@Override
	protected void onNewVoiceMessages(int newCount, int oldCount) {

		super.onNewVoiceMessages(newCount, oldCount);
		// A count of zero shows no dialog.
		if (newCount > 0) {
			showVoiceMessagesDialog(newCount);
		}
	}

	@Override
	protected void onMwiOpen(ISipMwiManager mwiManager) {

		super.onMwiOpen(mwiManager);
	}

	@Override
	protected void onMwiClose() {

		super.onMwiClose();

		// Once the MWI manager closes, the new voice message dialog is cancelled.
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
	}

	// //////////////////////////////////////////////////////
	// dialpad
	// /////////////////////////////////////////////////////
	public boolean isDialpadVisible() {

		return mDialpad.getVisibility() == View.VISIBLE;
	}

	public void showDialpad(boolean animation) {

		// Showing a visible dialpad does nothing, and the toggle button's icon is switched to the
		// hide icon only when the dialpad is really shown.
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);
			if (animation) {
				mDialpad.startAnimation(mShowAnim);
			}
			mButtonDialpad.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_btn_dialer_hide, 0, 0, 0);
		}
	}

	protected void exit() {

		VippieApplication.exitApp();
		// Application-wide exit runs first and this activity then closes itself.
		finish();
	}

	protected void settings() {

		startActivity(new Intent(this, SettingsActivity.class));
	}

	protected void callslog() {

		startActivity(new Intent(this, CallsLogActivity.class));
	}

	protected void contacts() {

		startActivity(new Intent(this, ContactsActivity.class));
	}

	protected void checkRate(String prefix) {

		Intent intent = new Intent(this, CheckrateActivity.class);
		// The prefix extra is added only for a non-empty number, so the rate screen can tell that
		// no prefix was given.
		if (prefix != null && prefix.length() > 0) {
			intent.putExtra("EXTRA_PREFIX", prefix);
		}
		startActivity(intent);
	}

	protected void messages() {

		startActivity(new Intent(this, MsgThreadsActivity.class));
	}

	private void more() {

		callslog();
	}

	// //////////////////////////////////////////////////////
	// dialer logic, buttons, etc.
	// /////////////////////////////////////////////////////

	protected void callVoiceMail() {

	}

	private void loadContacts() {

		// Contact and call log lookups run on a low-priority background thread; the result comes
		// back to the UI thread as a MSG_SET_CONTACTS message.
		Thread thread = new Thread() {
			@Override
			public void run() {

				ContactsRepository repo = VippieApplication.getContactsRepository();
				Contact[] phoneContacts = repo.fetch();
				CallsLogEntry[] callLogEntries = VippieApplication.getCallLog().getNumbers();

				int contactEntriesTotalCount = 0;
				// Count the phone contacts that have at least one number.
				int c = 0;

				// The count uses the same number filter as the fill loop below, so the array is
				// exactly as long as the number of entries written into it.
				if (phoneContacts != null && phoneContacts.length > 0) {
					for (Contact phoneContact : phoneContacts) {
						if (ContactNumbers.getNumbersCount(phoneContact, 1) > 0) {
							c++;
						}
					}
					
				}

				// For example, 3 call log entries and 5 phone contacts of which 4 have numbers
				// give an array of 7; with no entries at all the array stays null.
				if ((c + callLogEntries.length) > 0) {
					contactEntriesTotalCount = c + callLogEntries.length;
				}else {
					contactEntriesTotalCount = 0;
				}

				c = 0;
				ContactEntry[] contactEntries = null;
				if (contactEntriesTotalCount > 0) {
					contactEntries = new ContactEntry[contactEntriesTotalCount];
				}

				// Fill in calls log entries first, then regular contacts.
				if (callLogEntries != null) {
					// Each call log number is looked up in the repository and tagged with its log
					// entry, which the avatar and presence checks later read. Log entries take the
					// first slots in the array.
					for (CallsLogEntry entry : callLogEntries) {
						Contact contact = repo.fetch(entry.getNumber(), false);
						contact.setTag(entry);
						contactEntries[c++] = RegularContactEntry.create(contact,
								mRegularContactEntryHandler);
					}
				}

				if (phoneContacts != null) {
					// Phone contacts that pass the number filter fill the slots after the call log
					// entries, for example indices 3 to 6 in the example above.
					for (Contact contact : phoneContacts) {
						if (ContactNumbers.getNumbersCount(contact, 1) > 0) {
							contactEntries[c++] = RegularContactEntry.create(contact,
									mRegularContactEntryHandler);	
						}
					}
				}

				Message msg = mHandler.obtainMessage(MSG_SET_CONTACTS,
						contactEntries);
				mHandler.sendMessage(msg);
			}
		};

		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@SuppressWarnings("deprecation")
	private void contactAdd(String number) {

		// Opens the system contact insert screen with the number filled in as a phone.
		final Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(Contacts.Intents.Insert.PHONE, number);
		startActivity(intent);
	}

	private void contactEdit(Contact contact) {

		Intent intent = new Intent(this, ContactInfoActivity.class);

		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());

		startActivity(intent);
	}

	private void contactDetails(Contact contact) {

		Intent intent = new Intent(this, ContactInfoActivity.class);

		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());

		startActivity(intent);
	}

	private void showVoiceMessagesDialog(int newMessagesCount) {

		// Any earlier voice message dialog is cancelled first, so at most one is shown.
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_messages_title);
		builder.setMessage(String.format(
				getString(R.string.new_messages_voice_msg), newMessagesCount));
		builder.setPositiveButton(R.string.new_messages_voice_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Context context = getApplicationContext();
						Intent intent = new Intent(context,
								MainVoicemailActivity.class);
						startActivity(intent);

						// Clearing the field after the voicemail screen starts keeps onMwiClose
						// and later dialogs from cancelling this one again.
						mAlertDialog = null;
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						ISipMwiManager mwiManager = VippieApplication
								.getSipManager().getMwiManager();
						if (mwiManager != null) {
							// Choosing Cancel is passed on to the MWI manager, when one exists.
							mwiManager.setCancel(true);
						}
					}
				});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	@SuppressWarnings("deprecation")
	private void showAddContactActivity() {		
		
		Intent intent = VippieApplication.getContactsRepository().requestAddNew();
		
		startActivityForResult(intent, 0);
	}

	private class XmppListener extends XmppListenerStub {
		@Override
		public void onConnected(XmppAccount account) {
			updateXmppRegistrationStatus();
		}

		@Override
		public void onConnectionError(XmppAccount account, XmppError error) {
			// The stored error is cleared because this listener shows it directly, so
			// handleLastXmppRegistrationErrorIfExists won't show it again.
			VippieApplication.getXmppManager().setLastRegistrationError(null);
			showXmppRegistrationErrorDialog(account, error);
		}

		@Override
		public void onDisconnected(XmppAccount account) {
			updateXmppRegistrationStatus();
		}

		private void updateXmppRegistrationStatus() {
			// XMPP callbacks may arrive off the UI thread; the update is moved onto it, and any
			// exception is logged so it doesn't reach the caller.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						DialerActivity.this.updateXmppRegistrationStatus();
					} catch (Exception e) {
						Log.e(String.format("Error while updating xmpp registration status: %s",
								e));
					}
				}
			});
		}

		private void showXmppRegistrationErrorDialog(final XmppAccount account, final XmppError error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						VippieApplication.getXmppManager().showXmppRegistrationErrorDialog(
								DialerActivity.this, account, error);
					} catch (Exception e) {
						Log.e(String.format("Error while showing xmpp error dialog: %s", e));
					}
				}
			});
		}
	}

	private class RegularContactEntryHandler implements IRegularContactEntryHandler {
		@Override
		public void onContactEntryClick(ContactEntry contactEntry) {
			final RegularContactEntry entry = (RegularContactEntry) contactEntry;
			// Tapping an entry calls its contact, whether it came from the call log or from the
			// phone book.
			makeCall(entry.getContact());
		}

		@Override
		public void onContactButtonClick(Contact contact) {
			// A non-negative id opens contact details; otherwise the contact's current phone is
			// offered for adding, and nothing happens if it has no current phone.
			if (contact.getId() >= 0) {
				contactDetails(contact);
			}
			else {
				if (contact.getCurrentPhone() != null) {
					contactAdd(contact.getCurrentPhone().getUri().getUriString());
				}
			}
		}

		@Override
		public Bitmap getAvatarBitmap(Contact contact) {
			return VippieApplication.getContactsRepository().getContactPhoto(contact,
					mRegularContactImageReadyCallback);
		}

		@Override
		public int getIconForContact(Contact contact) {
			return getDefaultIconForContact();
		}

		@Override
		public boolean isAvatarSupported(Contact contact) {
			// Call log entries of types 0, 1 and 2 get no avatar; every other entry does.
			if (contact.getTag() instanceof CallsLogEntry) {
				CallsLogEntry entry = (CallsLogEntry) contact.getTag();
				switch (entry.getType()) {
					case 0:
					case 1:
					case 2:
						return false;
				}
			}
			
			return true;
		}

		@Override
		public boolean isPresenceSupported(Contact contact) {
			if (contact.getTag() instanceof CallsLogEntry) {
				CallsLogEntry entry = (CallsLogEntry) contact.getTag();
				switch (entry.getType()) {
					case 0:
					case 1:
					case 2:
						return false;
				}
			}
			
			return true;
		}

		@Override
		public int getDefaultIconForContact() {
			return R.drawable.ic_list_contact;
		}

		@Override
		public int getIconButtonIconForContact(Contact contact) {

			// A negative id shows the add icon, which matches onContactButtonClick starting an add
			// for such contacts.
			return contact.getId() < 0 ? R.drawable.ic_list_add
					: R.drawable.ic_list_details;
		}

		@Override
		public void onCreateContextMenu(ContactEntry contactEntry,
				ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			final RegularContactEntry entry = (RegularContactEntry) contactEntry;
			final Contact contact = entry.getContact();

			menu.setHeaderTitle(VippieApplication.getDisplayName(contact,
					getString(R.string.contact_name_default)));

			// An id of zero or less offers "add contact"; a positive id offers details and edit.
			if(contact.getId()<=0) {
				menu.add(0, MENU_ITEM_ADD_CONTACT, 0, R.string.menu_add_contact);
				
			} else  {
				menu.add(0, MENU_ITEM_DETAILS, 0, R.string.menu_details);
				if(contact.getId()>0) {
					
					menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);
					
				}
			}
			
			menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);

			// Messaging and rate check items are added only when the version manager says those
			// features are supported.
			if (VersionManager.isMessagesSupported()) {
				menu.add(0, MENU_ITEM_SEND_MESSAGE, 0,
						R.string.menu_send_msg);
			}

			if (VersionManager.isCheckRateSupported()) {
				menu.add(0, MENU_ITEM_SEND_CHECKRATE, 0,
						R.string.menu_checkrate);
			}
		}

		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry,
				int featureId, MenuItem item) {
			
			boolean processed = true;
			final RegularContactEntry entry = (RegularContactEntry) contactEntry;
			final Contact contact = entry.getContact();

			switch (item.getItemId()) {
			case MENU_ITEM_DETAILS:
				contactDetails(contact);
				break;
			case MENU_ITEM_ADD_CONTACT:
				contactAdd(contact.getCurrentPhone().getUri().getUriString());
				break;
			case MENU_ITEM_EDIT:
				contactEdit(contact);
				break;
			case MENU_ITEM_CALL:
				makeCall(contact);
				break;
			case MENU_ITEM_SEND_MESSAGE:
				sendMessage(contact);
				break;
			case MENU_ITEM_SEND_CHECKRATE:
				checkRate(contact.getCurrentPhone().getUri().getUriString());
				break;
			default:
				// Items not created by this handler are passed to the activity's own menu
				// handling.
				processed = DialerActivity.super.onMenuItemSelected(featureId, item);
				break;
			}

			return processed;
		}
	}

	private class XmppContactsListener
			implements IXmppContactsRepository.IXmppContactsRepositoryListener {

		@Override
		public void onContactChanged(IXmppContactsRepository repository,
				XmppContact contact) {
			notifyDataSetChanged(false);
		}

		@Override
		public void onContactsChanged(IXmppContactsRepository repository) {
			// Only a change to the whole contact set is treated as a change in entry count, so it
			// refreshes even while notifications are disabled.
			notifyDataSetChanged(true);
		}

		@Override
		public void onPresenceChanged(IXmppContactsRepository repository,
				XmppContact contact, XmppPresence presence) {
			notifyDataSetChanged(false);
		}

		@Override
		public void onPresencesChanged(IXmppContactsRepository repository) {
			notifyDataSetChanged(false);
		}

		@Override
		public void onVCardChanged(XmppContactsRepository xmppContactsRepository,
				XmppContact xmppContact, XmppVCard xmppVCard) {
			// not applicable for us
		}
	}

	private class RegularContactImageReadyCallback
			implements IImageRepository.IImageRepositoryCallback<Contact> {

		private boolean mDestroyed;

		@Override
		public void onImageReady(Contact contact, Bitmap bitmap) {
			// A null bitmap, or one that arrives after onDestroy, causes no refresh.
			if (!mDestroyed && (bitmap != null)) {
				notifyDataSetChanged(false);
			}
		}

		public void destroy() {
			mDestroyed = true;
		}
	}

	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

		@Override
		public void onPresenceChanged(SipUri uri, int statusCode,
				String statusText) {

			notifyDataSetChanged(false);
		}

		@Override
		public void onAllPresencesChanged() {
			notifyDataSetChanged(false);
		}

		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(
				SipUri uri,
				int permission) {

			// The pending request count is read again on each permission change, and the dialog
			// method is called only while requests remain.
			int count = VippieApplication.getSipManager().getPresenceManager()
					.getPendingPresenceSubscriptionRequestCount();
			if (count > 0) {
				showPresenceSubscriptionAllowanceRequestDialog(count);
			}
		}

		@Override
		public void onPresenceHasAlc(SipUri uri, String alcString) {

		}
	}
	
	private void startRechargeActivity() {
		
		Intent intent = new Intent(getApplicationContext(),RechargeActivity.class);
		startActivity(intent);
	}

	private class DialpadListener implements Dialpad.DialpadListener {

		@Override
		public void onNumberChanged(String number, int menuResId) {

			// Icon visibility changes go through the handler, so they are applied on the UI
			// thread; any typed digit shows both the add and clear icons.
			if (number.length() > 0) {
				mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
			} else {
				mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);
			}
		}

		@Override
		public void onHideDialpad() {
			
			// do nothing
		}

		@Override
		public void onVoiceMail() {

			callVoiceMail();
		}
		
		@Override
		public void onKeyPressed(int buttonId) {
			
			// Only the dialpad's call button is acted on here; other keys are ignored by this
			// listener.
			if(buttonId==R.id.dialpad_btn_dialer_call) {
				
				callFromDialpad();
			}
		}
	}
}
