/*
 * Shows one contact, or a bare number with no contact, together with its phone numbers, the invite
 * panel, presence, avatar and, when the caller asks, its call-log entries and voicemail. onCreate
 * binds the views, applies the panel mask from the intent and registers the avatar listener. Each
 * onResume rebuilds the screen: load() picks mContact, then loadContact() fills the views from it.
 * The page shown in the numbers ViewFlow, fed by the inner NumbersListAdapter, decides the
 * "current number" that the avatar, invite and presence sections follow. Presence, rate-check and
 * avatar callbacks refresh the views mostly by going through mHandler, and onPause removes the
 * listeners that onResume added.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.callslog.CallsLogAlternativeListAdapter;
import com.dalromex.easicall.callslog.CallsLogListAdapter;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.features.avatar.IAvatarListener;
import com.dalromex.easicall.features.checkrate.ICheckRateHandler;
import com.dalromex.easicall.features.voicemail.VoicemailList;
import com.dalromex.easicall.features.voicemail.VoicemailListAdapter;
import com.dalromex.easicall.features.voicemail.VoicemailXmlParser;
import com.dalromex.easicall.settings.AndroidSettings;
import com.dalromex.easicall.sip.IOnSyncContactsListener;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.StringUtils;
import com.dalromex.easicall.widget.LinearListView;
import com.dalromex.easicall.widget.viewflow.CircleFlowIndicator;
import com.dalromex.easicall.widget.viewflow.ViewFlow;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the contact-sync, rate-check and presence listener interfaces, but only onCheckRate,
 * onError and onPresenceChanged do any work; the other callbacks are empty.
 */
public class ContactInfoActivity extends VippieActivity implements IOnSyncContactsListener, ICheckRateHandler.ICheckRateListener, ISipPresenceManager.ISipPresenceListener {

	public static final String EXTRA_CONTACT_SIP_URI = "EXTRA_CONTACT_SIP_URI";
	/**
	 * Intent extras read in init() and load(): a contact id (a long, treated as -1 when absent), a
	 * fallback number used when there is no saved contact, and, for call-log mode, a flag, the
	 * entry ids, the login and the display name, plus the voicemail flag.
	 */
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	public static final String EXTRA_NOT_A_CONTACT_NUMBER = "EXTRA_NOT_A_CONTACT_NUMBER";
	public static final String EXTRA_SHOW_CALL_LOG = "extra_show_call_log";
	public static final String EXTRA_CALL_LOG_IDS = "extra_call_log_ids";
	public static final String EXTRA_CALL_LOG_LOGIN = "extra_call_log_login";
	public static final String EXTRA_CALL_LOG_DISPLAYNAME = "extra_call_log_displayname";
	public static final String EXTRA_SHOW_VOICEMAIL = "extra_show_voicemail";

	/**
	 * Each panel flag is a distinct power of two, so callers can OR flags into one mask stored
	 * under INTENT_EXTRA_PANELS, and setPanelsVisibility and isPanelVisible test it with a bitwise
	 * AND. Example: PANEL_INVITE | PANEL_VOICE_MAIL gives 0x42.
	 */
	private static final String INTENT_EXTRA_PANELS = "panels";
	public static final int PANEL_AVATAR = 0x00000001; // 1;
	public static final int PANEL_INVITE = 0x00000002; // 2;
	public static final int PANEL_CALL_LOG_INCOMING = 0x00000004; // 4;
	public static final int PANEL_CALL_LOG_OUTGOING = 0x00000008; // 8;
	public static final int PANEL_NUMBERS = 0x00000010; // 16;
	public static final int PANEL_NATIVE_NUMBERS = 0x00000020; // 32;
	public static final int PANEL_VOICE_MAIL = 0x00000040; // 64;
	public static final int PANEL_MESSAGE = 0x00000080;
	public static final int PANEL_BOTTOM_BUTTONS_BAR = 0x00000100;

	/**
	 * Every bit except the sign bit is set, so this mask includes every panel flag above; it is
	 * the default when the start intent carries no mask.
	 */
	public static final int PANELS_ALL = 0x7fffffff;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_INSERT and
	 * REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD.
	 */
	private static final int REQUEST_VIEW = 1;
	private static final int REQUEST_INSERT = 0;
	private static final int REQUEST_EDIT = 3;

	private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

	private static final int[] mBottomBarBbuttons = { R.id.btn_left, R.id.btn_right };

	/**
	 * mEditing decides whether BACK leaves edit mode or finishes the activity (see cancel); load()
	 * clears mStartedForEdit on every call.
	 */
	private boolean mEditing;
	private boolean mStartedForEdit;
	/**
	 * The contact being shown. It is kept across resumes and replaced by load() or by an OK
	 * REQUEST_INSERT result, and it may be a transient Contact built from
	 * EXTRA_NOT_A_CONTACT_NUMBER.
	 */
	private Contact mContact;
	private ImageView mImage;
	private FrameLayout mImageSection;
	private TextView mName;
	private ImageView mPresenceIcon;
	private TextView mPresenceText;
	private TextView mInviteText;
	private LinearLayout mPresenceSection;
	private LinearLayout mInviteSection;
	private CircleFlowIndicator mVFIndicator;
	private ViewFlow mNumbersView;
	private NumbersListAdapter mNumbersAdapter;
	private ImageButton mInvite;
	private ImageButton mAddContact;
	private ImageButton mEditContact;
	private LinearListView mIncomingCallsView;
	private LinearListView mOutgoingCallsView;
	private LinearListView mVoicemailView;
	private LinearLayout mIncomingCallsSection;
	private LinearLayout mOutgoingCallsSection;
	private LinearLayout mCallLogSection;
	private LinearLayout mCallSection;

	private Context mContext;
	/**
	 * Call-log login and display name taken from the start intent; both stay null unless
	 * EXTRA_SHOW_CALL_LOG is true.
	 */
	private String mLogin;
	private String mDisplayname;

	/**
	 * Fetched and registered in load() on each resume; onPause unregisters it, so rate results
	 * stop arriving while the activity is paused.
	 */
	private ICheckRateHandler mRateHandler;

	private CallsLogListAdapter mOutgoingCallsAdapter;
	private CallsLogListAdapter mIncomingCallsAdapter;

	/**
	 * Call-log entries for mLogin, already narrowed to mCallLogIds; null means there are no
	 * matching calls and the matching section is hidden.
	 */
	private CallsLogEntry[] mIncomingEntries;
	private CallsLogEntry[] mOutgoingEntries;

	private boolean mIsCallLogPresent;
	private boolean mIsVoicemailListPresent;
	/**
	 * Ids of the call-log entries to show. They are read only in call-log mode, and loadCalls,
	 * which runs only in that mode, depends on them being set.
	 */
	private long[] mCallLogIds;

	private int mVisiblePanels = PANELS_ALL;
	/**
	 * True while the avatar section is shown at double size; the avatar click listener flips it.
	 */
	private boolean mShowingAvatar = false;

	protected ContactsActivity.Mode mActivityMode = ContactsActivity.Mode.NORMAL;

	/**
	 * Message codes sent to mHandler; the handler acts on the icon, presence-text and numbers-list
	 * codes.
	 */
	private static final int MSG_UPDATE_TITLE_PRESENCE_ICON = 4;
	private static final int MSG_UPDATE_TITLE_PRESENCE_STATUS = 5;

	private static final int MSG_UPDATE_PRESENCE_TEXT = 6;
	private static final int MSG_UPDATE_NUMBERS_LIST = 7;

	/**
	 * setPresenceTextValue never shows this text, so the previous presence text stays in place.
	 */
	private static final String EMPTY_PRESENCE_TEXT = "?";

	/**
	 * Kept so onActivityResult can pass the picked contact to the same handler that started the
	 * pick.
	 */
	private PhoneBookAddHandler mPhoneBookAddHandler;

	private IAvatarListener mAvatarListener;

	/**
	 * Lets callers choose the visible panels before they start this activity; onCreate reads the
	 * mask back through setVisiblePanelsFromStartIntent.
	 */
	public static void setVisiblePanelsInStartIntent(Intent startIntent, int panelsMask) {
		startIntent.putExtra(INTENT_EXTRA_PANELS, panelsMask);
	}

	private void setVisiblePanelsFromStartIntent(Intent startIntent) {
		mVisiblePanels = startIntent.getIntExtra(INTENT_EXTRA_PANELS, PANELS_ALL);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects requestWindowFeature once the
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Subclasses may swap the layout through getContentViewResId, but init() still looks up
		// the same view ids in it.
		setContentView(getContentViewResId());
		mActivityMode = ContactsActivity.Mode.getModeFromIntent(getIntent());
		mContext = this;
		// init() runs before the panel setup and before any load, because it reads the call-log
		// and voicemail extras and binds every view field the rest of the class uses.
		init();
		setVisiblePanelsFromStartIntent(getIntent());
		setPanelsVisibility();
		registerAvatarListener();
	}

	protected int getContentViewResId() {
		return R.layout.contact_info;
	}

	/**
	 * True only when picking a number for a transfer; isNumberPickMode also covers picking a
	 * number to add. The numbers adapter reads both in its constructor.
	 */
	public boolean isTransferMode() {
		return mActivityMode == ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER;
	}

	public boolean isNumberPickMode() {
		return mActivityMode == ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER || mActivityMode == ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_ADD;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate also adds this same listener; onPause removes it and this call puts it back.
		if (mAvatarListener != null) {
			VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
		}
		// load() picks mContact and sets up the bottom buttons and the rate listener;
		// loadContact() then fills the views from mContact, so the two must run in this order.
		load();
		loadContact();
		// Any exception while registering presence or loading the call log or voicemail is logged
		// and finishes the activity.
		try {
			VippieApplication.getSipManager().getPresenceManager().addPresenceListener(this);
			// The call-log section appears only in call-log mode; loadCalls then hides whichever
			// sub-section has no entries.
			if (mIsCallLogPresent) {
				loadCalls();
				mCallLogSection.setVisibility(View.VISIBLE);
			} else {
				mCallLogSection.setVisibility(View.GONE);
			}
			if (mIsVoicemailListPresent) {
				loadVoicemail();
			}
		} catch (Exception e) {
			Log.e("Contact info activity: problem loading sth", e);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Undoes what onResume registered and clears the adapter's rate-check flags, so a stored
		// rate is hidden until the user starts another check.
		if (mRateHandler != null) {
			mRateHandler.unregisterListener(this);
		}
		if (mAvatarListener != null) {
			VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
		}
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(this);

		if (mNumbersAdapter != null) {
			mNumbersAdapter.resetRatesCheck();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Marks the image callback destroyed, so a photo that arrives after this is not posted to
		// the views.
		unregisterAvatarListener();
		mImageReadyCallback.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK REQUEST_INSERT takes the repository's last added contact, and an OK contact pick
		// goes to the phone-book handler; both OK paths then reload the views. A cancelled
		// REQUEST_INSERT finishes the activity. Android calls onResume after this as well, so the
		// reload runs again there.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_INSERT:
					mContact = VippieApplication.getContactsRepository().getLastAddedContact();
					break;

				case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
					if (mPhoneBookAddHandler != null) {
						mPhoneBookAddHandler.handleContactPicked(this, resultCode, data);
					}
					break;
			}
			// load() may replace the inserted contact when the intent's id extras resolve to a
			// saved contact.
			load();
			loadContact();
		} else {
			if (requestCode == REQUEST_INSERT) {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean ret;
		// The CALL key is consumed and does nothing. BACK goes through cancel() instead of the
		// default finish, so an edit in progress can return to view mode.
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				ret = true;
				break;

			case KeyEvent.KEYCODE_BACK:
				cancel();
				ret = true;
				break;

			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	private void requestContactEdit() {
		// -1 marks an unsaved contact, so only saved contacts are sent to the repository's edit
		// intent.
		if (mContact != null && (mContact.getId() != -1)) {
			Intent intent = VippieApplication.getContactsRepository().requestEdit(mContact);
			startActivityForResult(intent, REQUEST_EDIT);
		}
	}

	private void init() {
		// Call-log extras are read only when the flag is set; otherwise mCallLogIds, mLogin and
		// mDisplayname stay null.
		mIsCallLogPresent = getIntent().getBooleanExtra(EXTRA_SHOW_CALL_LOG, false);
		if (mIsCallLogPresent) {
			mCallLogIds = getIntent().getLongArrayExtra(EXTRA_CALL_LOG_IDS);
			mLogin = getIntent().getStringExtra(EXTRA_CALL_LOG_LOGIN);
			mDisplayname = getIntent().getStringExtra(EXTRA_CALL_LOG_DISPLAYNAME);
		}
		mIsVoicemailListPresent = getIntent().getBooleanExtra(EXTRA_SHOW_VOICEMAIL, false);

		mImage = (ImageView) findViewById(R.id.avatar_image);
		mImageSection = (FrameLayout) findViewById(R.id.contact_info_avatar_section);
		mPresenceIcon = (ImageView) findViewById(R.id.contacts_info_status_icon);

		mName = (TextView) findViewById(R.id.contact_info_name);
		mVFIndicator = (CircleFlowIndicator) findViewById(R.id.contact_viewflowindic);
		mNumbersView = (ViewFlow) findViewById(R.id.contact_numbers_list);
		mInvite = (ImageButton) findViewById(R.id.contact_info_invite_btn);
		mInviteText = (TextView) findViewById(R.id.contact_info_invite_text);
		mInviteSection = (LinearLayout) findViewById(R.id.contact_info_invite_section);

		mCallSection = (LinearLayout) findViewById(R.id.actions_row);

		// The invite prompt's format string receives the app name as its argument.
		String msg =
				String.format(getString(R.string.contact_invite_to_vippie), getString(R.string.app_name));
		mInviteText.setText(msg);

		mPresenceSection = (LinearLayout) findViewById(R.id.contact_info_presence_text_section);
		mPresenceText = (TextView) findViewById(R.id.contact_info_status);

		mIncomingCallsView = (LinearListView) findViewById(R.id.contact_callog_incoming);
		mOutgoingCallsView = (LinearListView) findViewById(R.id.contact_callog_outgoing);
		mVoicemailView = (LinearListView) findViewById(R.id.contact_voicemail);
		mCallLogSection = (LinearLayout) findViewById(R.id.contacts_call_log_section);
		mIncomingCallsSection =
				(LinearLayout) findViewById(R.id.contacts_call_log_section_incoming);
		mOutgoingCallsSection =
				(LinearLayout) findViewById(R.id.contacts_call_log_section_outgoing);

		mEditContact = (ImageButton) findViewById(R.id.contact_edit);
		mAddContact = (ImageButton) findViewById(R.id.contact_add);
	}

	private void setPanelsVisibility() {
		Log.v("ContactInfoActivity setting panels visibility: " + mVisiblePanels);
		// Each row pairs a panel flag with its view id. Flags that have no row here (avatar,
		// numbers, message) do not change any view's visibility. Example: mask 0x42 shows the
		// invite and voicemail panels and hides incoming calls, outgoing calls, native numbers and
		// the bottom bar.
		final int[][] panels = {
			{ PANEL_INVITE, R.id.contact_info_invite_section }, { PANEL_CALL_LOG_INCOMING, R.id.contacts_call_log_section_incoming }, { PANEL_CALL_LOG_OUTGOING, R.id.contacts_call_log_section_outgoing },
			{ PANEL_NATIVE_NUMBERS, R.id.panel_native_numbers }, { PANEL_VOICE_MAIL, R.id.panel_voicemail }, { PANEL_BOTTOM_BUTTONS_BAR, R.id.panel_bottom_bar },
		};
		for (int i = 0; i < panels.length; ++i) {
			View panel = findViewById(panels[i][1]);
			// Layouts that lack a given panel return null, and that panel is skipped.
			if (panel != null) {
				panel.setVisibility((mVisiblePanels & panels[i][0]) != 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	public boolean isPanelVisible(int panel) {
		return (mVisiblePanels & panel) != 0;
	}

	private void load() {

		mStartedForEdit = false;

		// The id comes from EXTRA_CONTACT_ID, or, when that is missing or negative, from a
		// repository lookup of the call-log display name.
		long id = getIdFromExtras();

		if (isSavedContactId(id)) {
			mContact = VippieApplication.getContactsRepository().fetch(id, true);
		}

		// Falls back to a transient Contact whose name and number are both the given number. With
		// no fallback extra the method returns early: the bottom buttons and the rate listener are
		// not set up, and mContact keeps whatever value it had.
		if (mContact == null || mContact.getId() < 0) {

			String notAContactsNumber = getIntent().getStringExtra(EXTRA_NOT_A_CONTACT_NUMBER);

			if (notAContactsNumber == null) {
				return;
			}

			mContact = new Contact(notAContactsNumber, notAContactsNumber);
		}

		VippieApplication.getSipManager().getSipContactsSynchronizationManager();

		setupBottomActionsButtons();

		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		if (mRateHandler != null) {
			mRateHandler.registerListener(this);
		} else {
			Log.e("Dialpad: problem obtaining checkrateHandler");
		}
	}

	private long getIdFromExtraContacts() {
		return getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
	}

	/**
	 * A missing display name is looked up as "". The result of fetch is used without a null check,
	 * so this relies on the repository returning a Contact for any name; a negative id from it
	 * means the contact is unsaved.
	 */
	private long getIdFromExtraCalllog() {
		String displayname = getIntent().getStringExtra(EXTRA_CALL_LOG_DISPLAYNAME);
		if (displayname == null) {
			displayname = "";
		}
		Contact contact = VippieApplication.getContactsRepository().fetch(displayname, true);
		long id = contact.getId();
		return id;
	}

	/**
	 * Saved contacts have non-negative ids, and -1 is the default when the extra is missing.
	 */
	private boolean isSavedContactId(long id) {
		return id >= 0;
	}

	private boolean isSavedContact() {
		// Re-reads the extras on every call, which includes a repository lookup when
		// EXTRA_CONTACT_ID is absent.
		long id = getIdFromExtras();
		return isSavedContactId(id);
	}

	private long getIdFromExtras() {
		long id = getIdFromExtraContacts();
		if (id < 0) {
			id = getIdFromExtraCalllog();
		}
		return id;
	}

	private void setupBottomActionsButtons() {
		// In the pick modes neither button is touched. Otherwise a saved contact gets the edit
		// button and any other contact gets the add button, which passes "00" followed by the
		// display name to contactAdd; for a transient contact the display name is the number
		// itself.
		if (!isNumberPickMode()) {
			if (isSavedContact()) {
				mAddContact.setVisibility(View.GONE);
				mEditContact.setVisibility(View.VISIBLE);
				mEditContact.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						requestContactEdit();
					}
				});

			} else {
				mEditContact.setVisibility(View.GONE);
				mAddContact.setVisibility(View.VISIBLE);

				mAddContact.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						ContactInfoActivity.this.contactAdd("00" + mContact.getDisplayName());
					}
				});
			}
		}
	}

	private void contactAdd(String number) {
		// A new handler replaces any earlier one; the result of its pick comes back under
		// REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD in onActivityResult.
		if (number != null) {
			mPhoneBookAddHandler = new PhoneBookAddHandler();
			mPhoneBookAddHandler.addToPhonebook(this, number, REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
		}
	}

	private void setOnNumberChangedListener() {
		// Paging to another number makes that number current: the avatar, invite and presence
		// sections are refreshed for it and the rate-check flags are cleared.
		mNumbersView.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

			@Override
			public void onSwitched(View view, int position) {

				loadAvatar();
				setupVippieFeatures();
				if (mNumbersAdapter != null) {
					mNumbersAdapter.resetRatesCheck();
				}
			}
		});
	}

	private void invite(String number) {

		// Opens a messaging app with the number and the invite text filled in through the address
		// and sms_body extras. If the activity cannot be started, for example because nothing
		// handles the intent, the exception is ignored.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		String smsText =
				String.format(getString(R.string.contact_sms_invite_text), getString(R.string.app_name), getString(R.string.dialer_get_vippie));
		sendIntent.putExtra("address", number);
		sendIntent.putExtra("sms_body", smsText);
		sendIntent.setType("vnd.android-dir/mms-sms");
		try {
			startActivity(sendIntent);
		} catch (Exception ignore) {
		}
	}

	private void setInviteState() {
		// The invite panel is shown unless the current number, after prepareNumber, is a known
		// Vippie number, or the call-log login with its first "int" removed is one.
		SipContactsSynchronizationManager csmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		boolean isVippie = false;
		String number = getCurrentNumber();
		number = SipContactsSynchronizationManager.prepareNumber(number);
		if (csmgr.isVippieNumber(number)) {
			isVippie = true;
		} else if (checkInviteFromCallog(csmgr)) {
			isVippie = true;
		}
		setInviteState(!isVippie);
	}

	private boolean checkInviteFromCallog(SipContactsSynchronizationManager csmgr) {
		if (mLogin != null) {
			// Example: the login "int4812" becomes "4812". replaceFirst removes only the first
			// match.
			final String number = mLogin.replaceFirst("int", "");
			return csmgr.isVippieNumber(number);
		}
		return false;
	}

	private void setInviteState(boolean isInviteNeeded) {

		if (isInviteNeeded) {
			mInviteSection.setVisibility(View.VISIBLE);

			// The same listener goes on the button and on the whole section, so a tap on either
			// one invites the current number.
			View.OnClickListener inviteListener = provideInviteOnClickListener();
			mInvite.setOnClickListener(inviteListener);
			mInviteSection.setOnClickListener(inviteListener);

		} else {
			mInviteSection.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener provideInviteOnClickListener() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				inviteCurrentNumber();
			}
		};
	}

	private void inviteCurrentNumber() {
		String number = getCurrentNumber();
		invite(number);
	}

	@SuppressWarnings("unused")
	private void selectAndInvitePhoneNumber(Context context, Contact aContact) {
		if (aContact == null) {
			Log.w("ContactInfoActivity selecAndInviteNumber error contact null");
			return;
		}

		final ContactNumbers numbers = new ContactNumbers();
		numbers.init(context, aContact, 1);

		int contactTypes = VippieApplication.getContactNumbersContactTypesForAction(2);

		if (ContactNumbers.getNumbersCount(aContact, contactTypes) > 1) {
			VippieApplication.showContactNumbersDialog(context, aContact.getDisplayName(), numbers.getLabels(), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					Uri uri = numbers.getUri()[item];
					String number = uri.getUriString();
					invite(number);
					dialog.dismiss();
				}
			});
		} else {
			Uri uri = ContactNumbers.getCurrentUri(aContact, contactTypes);
			if (uri != null) {
				String number = uri.getUriString();
				invite(number);
			}
		}
	}

	@SuppressWarnings("unused")
	private void selectAndSendSmsToGsm(final Context context, Contact aContact) {
		if (aContact == null) {
			Log.w("ContactInfoActivity selectAndSendSmsToGsm error contact null");
			return;
		}

		final ContactNumbers numbers = new ContactNumbers();
		numbers.init(context, aContact, 1);

		int contactTypes = VippieApplication.getContactNumbersContactTypesForAction(2);

		if (ContactNumbers.getNumbersCount(aContact, contactTypes) > 1) {
			VippieApplication.showContactNumbersDialog(context, aContact.getDisplayName(), numbers.getLabels(), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					Uri uri = numbers.getUri()[item];
					String number = uri.getUriString();
					number = SipContactsSynchronizationManager.prepareNumber(number);
					SipUri toUri = SipUri.create("int" + number, "", number, uri.getParams());
					VippieApplication.sendMessageWithLogin(context, toUri);
					dialog.dismiss();
				}
			});
		} else {
			Uri uri = ContactNumbers.getCurrentUri(aContact, contactTypes);
			if (uri != null) {
				String number = uri.getUriString();
				number = SipContactsSynchronizationManager.prepareNumber(number);
				SipUri toUri = SipUri.create("int" + number, "", number, uri.getParams());
				VippieApplication.sendMessageWithLogin(context, toUri);
			}
		}
	}

	private void handlerSetPresenceText() {
		// Sends a message instead of updating the view here, so the text update runs on mHandler's
		// thread.
		mHandler.sendEmptyMessage(MSG_UPDATE_PRESENCE_TEXT);
	}

	private void setPresenceState(boolean isVip) {
		// For non-Vippie numbers the text is made INVISIBLE, while the icon and the whole section
		// are made GONE, which removes them from the layout.
		if (isVip) {
			mPresenceText.setVisibility(View.VISIBLE);
			mPresenceIcon.setVisibility(View.VISIBLE);
			mPresenceSection.setVisibility(View.VISIBLE);

		} else {
			mPresenceText.setVisibility(View.INVISIBLE);
			mPresenceIcon.setVisibility(View.GONE);
			mPresenceSection.setVisibility(View.GONE);
		}
	}

	private void setPresenceText() {
		// Uses the same current-number lookup as the invite panel and the presence icon, so all
		// three follow the same ViewFlow page.
		String number = getCurrentNumber();
		number = SipContactsSynchronizationManager.prepareNumber(number);
		setPresenceTextForNumber(number);
	}

	/**
	 * The ViewFlow index is used to pick from the numbers adapter's shown phones. If the layout has
	 * no numbers view or no phone is shown, "" is returned and then passed to prepareNumber().
	 */
	private String getCurrentNumber() {
		String number;
		if (mNumbersView != null && mNumbersAdapter.getCount() > 0) {
			int index = mNumbersView.getCurrentAdapterIndex();
			Uri numberUri = ((Contact.Phone) mNumbersAdapter.getItem(index)).getUri();
			number = numberUri.getUriString();
		} else {
			number = "";
		}
		return number;
	}

	/**
	 * Uses the same index lookup as getCurrentNumber but returns the Phone object itself, or null
	 * when no phone is shown; loadAvatar skips loading when it gets null.
	 */
	private Contact.Phone getCurrentPhone() {
		Contact.Phone phone;
		if (mNumbersView != null && mNumbersAdapter.getCount() > 0) {
			final int index = mNumbersView.getCurrentAdapterIndex();
			phone = (Contact.Phone) mNumbersAdapter.getItem(index);
		} else {
			phone = null;
		}
		return phone;
	}

	/**
	 * Only Vippie numbers get presence: the login for the number is turned into a SipUri on that
	 * login's server, and the cached presence text is shown. A null number changes nothing.
	 */
	private void setPresenceTextForNumber(String number) {
		String login;

		if (number != null) {
			ISipPresenceManager pmgr = VippieApplication.getSipManager().getPresenceManager();
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			if (cmgr.isVippieNumber(number)) {
				setPresenceState(true);
				login = cmgr.getVippieLoginForNumber(number);
				SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");

				if (sipUri != null) {
					ISipPresenceManager.PresenceInfo info = pmgr.getPresenceInfo(sipUri);
					String presenceText = info.getPresenceText();
					setPresenceTextValue(presenceText);
				}

			} else {
				setPresenceState(false);
			}
		}
	}

	private void setPresenceTextValue(String presenceText) {
		// A null text or "?" leaves the view showing whatever it showed before.
		if (presenceText != null && !presenceText.equals(EMPTY_PRESENCE_TEXT)) {
			mPresenceText.setText(presenceText);
		}
	}

	private void setSipPresence() {
		String number = getCurrentNumber();
		number = SipContactsSynchronizationManager.prepareNumber(number);
		setPresenceForNumber(number);
	}

	/**
	 * Does the same lookup as setPresenceTextForNumber, but sends the icon resource and the status
	 * to mHandler as arg1 of two messages; the handler sets the icon from arg1.
	 */
	private void setPresenceForNumber(String sipId) {
		String login;

		if (sipId != null) {
			ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			if (cmgr.isVippieNumber(sipId)) {
				setPresenceState(true);
				Log.v("ContactInfoActivity: setSipPresence of " + sipId);
				login = cmgr.getVippieLoginForNumber(sipId);
				SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");

				if (sipUri != null) {
					ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
					Log.d("ContactInfoActivity: sipuri: " + sipUri.toString() + "presence status: " + info.getPresenceStatus());
					final int iconResId = info.getSipPresenceIconResource();
					final int presenceStatus = info.getPresenceStatus();
					Message msg = mHandler.obtainMessage(MSG_UPDATE_TITLE_PRESENCE_ICON, iconResId, 0);
					mHandler.sendMessage(msg);
					msg = mHandler.obtainMessage(MSG_UPDATE_TITLE_PRESENCE_STATUS, presenceStatus, 0);
					mHandler.sendMessage(msg);
				}

			} else {
				setPresenceState(false);
			}
		}
	}

	/**
	 * Asks mHandler to redraw the number rows, for example after a presence change.
	 */
	private void updateFreeNumbersList() {
		mHandler.sendEmptyMessage(MSG_UPDATE_NUMBERS_LIST);
	}

	@SuppressWarnings("unused")
	private void defaultAction(Uri uri) {
		VippieApplication.handleNumber(this, uri, 0);
	}

	@SuppressWarnings("unused")
	private void setEditMode(SipUri sipUri) {
		mNumbersView.setVisibility(View.GONE);
		mEditing = true;
	}

	private void setViewMode() {
		// Leaves edit mode; cancel() calls this when BACK is pressed while editing.
		mNumbersView.setVisibility(View.VISIBLE);
		mEditing = false;
	}

	// section: 0 for the incoming section, 1 for the outgoing one
	private void setCallLogViewMode(int section, boolean hasCalls) {
		switch (section) {
			case 0:
				if (hasCalls) {
					mIncomingCallsSection.setVisibility(View.VISIBLE);
				} else {
					mIncomingCallsSection.setVisibility(View.GONE);
				}
				break;
			case 1:
				if (hasCalls) {
					mOutgoingCallsSection.setVisibility(View.VISIBLE);
				} else {
					mOutgoingCallsSection.setVisibility(View.GONE);
				}
				break;
		}
	}

	private void setupIncomingLog() {
		// Null entries from loadCalls mean there are no matching calls, so the incoming section is
		// hidden.
		if (mIncomingEntries != null) {
			setCallLogViewMode(0, true);
		} else {
			setCallLogViewMode(0, false);
		}
	}

	private void setupOutgoingLog() {
		if (mOutgoingEntries != null) {
			setCallLogViewMode(1, true);
		} else {
			setCallLogViewMode(1, false);
		}
	}

	private void setVoicemailViewMode(boolean isVoiceMailListPresent) {
		if (isVoiceMailListPresent) {
			mVoicemailView.setVisibility(View.VISIBLE);
		} else {
			mVoicemailView.setVisibility(View.GONE);
		}
	}

	private void setupVociemailList() {
		if (mVoicemailView != null) {
			setVoicemailViewMode(true);
		} else {
			setVoicemailViewMode(false);
		}
	}

	private boolean isEditing() {
		return mEditing;
	}

	private void loadCalls() {

		// Fetches incoming and outgoing entries for mLogin, keeps only those whose ids the caller
		// passed, and binds them to adapters whose item buttons do nothing. The section visibility
		// below is updated even when mContact is null, using whatever entries are already stored.
		if (mContact != null) {
			Log.d("ContactInfoActivity: loading callLog");
			mIncomingCallsAdapter = new CallsLogAlternativeListAdapter(this) {

				@Override
				public void onItemButtonClick(CallsLogEntry entry) {
				}
			};
			VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			String number1 = mLogin;
			CallsLog callLog = VippieApplication.getCallLog();
			Log.d("Contact info get logs for: " + number1);
			mIncomingEntries = callLog.fetchIncomingByNumber(number1);
			if (mIncomingEntries != null) {
				mIncomingEntries = trimEntriesToGrouped(mIncomingEntries);
				mIncomingCallsAdapter.setEntries(mIncomingEntries);
				mIncomingCallsView.setAdapter(mIncomingCallsAdapter);
			}
			mOutgoingCallsAdapter = new CallsLogAlternativeListAdapter(this) {

				@Override
				public void onItemButtonClick(CallsLogEntry entry) {
				}
			};
			mOutgoingEntries = callLog.fetchOutgoingByNumber(number1);
			Log.d("ContactInfoActivity: fetch outgoing calllog for: " + number1);
			if (mOutgoingEntries != null) {
				mOutgoingEntries = trimEntriesToGrouped(mOutgoingEntries);
				mOutgoingCallsAdapter.setEntries(mOutgoingEntries);
				mOutgoingCallsView.setAdapter(mOutgoingCallsAdapter);
			}
		}
		setupIncomingLog();
		setupOutgoingLog();
	}

	/**
	 * Keeps, in their original order, the entries whose ids appear in mCallLogIds, and returns
	 * null when the input is empty or nothing matches. The scratch array is sized by
	 * mCallLogIds.length. Example: ids {5, 9} and entries with ids 3, 5 and 9 give a two-element
	 * array holding the entries with ids 5 and 9.
	 */
	private CallsLogEntry[] trimEntriesToGrouped(CallsLogEntry[] entries) {
		CallsLogEntry[] tempEntries = new CallsLogEntry[mCallLogIds.length];
		int tempEntriesCount = 0;
		if (entries.length > 0) {
			int i = 0;
			for (i = 0; i < entries.length; i++) {
				if (isIdInCallLogIds(entries[i].getId())) {
					tempEntries[tempEntriesCount] = entries[i];
					tempEntriesCount++;
				}
			}
			// Copies the filled part of the scratch array into an array of exactly the right size.
			if (tempEntriesCount > 0) {
				CallsLogEntry[] entrys = new CallsLogEntry[tempEntriesCount];
				for (i = 0; i < tempEntriesCount; i++) {
					entrys[i] = tempEntries[i];
				}
				return entrys;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Linear scan over the wanted ids; the Long argument is unboxed for the == comparison with
	 * each long id.
	 */
	private boolean isIdInCallLogIds(Long id) {
		for (int i = 0; i < mCallLogIds.length; i++) {
			if (mCallLogIds[i] == id) {
				return true;
			}
		}
		return false;
	}

	private void loadVoicemail() {
		// The voicemail list is looked up by the Vippie number that the sync manager finds among
		// the contact's phones.
		if (mContact != null) {
			Log.d("ContactInfoActivity: loading Voicemail");

			SipContactsSynchronizationManager csmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			String number1 = csmgr.containsVippieNumber(mContact.getPhones());
			@SuppressWarnings("unused")
			ArrayList<VoicemailXmlParser.VoiceMessage> list = new ArrayList<VoicemailXmlParser.VoiceMessage>();
			list = VoicemailList.getVoicemailByDisplayName(number1);
			mVoicemailView.setAdapter(new VoicemailListAdapter(ContactInfoActivity.this, R.layout.voicemail_list_row, list));
		}
		setupVociemailList();
	}

	private void loadContact() {
		// The order matters: loadNumbersSection creates mNumbersAdapter, which loadAvatar and
		// setupVippieFeatures read through getCurrentPhone and getCurrentNumber. Nothing happens
		// when load() left mContact null.
		if (mContact != null) {
			mName.setText(mContact.getDisplayName());
			loadCallSections(mIsCallLogPresent);
			loadNumbersSection(mIsCallLogPresent);
			loadAvatar();
			setupVippieFeatures();
			setOnNumberChangedListener();
		}
	}

	private void loadCallSections(boolean isCalllogPresent) {
		// The call section is shown only in call-log mode and only when both the login and the
		// display name are present. Logins starting with "int" get the native SMS and call
		// buttons; other logins get the free SMS, call and video buttons.
		if (isCalllogPresent && mLogin != null && mDisplayname != null) {
			mCallSection.setVisibility(View.VISIBLE);
			if (!mLogin.startsWith("int")) {
				ImageButton free_sms = (ImageButton) findViewById(R.id.freesms);
				ImageButton free_call = (ImageButton) findViewById(R.id.freecall);
				ImageButton free_vid = (ImageButton) findViewById(R.id.freevid);
				setupFreeCallsLogButtons(free_sms, free_call, free_vid, mLogin, mDisplayname);
			} else {
				ImageButton int_sms = (ImageButton) findViewById(R.id.int_sms);
				ImageButton int_call = (ImageButton) findViewById(R.id.int_call);
				setupIntCallsLogButtons(int_sms, int_call, mLogin, mDisplayname);
			}
		} else {
			mCallSection.setVisibility(View.GONE);
		}

	}

	/**
	 * All three buttons stay untouched unless both the login and the display name are non-empty;
	 * each click builds a SipUri from the login and the display name.
	 */
	private void setupFreeCallsLogButtons(ImageButton free_sms, ImageButton free_call, ImageButton free_vid, final String login, final String displayname) {

		if (!(StringUtils.isNullOrEmpty(login) || StringUtils.isNullOrEmpty(displayname))) {
			free_sms.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					SipUri toUri;
					toUri = SipUri.create(login, "", displayname, "");
					VippieApplication.sendMessageWithLogin(mContext, toUri);
				}
			});
			free_sms.setVisibility(View.VISIBLE);

			free_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 1: audio call
					VippieApplication.makeCall(mContext, SipUri.create(login, "", displayname, ""), Settings.VideoCallMode.AUDIO);
				}
			});
			free_call.setVisibility(View.VISIBLE);

			free_vid.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 2: video call
					VippieApplication.makeCall(mContext, SipUri.create(login, "", displayname, ""), Settings.VideoCallMode.VIDEO);
				}
			});
			free_vid.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Only the login must be non-empty here; the display name may be null or empty.
	 */
	private void setupIntCallsLogButtons(ImageButton int_sms, ImageButton int_call, final String login, final String displayname) {
		if (!StringUtils.isNullOrEmpty(login)) {
			int_sms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SipUri toUri;
					toUri = SipUri.create(login, "", displayname, "");
					VippieApplication.sendMessageWithLogin(mContext, toUri);
				}
			});
			int_sms.setVisibility(View.VISIBLE);

			int_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SipUri sipuri = SipUri.create(login, "", displayname, "");
					VippieApplication.makeGsmCall(mContext, sipuri);

				}
			});
			int_call.setVisibility(View.VISIBLE);
		}
	}

	private void loadNumbersSection(boolean isCallLogPresent) {
		// A new adapter is built on every loadContact, and its constructor sorts the phone list it
		// is given in place. In call-log mode the adapter is still created, but the ViewFlow and
		// its indicator are hidden.
		mNumbersAdapter = new NumbersListAdapter(this, mContact.getPhones());
		if (!isCallLogPresent) {
			mNumbersView.setAdapter(mNumbersAdapter);
			mNumbersView.setFlowIndicator(mVFIndicator);
		} else {
			mNumbersView.setVisibility(View.GONE);
			mVFIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * One instance lives for the whole activity, so the destroy() call in onDestroy reaches every
	 * photo request made through it.
	 */
	private final ImageReadyCallback mImageReadyCallback = new ImageReadyCallback();

	/**
	 * Sets the invite panel first, then the presence icon and the presence text for the current
	 * number.
	 */
	private void setupVippieFeatures() {
		setInviteState();
		setSipPresence();
		setPresenceText();
	}

	private void loadAvatar() {
		// If the repository returns the current phone's photo right away, it is set through
		// mHandler and clicking it toggles the avatar size; the callback passed in handles a photo
		// delivered later.
		Contact.Phone phone = getCurrentPhone();
		Log.v("ContactInfoActivity load avatar for phone: " + phone);

		if (phone != null) {
			final Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(phone, mImageReadyCallback);

			if (bitmap != null) {
				mHandler.post(new Runnable() {

					public void run() {
						mImage.setImageBitmap(bitmap);
						mImage.setOnClickListener(prepareAvatarResizeListener());
					}
				});
			}
		}
	}

	private View.OnClickListener prepareAvatarResizeListener() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				if (mImageSection != null) {
					mHandler.post(new Runnable() {

						public void run() {
							resizeAvatarToShow();
						}

						private void resizeAvatarToShow() {
							ViewGroup.LayoutParams params = mImageSection.getLayoutParams();
							// Each click toggles the size. The first click doubles the section,
							// for example 120x120 to 240x240; the next click restores the sizes
							// from the dimension resources.
							if (!mShowingAvatar) {
								params.height *= 2;
								params.width *= 2;
							} else {
								params.height = getResources().getDimensionPixelSize(R.dimen.contact_info_avatar_container_height);
								params.width = getResources().getDimensionPixelSize(R.dimen.contact_info_avatar_container_width);
							}
							mShowingAvatar = !mShowingAvatar;
							mImageSection.setLayoutParams(params);
						}
					});
				}
			}
		};
	}

	/**
	 * Receives photos for phones. Each non-null bitmap is stored in mBitmap and this object posts
	 * itself to mHandler, whose run() shows it; if two photos arrive before run() executes, both
	 * posts show the later one.
	 */
	private class ImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Contact.Phone>, Runnable {

		public void onImageReady(Contact.Phone asset, Bitmap bitmap) {
			// Once destroy() has been called, late images are dropped.
			if (!mDestroyed && bitmap != null) {
				mBitmap = bitmap;
				mHandler.post(this);
			}
		}

		public void destroy() {
			mDestroyed = true;
		}

		private boolean mDestroyed;
		private Bitmap mBitmap;

		public void run() {
			mImage.setImageBitmap(mBitmap);
			mImage.setOnClickListener(prepareAvatarResizeListener());
		}
	}

	/**
	 * Caches a number row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class ViewHolder {

		TextView info;

		TextView type;
		TextView number;
		ImageButton mFreeCall, mFreeVideo, mFreeText;
		ImageView mPlatform;

		LinearLayout mFreeCallRow;
		LinearLayout mFreeSmsRow;
		ViewSwitcher mCheckrateCall;
		ViewSwitcher mCheckrateSms;
		TextView mCallRate, mSmsRate;
		ImageButton mNativeCall;
		LinearLayout mNativeCallRow;
		ImageButton mSendSms;
		LinearLayout mSendIntSmsRow;
		ImageButton mAddToFav;
		LinearLayout mAddToFavRow;
		LinearLayout mVippieActions;
	}

	// Puts Vippie numbers first.
	private static class PhonesComparator implements Comparator<Contact.Phone> {

		/**
		 * Both numbers go through prepareNumber before the Vippie lookup. Equal status compares as
		 * 0, and Collections.sort is stable, so phones keep their original order within each
		 * group. Example: [home (not Vippie), mobile (Vippie), work (Vippie)] sorts to [mobile,
		 * work, home].
		 */
		public int compare(Contact.Phone phone1, Contact.Phone phone2) {

			String number1 = phone1.getUri().getUriString();
			number1 = SipContactsSynchronizationManager.prepareNumber(number1);
			String number2 = phone2.getUri().getUriString();
			number2 = SipContactsSynchronizationManager.prepareNumber(number2);

			final boolean isVippie1 = VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(number1);
			final boolean isVippie2 = VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(number2);
			return isVippie1 == isVippie2 ? 0 : isVippie1 ? -1 : 1;
		}
	}

	/**
	 * Feeds the numbers ViewFlow with one row per phone that is not a SIP URI. Each row has native
	 * call and SMS actions and rate-check views, and Vippie numbers also get free call, video and
	 * SMS actions. Rates arrive through setObtainedRate and appear when the rows are next bound.
	 */
	private static class NumbersListAdapter extends BaseAdapter {

		/**
		 * Rates keyed by prepared number; setObtainedRate strips the first "int" from the rate
		 * prefix so the keys match the numbers the rows look up.
		 */
		public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();

		/**
		 * These flags apply to the whole adapter, not to one number: once a call or SMS check has
		 * started, any row whose number has a stored rate shows it. resetRatesCheck clears both.
		 */
		private boolean mIsCheckingCallRate = false;
		private boolean mIsCheckingSmsRate = false;
		private boolean mIsTransferMode = false;
		private boolean mIsContactsPopupMode = false;
		/**
		 * Taken from PANEL_MESSAGE in the activity's mask; when that flag is clear, the free SMS
		 * button is hidden.
		 */
		private boolean mShowFreeMessageButton = true;

		public NumbersListAdapter(Context context, List<Contact.Phone> phones) {
			mPhones = phones;
			// Collections.sort reorders the list object passed in, which here is the contact's
			// phone list from loadNumbersSection.
			sort(mPhones);
			mLayoutInflater = LayoutInflater.from(context);
			mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
			mContext = context;
			// The context must be a ContactInfoActivity, because it is cast to read the mode and
			// the panel mask.
			mContextActivity = (ContactInfoActivity) mContext;
			mIsTransferMode = mContextActivity.isTransferMode();
			mIsContactsPopupMode = mContextActivity.isNumberPickMode();
			mShowFreeMessageButton = mContextActivity.isPanelVisible(PANEL_MESSAGE);
		}

		public void resetRatesCheck() {
			mIsCheckingCallRate = false;
			mIsCheckingSmsRate = false;
		}

		private void sort(List<Contact.Phone> phones) {
			Collections.sort(phones, new PhonesComparator());
		}

		// Phones of type 1 (SIP URI) are left out.
		public List<Contact.Phone> filteredContacts() {
			ArrayList<Contact.Phone> temp = new ArrayList<Contact.Phone>();
			temp.addAll(mPhones);
			// Removing an item shifts the later ones down, so i is stepped back to check the
			// element that moved into slot i.
			for (int i = 0; i < temp.size(); i++) {
				if (temp.get(i).getType() == Contact.Phone.TYPE_SIP_URI) {
					temp.remove(i);
					--i;
				}
			}
			return (temp);
		}

		/**
		 * Filters again on every call, so the count and the item positions always match the
		 * current mPhones.
		 */
		public int getCount() {
			return filteredContacts().size();
		}

		public Object getItem(int position) {
			return filteredContacts().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final Contact.Phone phone = (Contact.Phone) getItem(position);

			ViewHolder holder;

			// New rows are inflated and their holder is stored in the tag; recycled rows reuse
			// that holder. In both cases every field is bound again for this phone.
			if (convertView == null) {

				convertView = mLayoutInflater.inflate(R.layout.contact_info_number_row_new, null);
				convertView.setFocusable(true);
				holder = new ViewHolder();
				setupHolderViewsIds(convertView, holder);
				handleContactView(holder, phone, convertView);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
				handleContactView(holder, phone, convertView);
			}
			// In the number-pick modes the free SMS, native SMS and add-to-favourites rows are
			// hidden on each bind.
			if (mIsContactsPopupMode) {
				setNumberChooseFieldsVisibility(holder);
			}

			return convertView;
		}

		private void setupHolderViewsIds(View convertView, ViewHolder holder) {
			holder.type = (TextView) convertView.findViewById(R.id.contacts_info_numbers_type);
			holder.number = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);

			holder.mFreeCall = (ImageButton) convertView.findViewById(R.id.vippie_freecall);
			holder.mFreeVideo = (ImageButton) convertView.findViewById(R.id.vippie_freevid);
			holder.mFreeText = (ImageButton) convertView.findViewById(R.id.vippie_freesms);
			holder.mPlatform = (ImageView) convertView.findViewById(R.id.contact_info_platform);
			holder.mFreeCallRow = (LinearLayout) convertView.findViewById(R.id.vippie_freecall_row);
			holder.mFreeSmsRow = (LinearLayout) convertView.findViewById(R.id.vippie_freesms_row);
			holder.mCheckrateCall = (ViewSwitcher) convertView.findViewById(R.id.call_checkrate_check);
			holder.mCheckrateSms = (ViewSwitcher) convertView.findViewById(R.id.sms_checkrate_check);
			holder.mCallRate = (TextView) convertView.findViewById(R.id.call_rate);
			holder.mSmsRate = (TextView) convertView.findViewById(R.id.sms_rate);
			holder.mNativeCall = (ImageButton) convertView.findViewById(R.id.contact_int_call);
			holder.mNativeCallRow = (LinearLayout) convertView.findViewById(R.id.contact_int_call_row);
			holder.mSendSms = (ImageButton) convertView.findViewById(R.id.contact_int_sms);
			holder.mSendIntSmsRow = (LinearLayout) convertView.findViewById(R.id.contact_int_sms_row);
			holder.mAddToFav = (ImageButton) convertView.findViewById(R.id.contact_add_to_fav);
			holder.mAddToFavRow = (LinearLayout) convertView.findViewById(R.id.contact_add_to_fav_row);
		}

		private void handleContactView(ViewHolder holder, final Contact.Phone phone, View convertView) {
			final SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
			// The number is normalised once and the row takes the Vippie or the non-Vippie layout;
			// the native call and SMS listeners, rate-check views and number text are then set for
			// both.
			if (cmgr.isVippieNumber(number)) {
				handleVippieNumberContactView(holder, phone, convertView, cmgr, number);
			} else {
				handleNonVippieNumberContactView(holder, phone, convertView);
			}
			handleCommonContactViewFields(holder, phone);
		}

		public void handleCommonContactViewFields(ViewHolder holder, final Contact.Phone phone) {
			setNativeCallOnClickListener(holder, phone);
			setNativeSmsOnClickListener(holder, phone);
			setupCheckrate(holder, phone);
			holder.number.setText(phone.getUri().getUriString());
		}

		private void handleNonVippieNumberContactView(ViewHolder holder, final Contact.Phone phone, View convertView) {
			holder.type.setText(getPhoneTypeResorce(phone.getType()));
			setPresence(false, holder, phone);
			setPlatform(false, holder, phone);

			setVippieFildsVisibility(holder, false);
			convertView.setVisibility(View.VISIBLE);
		}

		private void handleVippieNumberContactView(ViewHolder holder, final Contact.Phone phone, View convertView, final SipContactsSynchronizationManager cmgr, final String number) {
			holder.type.setText(getPhoneTypeResorce(phone.getType()));
			// Free video is disabled for numbers the sync manager reports as BlackBerry numbers
			// and enabled again otherwise, since recycled rows keep their previous state.
			if (cmgr.isBlackBerryNumber(number)) {
				holder.mFreeVideo.setEnabled(false);
			} else {
				holder.mFreeVideo.setEnabled(true);
			}

			setFreeActionsOnCLickListeners(holder, phone);
			setPresence(true, holder, phone);
			setPlatform(true, holder, phone);
			setVippieFildsVisibility(holder, true);
			convertView.setVisibility(View.VISIBLE);

		}

		private void setupCheckrate(ViewHolder holder, final Contact.Phone phone) {

			final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
			setupCallCheckrate(holder, number);
			setupSmsCheckrate(holder, number);
		}

		private void setupCallCheckrate(final ViewHolder holder, final String phone) {
			// A stored rate is shown only once a call check has started. Otherwise the switcher
			// returns to child 0, and a click shows child 1, sets the flag and sends a check.
			// onCheckRate stores the result and triggers a rebind, which then takes this branch.
			if (mIsCheckingCallRate && mRatesMap.containsKey(phone)) {

				holder.mCheckrateSms.setDisplayedChild(0);
				holder.mCheckrateCall.setVisibility(View.GONE);
				holder.mCallRate.setText(mRatesMap.get(phone).mRate);
				holder.mCallRate.setVisibility(View.VISIBLE);

			} else {

				holder.mCheckrateCall.setDisplayedChild(0);
				holder.mCheckrateCall.setVisibility(View.VISIBLE);
				holder.mCallRate.setVisibility(View.GONE);
				holder.mCheckrateCall.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Log.d("Checkrate clicked");
						holder.mCheckrateCall.setDisplayedChild(1);
						mIsCheckingCallRate = true;
						checkRate(phone);
					}
				});
			}
		}

		private void setupSmsCheckrate(final ViewHolder holder, final String phone) {
			// Follows the same pattern as the call rate but shows the RateInfo's SMS rate; both
			// clicks send the same check for the number.
			if (mIsCheckingSmsRate && mRatesMap.containsKey(phone)) {
				holder.mCheckrateSms.setDisplayedChild(0);
				holder.mCheckrateSms.setVisibility(View.GONE);
				holder.mSmsRate.setText(mRatesMap.get(phone).mSmsRate);
				holder.mSmsRate.setVisibility(View.VISIBLE);
			} else {
				holder.mCheckrateSms.setDisplayedChild(0);
				holder.mCheckrateSms.setVisibility(View.VISIBLE);
				holder.mSmsRate.setVisibility(View.GONE);
				holder.mCheckrateSms.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Log.d("Checkrate clicked");
						holder.mCheckrateSms.setDisplayedChild(1);
						mIsCheckingSmsRate = true;
						checkRate(phone);
					}
				});
			}
		}

		/**
		 * A null or empty prefix is ignored. Every failure, including a null check-rate handler,
		 * ends in the catch, is logged and clears the rate-check state.
		 */
		protected final void checkRate(String prefix) {
			if (prefix != null && prefix.length() != 0) {
				try {
					AndroidSettings s = VippieApplication.getSettings();
					// Sends the account's user name and password from settings along with the
					// prefix; the result reaches the activity through its registered onCheckRate
					// or onError.
					mCheckRateHandler.check(s.getUserName(), s.getPassword(), prefix);
				} catch (Exception e) {
					Log.e(e);
					// Rebinding after the reset turns the rows back into check buttons.
					resetRatesCheck();
					notifyDataSetChanged();
				}
				Log.d("Checkrae message sent");
			}
		}

		/**
		 * Finishes the activity with RESULT_OK and the chosen uri in the "uri" extra; only the
		 * transfer-mode branches call this.
		 */
		private void returnForTransfer(Uri uri) {
			Log.v(String.format("Returning uri: %s", uri));
			Intent intent = new Intent();
			intent.putExtra("uri", uri);
			mContextActivity.setResult(RESULT_OK, intent);
			mContextActivity.finish();
		}

		@SuppressWarnings("unused")
		private void transferToNumber(Uri uri) {
			Intent intent = new Intent(mContext, NewCallingActivity.class).setAction("ACTION_GET_NUMBER").putExtra("NUMBER", uri.getUriString());
			((ContactInfoActivity) mContext).startActivity(intent);
			((ContactInfoActivity) mContext).finish();
		}

		private void setVippieFildsVisibility(ViewHolder holder, boolean isVippie) {
			if (isVippie) {
				setFieldVisibility(true, holder.mFreeSmsRow);
				setFieldVisibility(true, holder.mFreeCallRow);
			} else {
				setFieldVisibility(false, holder.mFreeSmsRow);
				setFieldVisibility(false, holder.mFreeCallRow);
			}
		}

		protected void setNumberChooseFieldsVisibility(ViewHolder holder) {
			setFieldVisibility(false, holder.mFreeSmsRow);
			setFieldVisibility(false, holder.mSendIntSmsRow);
			setFieldVisibility(false, holder.mAddToFavRow);
		}

		/**
		 * Null views, which mean the row is absent from the layout, are ignored.
		 */
		private void setFieldVisibility(boolean isVisible, View view) {
			if (view != null) {
				if (isVisible) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}

		private void setFreeActionsOnCLickListeners(final ViewHolder holder, final Contact.Phone phone) {

			// The free SMS button follows the message panel flag, and this is applied on every
			// bind.
			holder.mFreeText.setVisibility(mShowFreeMessageButton ? View.VISIBLE : View.GONE);

			// The same call listener goes on the button and on its row, so a tap on either one
			// does the same thing.
			final View.OnClickListener freeCallListener = getFreeCallListener(phone);
			holder.mFreeCall.setOnClickListener(freeCallListener);
			holder.mFreeCallRow.setOnClickListener(freeCallListener);

			holder.mFreeVideo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Starts a video call to the prepared number, which is used as both the user
					// and the display name.
					final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
					Log.d("Call video na :" + number);
					// 2: video call
					VippieApplication.makeCall(mContext, SipUri.create(number, "", number, ""), Settings.VideoCallMode.VIDEO);

				}
			});

			final View.OnClickListener freeSmsListener = getFreeSmsListener(phone);
			holder.mFreeText.setOnClickListener(freeSmsListener);
			holder.mFreeSmsRow.setOnClickListener(freeSmsListener);
		}

		private View.OnClickListener getFreeSmsListener(final Contact.Phone phone) {
			return new View.OnClickListener() {

				public void onClick(View v) {
					final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
					Log.d("Sms na :" + number);
					VippieApplication.handleNumber(mContext, SipUri.create(number, "", number, ""), 2);

				}
			};
		}

		private View.OnClickListener getFreeCallListener(final Contact.Phone phone) {
			return new View.OnClickListener() {

				// In transfer mode the prepared number becomes a Vippie destination with the
				// proper host and is returned to the caller instead of being dialled; otherwise an
				// audio call is placed.
				public void onClick(View v) {
					final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
					SipUri sipuri = SipUri.create(number, "", number, "");
					if (mIsTransferMode) {
						sipuri = VippieApplication.changeToVippieCall(sipuri);
						sipuri = VippieApplication.getProperDestinationHost(sipuri);
						Log.d("ContactInfoActivity: transfer to voip: " + sipuri.toString());
						returnForTransfer(sipuri);
					} else {
						// 1: audio call
						VippieApplication.makeCall(mContext, SipUri.create(number, "", number, ""), Settings.VideoCallMode.AUDIO);
					}
				}
			};
		}

		private void setNativeCallOnClickListener(ViewHolder holder, final Contact.Phone phone) {
			final View.OnClickListener nativeCallListener = getNativeCallOnClickListener(phone);
			holder.mNativeCall.setOnClickListener(nativeCallListener);
			holder.mNativeCallRow.setOnClickListener(nativeCallListener);
		}

		private void setNativeSmsOnClickListener(ViewHolder holder, final Contact.Phone phone) {
			View.OnClickListener nativeSmsListener = getNativeSmsOnClickListener(phone);
			holder.mSendSms.setOnClickListener(nativeSmsListener);
			holder.mSendIntSmsRow.setOnClickListener(nativeSmsListener);
		}

		private View.OnClickListener getNativeSmsOnClickListener(final Contact.Phone phone) {

			return new View.OnClickListener() {

				// Native SMS target: the login is "int" plus the prepared number and the display
				// name is the bare number, so "4812" gives the login "int4812".
				public void onClick(View v) {
					Uri uri = phone.getUri();
					String number;
					SipUri toUri;
					number = uri.getUriString();
					number = SipContactsSynchronizationManager.prepareNumber(number);
					toUri = SipUri.create("int" + number, "", number, "");
					VippieApplication.sendMessageWithLogin(mContext, toUri);

				}
			};
		}

		private View.OnClickListener getNativeCallOnClickListener(final Contact.Phone phone) {

			return new View.OnClickListener() {

				// Unlike the free actions, this prepares only the uri's user part and keeps its
				// host and params, and the login gets the "int" prefix. In transfer mode the uri
				// is returned with its destination host adjusted instead of being called.
				public void onClick(View v) {
					Uri uri = phone.getUri();
					final String number = SipContactsSynchronizationManager.prepareNumber(uri.getUser());
					SipUri sipuri = SipUri.create("int" + number, uri.getHost(), number, uri.getParams());
					if (mIsTransferMode) {
						sipuri = VippieApplication.getProperDestinationHost(sipuri);
						Log.d("ContactInfoActivity: transfer to gsm: " + sipuri.toString());
						returnForTransfer(sipuri);
					} else {
						VippieApplication.makeGsmCall(mContext, sipuri);
					}
				}
			};
		}

		private int getPhoneTypeResorce(int type) {

			// Maps phone type codes to label strings; any unknown code falls back to the "other"
			// label.
			switch (type) {
				case 3:
					return R.string.phone_type_mobile;
				case 2:
					return R.string.phone_type_home;
				case 4:
					return R.string.phone_type_work;
				case 1:
					return R.string.phone_type_sip_uri;
				case 5:
					return R.string.phone_type_xmpp;
				default:
					return R.string.phone_type_other;
			}
		}

		private int getPlatformResorce(String platform) {

			// Maps a platform code to its icon; an unrecognised code gives 0.
			return platform.equals("and") ? R.drawable.platform_android
					: platform.equals("ios") ? R.drawable.platform_iphone
							: platform.equals("bb") ? R.drawable.platform_bb
									: platform.equals("sym") ? R.drawable.platform_symbian : 0;
		}

		private void setPresence(boolean isVippie, ViewHolder holder, final Contact.Phone phone) {

			if (isVippie) {

				ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
				final SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();

				String number = phone.getUri().getUriString();
				if (number != null) {
					number = SipContactsSynchronizationManager.prepareNumber(number);
					String login = cmgr.getVippieLoginForNumber(number);
					SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");

					if (sipUri != null) {
						ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
						info.getSipPresenceIconResource();
						Log.d("ContactInfoActivity: sipuri: " + sipUri.toString() + "presence status: " + info.getPresenceStatus());
					}

				}
			}
		}

		private void setPlatform(boolean isVippie, ViewHolder holder, final Contact.Phone phone) {

			// Vippie rows show a platform icon and centre the number; other rows hide the icon and
			// right-align the number, which recycled rows also need.
			if (isVippie) {
				final SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
				final String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().toString());
				final String platform = cmgr.getPlatformForNumber(number);
				final int iconRes = getPlatformResorce(platform);
				holder.mPlatform.setImageResource(iconRes);
				holder.mPlatform.setVisibility(View.VISIBLE);
				holder.number.setGravity(Gravity.CENTER);
			} else {
				holder.mPlatform.setVisibility(View.GONE);
				holder.number.setGravity(Gravity.RIGHT | Gravity.CENTER);
			}
		}

		/**
		 * Example: the prefix "int4812" is stored under "4812", which is the prepared number a row
		 * looks up. Null info is ignored, and a later result for the same number replaces the
		 * earlier one.
		 */
		public void setObtainedRate(ICheckRateHandler.RateInfo info) {
			if (info != null) {
				String number = info.mPrefix.replaceFirst("int", "");
				mRatesMap.put(number, info);
			}
		}

		private LayoutInflater mLayoutInflater;
		private List<Contact.Phone> mPhones;
		private ICheckRateHandler mCheckRateHandler;
		private Context mContext;
		private ContactInfoActivity mContextActivity;
	}

	@Override
	public void onSynchronizedContactsChanged(String login) {
	}

	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
		Log.d("ContactInfoActivity: rate onChechrate");
		// An empty rate string is ignored; otherwise the rate is stored and the list redraw is
		// posted to mHandler.
		if (!"".equals(rateinfo.mRate)) {
			mNumbersAdapter.setObtainedRate(rateinfo);
			notifyListDataChanged();
		}
	}

	@Override
	public void onError() {
		// Only triggers a redraw; rows without a stored rate then show the check switcher reset to
		// its first child.
		Log.d("ContactInfoActivity: rate onError");
		notifyListDataChanged();
	}

	@Override
	public void onPresenceChanged(SipUri sipUri, int sipStatus, String infoText) {
		// The changed uri and status are ignored: presence is read again for whichever number is
		// current, and the number rows are redrawn.
		setSipPresence();
		handlerSetPresenceText();
		updateFreeNumbersList();
	}

	@Override
	public void onSipContactsSyncInited() {
	}

	@Override
	public void onAllPresencesChanged() {

	}

	@Override
	public void onPresenceHasAlc(SipUri aSipUri, String aAlcUri) {
	}

	@Override
	public void onPresenceSubscriptionRequestPermissionChanged(SipUri aSipUri, int aPermission) {
	}

	private void notifyListDataChanged() {
		// Posts the redraw so that notifyDataSetChanged runs on mHandler's thread.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mNumbersAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Built with the no-argument constructor while the activity object is created, so it handles
	 * messages on that thread's looper, which for activities is the main thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_TITLE_PRESENCE_ICON: {
					mPresenceIcon.setImageResource(msg.arg1);
					break;
				}
				case MSG_UPDATE_PRESENCE_TEXT: {
					setPresenceText();
					break;
				}
				case MSG_UPDATE_NUMBERS_LIST: {
					mNumbersAdapter.notifyDataSetChanged();
					break;
				}
			}
		}

	};

	/**
	 * Only new full avatars reload the current photo; profile avatar and thumbnail events are
	 * ignored. The listener is added here and again in each onResume, and removed in onPause and
	 * onDestroy.
	 */
	private void registerAvatarListener() {
		mAvatarListener = new IAvatarListener() {

			public void onMyProfileAvatarDownloaded() {
			}

			public void onNewAvatarDownloaded(String aLogin) {
				Log.d("ContactInfoActivity: new avatar downlaoded " + aLogin);
				loadAvatar();
			}

			@Override
			public void onNewAvatarThumbnailDownloaded(String aLogin) {
			}
		};
		VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
	}

	private void unregisterAvatarListener() {
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
	}

	@SuppressWarnings("unused")
	private void details() {
		Intent intent;

		if (isEditing()) {
			intent = VippieApplication.getContactsRepository().requestEdit(mContact);
		} else {
			intent = VippieApplication.getContactsRepository().requestView(mContact);
		}
		startActivityForResult(intent, isEditing() ? REQUEST_EDIT : REQUEST_VIEW);
	}

	@SuppressWarnings("unused")
	private void edit() {
		setEditMode(mContact.getSipUri());
	}

	@SuppressWarnings("unused")
	private void save() {
		VippieApplication.getContactsRepository().saveContact(mContact);
		finish();
	}

	/**
	 * BACK while editing either finishes the activity, when it was started for editing, or returns
	 * to view mode; BACK outside editing finishes.
	 */
	private void cancel() {
		if (mEditing) {
			if (mStartedForEdit) {
				finish();
			} else {
				setViewMode();
			}
		} else {
			finish();
		}
	}

}
