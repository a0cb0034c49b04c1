/*
 * Runs one conversation screen: it loads the stored messages for one address into a list, lets the
 * user type and send text, emoticons and picture, audio or video attachments, and shows the peer's
 * presence and typing state in the title bar. Each Intent sets mAddress, mLogin and mMessagesType.
 * With no address the screen acts as a new-message composer and takes the address from
 * ContactInputPanel on the first send or attach. Sending, resending and loading all pass the
 * prefixed address through an AddressHandleDispatcher, which calls back the SIP or XMPP branch of
 * a handler. Repository loads and attachment uploads run off the main thread and report back
 * through mHandler; repository, SIP INFO and presence listeners are registered only between
 * onResume and onPause.
 */
package com.dalromex.easicall.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieListActivity;
import com.dalromex.easicall.contacts.ContactInfoActivity;
import com.dalromex.easicall.contacts.ContactInputPanel;
import com.dalromex.easicall.contacts.PhoneBookAddHandler;
import com.dalromex.easicall.dialer.widget.buttons.DialpadButton;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.attachment.AudioRecordActivity;
import com.dalromex.easicall.features.attachment.IOnProgressChangeListener;
import com.dalromex.easicall.features.crop.CropImageActivity;
import com.dalromex.easicall.messages.widget.EmotIconsPicker;
import com.dalromex.easicall.messages.widget.HorizontalEmotIconsPicker;
import com.dalromex.easicall.messages.widget.MessagesListAdapter;
import com.dalromex.easicall.service.xmpp.IXmppContactsRepository;
import com.dalromex.easicall.service.xmpp.IXmppListener;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppListenerStub;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppUri;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.core.XmppContactsRepository;
import com.dalromex.easicall.sip.IOnSipInfoListener;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.ui.UIHelper;
import com.dalromex.easicall.util.NotificationHelper;
import com.dalromex.easicall.util.StringUtils;
import com.dalromex.easicall.widget.DefocusableEditText;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * The activity implements the repository, upload-progress, emoticon and SIP INFO callbacks itself,
 * so onCreate/onDestroy and onResume/onPause register and remove this instance directly rather
 * than a separate listener object.
 */
public class MessagesActivity extends VippieListActivity implements View.OnClickListener, IMessagesRepository.IMessagesRepositoryChangeListener, IOnProgressChangeListener, EmotIconsPicker.IEmotIconPickedListener, IOnSipInfoListener {
  /**
   * Intent extra keys. The static setters below and createStartIntent write them, and onNewIntent
   * reads them back; EXTRA_ATTACHMENT is a boolean that opens the attachment popup in a restricted
   * mode.
   */
  public static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
  public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
  public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
  public static final String EXTRA_MESSAGES_TYPE = "MESSAGES_TYPE";
  public static final String EXTRA_ATTACHMENT = "EXTRA_ATTACHMENT";
  public static final String EXTRA_MESSAGE_ATT_TYPE = "EXTRA_MESSAGE_ATT_TYPE";
  public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
  /**
   * Message codes for mHandler; the presence codes further down are handled by the same switch, so
   * every code must stay distinct.
   */
  private static final int MSG_SET_ENTRIES = 0;
  private static final int MSG_UPDATE_ENTRY = 1;
  private static final int MSG_NOTIFY_DATA_SET_CHANGED = 2;
  /**
   * Item ids for the per-message context menu, added in onCreateContextMenu and matched in
   * onMenuItemSelected.
   */
  private static final int MENU_ITEM_CALL = 0;
  private static final int MENU_ITEM_RESEND = 1;
  private static final int MENU_ITEM_DELETE = 2;
  private static final int MENU_ITEM_COPY = 4;
  /**
   * Request code handed to PhoneBookAddHandler. onActivityResult switches on it together with the
   * PICK_* and CROP_* codes, so it must not collide with the values 0 to 6.
   */
  public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 7;
  /**
   * SIP INFO body sent with content type info/typing+xml when the message field gains focus;
   * onSipInfo on the other side cuts out the text between the typing_state tags, here "start".
   */
  public static final String TYPING_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>";
  public static final String TYPING_STOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; a picked
	 * gallery image and a camera shot both go to the crop screen, whose result arrives under
	 * CROP_FROM_CAMERA.
	 */
	public static final int PICK_AUDIO_FROM_RECORD = 0;
	public static final int PICK_AUDIO_FROM_FILE = 1;
	public static final int PICK_IMAGE_FROM_CAMERA = 2;
	public static final int PICK_IMAGE_FROM_FILE = 3;
	public static final int PICK_VIDEO_FROM_FILE = 4;
	public static final int PICK_VIDEO_FROM_RECORD = 5;
	public static final int CROP_FROM_CAMERA = 6;
  private static final int MSG_UPDATE_PRESENCE_ICON = 3;
  private static final int MSG_UPDATE_PRESENCE_TEXT = 5;
  private static final int MSG_SHOW_TOAST = 4;
  /**
   * A fresh PopupWindow is built each time a popup is shown; the reference is kept so click
   * listeners, the outside-touch interceptor and onConfigurationChanged can dismiss the current
   * one.
   */
  protected PopupWindow mMessageThreadActionsPw;
  protected PopupWindow mAttachmentsActionsPw;
  protected DefocusableEditText mMessageEditText;
  protected ImageButton mMessageAddAttachment;
  /**
   * Created while the activity is constructed, so it is bound to the main thread; background
   * loads, presence lookups and upload-progress callbacks send messages here so that adapter and
   * title changes run on that thread.
   */
  protected Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_SET_ENTRIES:
        handleEntriesSet(msg);
        break;
      case MSG_UPDATE_ENTRY:
        handleEntryUpdate(msg);
        break;
      case MSG_NOTIFY_DATA_SET_CHANGED:
        notifyDataSetChanged(false);
        break;
      case MSG_UPDATE_PRESENCE_ICON:
        // arg1 carries a drawable resource id chosen by the presence lookup methods.
        mActivityTitle.setIcon(msg.arg1);
        break;
      case MSG_UPDATE_PRESENCE_TEXT:
        // obj carries the presence text, which may be null when the presence info has none.
        mActivityTitle.setPresenceText((String) msg.obj);
        break;
      }
    }

    // Runs after a background load in setEntries has filled mMessages and mContact. Unblocking
    // before checking the schedule lets a refresh that was requested during the load start now, so
    // changes that arrived mid-load are not lost.
    private void handleEntriesSet(Message msg) {
      mListAdapter.setContact(mContact);
      mListAdapter.setEntries(mMessages);
      finishEntriesRefresh();
      startEntriesRefreshIfScheduled();
      // A null or empty result shows the empty-list text and hides the list; otherwise the status
      // text is hidden and the list shown.
      if (mMessages != null && mMessages.size() > 0) {
        setMessage(null);
        setListVisibility(View.VISIBLE);
      } else {
        setMessage(R.string.messages_empty_list);
        setListVisibility(View.GONE);
      }
      // Passing true forces the adapter refresh even while a touch scroll has deferred other
      // refreshes, because the entry set itself was replaced.
      notifyDataSetChanged(true);
    }

    // Applies one changed message from onMessageChanged without reloading the thread; it notifies
    // the adapter directly, so it is not deferred during a touch scroll.
    private void handleEntryUpdate(Message msg) {
      com.jalvatra.messages.Message message = (com.jalvatra.messages.Message) msg.obj;
      if (message != null) {
        mListAdapter.updateEntry(message);
        mListAdapter.notifyDataSetChanged();
      }
    }
  };
  /**
   * Each handler stores its input in a field and then dispatches; their entry methods are
   * synchronized so a second call cannot overwrite that field before the dispatcher has called
   * back.
   */
  private final MessageSendHandler mMessageSendHandler = new MessageSendHandler();
  private final MessageResendHandler mMessageResendHandler = new MessageResendHandler();
  private final EntriesSetHandler mEntriesSetHandler = new EntriesSetHandler();
  private final IXmppListener mXmppListener = new XmppListener();
  private final IXmppContactsRepository.IXmppContactsRepositoryListener mXmppContactsListener = new XmppContactsListener();
  /**
   * Added to and removed from the presence manager in onResume and onPause; any presence change
   * makes it re-read the presence of the current contact.
   */
  private ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();
  private ListScrollListener mListScrollListener = new ListScrollListener();
  private CustomActivityTitle mActivityTitle;
  private LinearLayout mMessageView;
  private TextView mMessage;
  /**
   * mEntriesRefreshBlocked is true while a scheduled load is in flight, and
   * mEntriesRefreshScheduled records that another load was asked for meanwhile; both are read and
   * written only inside synchronized (this).
   */
  protected boolean mEntriesRefreshBlocked;
  private boolean mEntriesRefreshScheduled;
  /**
   * Written by the loader thread in setEntries and read on the main thread after MSG_SET_ENTRIES,
   * and by markAllMessagesAsRead on the loader thread.
   */
  private Vector<com.jalvatra.messages.Message> mMessages;
  private IMessagesRepository mMessageRepository;
  private Contact mContact;
  private MessagesListAdapter mListAdapter;
  /**
   * 0 takes the SIP path and 1 the XMPP path in onNewIntent, appendAddressHandleDispatcherPrefix
   * and getCurrentUri; any other value leaves the address without a prefix.
   */
  private int mMessagesType;
  /**
   * While notifications are disabled by a touch scroll, notifyDataSetChanged(false) only sets
   * mDataSetChangedNotificationRequested, and setDataChangeNotificationsEnabled(true) flushes it.
   */
  private boolean mDataSetChangedNotificationEnabled;
  private boolean mDataSetChangedNotificationRequested;
  private ViewEnableController mViewEnableController;
  private ViewEnableController mViewEnableControllerAtt;
  private ImageButton mMessageSendButton;
  private ImageButton mMessageThreadActions;
  /**
   * Null means composer mode: no thread is loaded and the contact input panel is visible.
   */
  private String mAddress;
  /**
   * A login starting with "int" sends calls through makeGsmCall, blocks attachments and suppresses
   * typing INFO and confirmation prefixes.
   */
  private String mLogin;
  private String mName;
  private ContactInputPanel mContactInputPanel;
  private HorizontalEmotIconsPicker mEmotIconsPicker;
  private ImageButton mMessageToggleEmotIconsPicker;
  /**
   * Tracks whether a typing-start INFO was sent without a matching stop, so focus changes send
   * each state only once.
   */
  private boolean mIsTyping;
  private Context mContext;
  private PhoneBookAddHandler mPhoneBookAddHandler;
  /**
   * Target of the camera capture and source of the crop. It is saved in onSaveInstanceState and
   * restored in onCreate because the activity may be recreated while the camera screen is in
   * front.
   */
  private Uri mPhotoImageUri;
  private String mAttachmentPath;
  private MessageAttachment mMessageAttachement;
  private Uri mCropedImageUri;
  /**
   * Lazily parsed from mAddress by getCurrentUri; reset to null whenever mAddress may change so
   * presence is looked up for the new address.
   */
  private com.jalvatra.util.Uri mCurrentUri;
  /**
   * Set from EXTRA_ATTACHMENT on each Intent; when true, the attachment popup answers audio and
   * video recording with a not-allowed toast.
   */
  private boolean mLockedAttachments = false;
  /**
   * Static, so isRunning reports whether any instance of this screen is between onResume and
   * onPause.
   */
  private static boolean sRunning;

  public static void setAddress(Intent intent, String address) {
    intent.putExtra(EXTRA_ADDRESS, address);
  }

  public static void setMessageType(Intent intent, int type) {
    intent.putExtra(EXTRA_MESSAGES_TYPE, type);
  }

  public static void setLogin(Intent intent, String login) {
    intent.putExtra(EXTRA_LOGIN, login);
  }

  public static void forceOpenAttachmentMenuOnStart(Intent intent) {
    intent.putExtra(EXTRA_ATTACHMENT, true);
  }

  
  /**
   * Uses the URI's display name as the address, its user part as the login, and the message type
   * derived from its scheme, so the screen opens on that thread with SIP or XMPP routing already
   * chosen.
   */
  public static Intent createStartIntent(Context context, com.jalvatra.util.Uri uri) {
    Intent intent = new Intent(context, MessagesActivity.class);
    setAddress(intent, uri.getDisplayName());
    int messageType = com.jalvatra.messages.Message.determineMessageTypeFromUriScheme(uri);
    setMessageType(intent, messageType);
    setLogin(intent, uri.getUser());
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored before the views are built so a camera result delivered to a recreated activity
    // still finds the captured file.
    if (savedInstanceState != null) {
      mPhotoImageUri = savedInstanceState.getParcelable("mPhotoImageUri");
    }
    setContentViewMessages();
    // The window resizes for the soft keyboard so the input row stays visible, and the keyboard
    // starts hidden.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    mContext = this;
    mMessageRepository = VippieApplication.getMessagesRepository();
    mMessage = (TextView) findViewById(R.id.messages_message);
    mMessage.setOnClickListener(this);
    DialpadButton.setVippieLikeFont(mContext, mMessage);
    mActivityTitle = new CustomActivityTitle(findViewById(R.id.activity_title_panel_messages), mContext);
    mMessageView = (LinearLayout) findViewById(R.id.messages_message_view);
    mMessageSendButton = (ImageButton) findViewById(R.id.btn_message_send);
    mMessageSendButton.setOnClickListener(this);
    mMessageAddAttachment = (ImageButton) findViewById(R.id.btn_message_add_att);
    mMessageAddAttachment.setOnClickListener(this);
    mMessageThreadActions = (ImageButton) findViewById(R.id.activity_title_messages_options);
    mMessageThreadActions.setOnClickListener(this);
    mMessageEditText = (DefocusableEditText) findViewById(R.id.edt_message_content);
    mMessageToggleEmotIconsPicker = (ImageButton) findViewById(R.id.btn_message_toggle_emot_icons_picker);
    mMessageToggleEmotIconsPicker.setOnClickListener(this);
    mMessageToggleEmotIconsPicker.setVisibility(View.VISIBLE);
    // Shows the "open picker" icon to match the picker's initial state.
    updateEmotIconsPickerButtonState(false);
    mEmotIconsPicker = (HorizontalEmotIconsPicker) findViewById(R.id.emot_icons_picker);
    mEmotIconsPicker.setEmotIconPickedListener(this);
    // The send button's controller watches the message field; setupViews adds the contact field to
    // it in composer mode and removes it once an address is known.
    mViewEnableController = new ViewEnableController(mMessageSendButton);
    mViewEnableController.addMonitoredView(mMessageEditText);
    
    // The attachment button's controller starts with no monitored view; only the contact field is
    // added in composer mode.
    mViewEnableControllerAtt = new ViewEnableController(mMessageAddAttachment);
    
    mListAdapter = provideMessagesListAdapter();
    setListAdapter(mListAdapter);
    registerForContextMenu(getListView());
    // Adapter refreshes are allowed until the first touch scroll turns them off.
    mDataSetChangedNotificationEnabled = true;
    getListView().setOnScrollListener(mListScrollListener);
    mContactInputPanel = new ContactInputPanel(this);
    // Must run after mContactInputPanel is created, because onNewIntent sets its hint and filter
    // and setupViews reads its edit text.
    onNewIntent(getIntent());
    // Upload progress calls onProgressChanged; the listener is removed again in onDestroy.
    VippieApplication.getSipManager().getAttachmentManager().addProgressListener(this);
    setEditTextTypingSender();
    setEditTextDoneAction();
  }

  /**
   * Hook for subclasses that need a different adapter; onCreate installs whatever it returns as
   * the list adapter.
   */
  protected MessagesListAdapter provideMessagesListAdapter() {
    return new MessagesListAdapter(this);
  }

  /**
   * Hook for subclasses with another layout, which must still contain every view id that onCreate
   * looks up.
   */
  protected void setContentViewMessages() {
    setContentView(R.layout.messages);

  }
  private void setEditTextDoneAction() {
    mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Both the keyboard's Send and Done actions go through the send button's click path, so
        // the address extraction and registration check in onClick also apply.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
          mMessageSendButton.performClick();
          handled = true;
        }
        return handled;
      }
    });
  }

  private void setEditTextTypingSender() {
    mMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        handleEditTextFocus(hasFocus);
      }
    });
  }

  /**
   * Sends typing start only on the change from not typing to focused and stop only on the change
   * back; repeated focus events in the same state send nothing.
   */
  private void handleEditTextFocus(boolean hasFocus) {
    if (!mIsTyping && hasFocus) {
      Log.d("MessagesActivity: start typing");
      mIsTyping = true;
      sendTyping(true);
    } else if (mIsTyping && !hasFocus) {
      Log.d("MessagesActivity: stop typing");
      mIsTyping = false;
      sendTyping(false);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes the emoticon picker, and only a second press leaves the screen.
    if (isEmotIconsPickerVisible()) {
      setEmotIconsPickerVisible(false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Clears the message notification shown while the screen was away, and suppresses further SMS
    // notifications for this address until onPause resets them.
    NotificationHelper.clearMessageNotification(getApplicationContext());
    mMessageRepository.registerListener(this);
    VippieApplication.getSipManager().getMessagesManager().addInfoListener(this);
    VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mSipPresenceListener);
    // Refreshes presence now because changes that happened while paused were not delivered.
    updatePresenceStatus();
    if (mAddress != null) {
      // Reloads the thread through the refresh gate, picking up messages stored while the screen
      // was paused.
      scheduleEntriesRefresh();
      NotificationHelper.disableSmsNotificationsFor(mAddress);
    }
    sRunning = true;
  }

  @Override
  protected void onPause() {
    // Unregistered before super.onPause so no repository, INFO or presence callback reaches a
    // paused screen.
    mMessageRepository.unregisterListener(this);
    VippieApplication.getSipManager().getMessagesManager().removeInfoListener(this);
    VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mSipPresenceListener);
    super.onPause();
    sRunning = false;
    NotificationHelper.resetSmsNotifications();
    // Clearing focus alone may not fire the focus listener, so handleEditTextFocus(false) is also
    // called to send the typing-stop INFO if a start was sent.
    mMessageEditText.clearFocus();
    handleEditTextFocus(false);
    mActivityTitle.stopTyping();
  }

  public static boolean isRunning() {
    return sRunning;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The attachments popup was placed from screen coordinates of the old layout, so it is
    // dismissed before the configuration changes.
    if (mAttachmentsActionsPw != null) {
      mAttachmentsActionsPw.dismiss();
    }
    super.onConfigurationChanged(newConfig);
  };

  @Override
  protected void onDestroy() {
    Log.d("MessagesActivity: onDestroy");
    // Detaches and drops the scroll listener so the list view holds no reference to it after
    // destruction.
    getListView().setOnScrollListener(null);
    mListScrollListener = null;
    VippieApplication.getSipManager().getAttachmentManager().removeProgressListener(this);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the camera target URI is saved; everything else is rebuilt from the Intent.
    outState.putParcelable("mPhotoImageUri", mPhotoImageUri);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A missing extra defaults to 0, the SIP path.
    mMessagesType = intent.getIntExtra(EXTRA_MESSAGES_TYPE, 0);
    // Forces getCurrentUri to re-parse, since the address or type may change with this Intent.
    mCurrentUri = null;
    switch (mMessagesType) {
    case 0:
      mContactInputPanel.setAddressInputHint(R.string.contacts_enter_sip_uri_hint);
      mContactInputPanel.setContactNumberTypesFilter(1);
      break;
    case 1:
      mContactInputPanel.setAddressInputHint(R.string.contacts_enter_jid_uri_hint);
      mContactInputPanel.setContactNumberTypesFilter(2);
      break;
    }
    String address = intent.getStringExtra(EXTRA_ADDRESS);
    // No address switches to composer mode. The same address as before leaves views and the loaded
    // list untouched, so re-delivering an Intent does not reload the thread.
    if (address == null) {
      mAddress = null;
      mName = null;
      setupViews();
    } else if (!address.equals(mAddress)) {
      Log.d("MessagesActivity: Loading messages for addres: " + address);
      mAddress = address;
      mName = VippieApplication.getDisplayName(address);
      setupViews();
      // Loads through mEntriesSetHandler directly with the loading text shown, without the refresh
      // gate used by scheduleEntriesRefresh.
      setEntriesIfPossible();
    }
    Log.v(String.format("MessagesActivity address: %s type: %d", mAddress, mMessagesType));

    // The login is replaced on every Intent; a missing extra clears any previous login.
    String login = intent.getStringExtra(EXTRA_LOGIN);
    if (login == null) {
      mLogin = null;
    } else {
      mLogin = login;
    }
    handleAttachmentExtra(intent);
    // Pre-fills the message field, replacing whatever was typed.
    if (intent.getStringExtra(EXTRA_MESSAGE_BODY) != null) {
      mMessageEditText.setText(intent.getStringExtra(EXTRA_MESSAGE_BODY));
    }
  }

  private void handleAttachmentExtra(Intent intent) {
    if (intent != null) {
      // Read on every Intent, so a later Intent without the extra lifts the restriction.
      mLockedAttachments = intent.getBooleanExtra(EXTRA_ATTACHMENT, false);
      if (mLockedAttachments) {
        performClickOnAttachmentsBtn();
      }
    }
  }

  private void performClickOnAttachmentsBtn() {
    // Posted to the layout so the click happens after layout; the popup position is taken from the
    // button's on-screen rectangle, which is only valid once the button is laid out.
    findViewById(R.id.messages_layout).post(new Runnable() {
      public void run() {
        if (mMessageAddAttachment != null) {
          mMessageAddAttachment.performClick();
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed results are ignored entirely, including the call to super.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      case PICK_AUDIO_FROM_RECORD: {
        // AudioRecordActivity returns the saved file path in the "path" extra; the sender task
        // receives that path and the login to send to.
        String filepath = data.getStringExtra("path");
        Log.d("Message activity result code: " + requestCode + "data: " + filepath);
        this.mMessageAttachement = new MessageAttachment(filepath, MessageAttachment.AUDIO);
        new AudioAttachmentSender().execute(mMessageAttachement.getPath(), provideLoginToSend());
      }
        break;
      case PICK_VIDEO_FROM_RECORD: {
        Uri selectedAttUri = data.getData();
        Log.d("Message activity result code: " + requestCode + "data: " + getPath(selectedAttUri));
        // getPath returns an empty string when the MediaStore lookup fails, which the check below
        // turns into an error toast instead of a send.
        this.mMessageAttachement = new MessageAttachment(getPath(selectedAttUri), MessageAttachment.VIDEO);
        if (!StringUtils.isNullOrEmpty(mMessageAttachement.getPath())) {
          new VideoAttachmentSender().execute(mMessageAttachement.getPath(), provideLoginToSend());
        } else {
          Toast tost = Toast.makeText(mContext, "Error getting attachment path", Toast.LENGTH_SHORT);
          tost.show();
        }
      }
        break;
      case PICK_IMAGE_FROM_FILE: {
        Uri selectedAttUri = data.getData();
        // Prefers the file path from MediaStore; if that is empty the content URI itself goes to
        // the crop screen.
        String path = getPath(selectedAttUri);
        mPhotoImageUri = StringUtils.isNullOrEmpty(path) ? null : Uri.parse(path);
        if (mPhotoImageUri == null) {
          mPhotoImageUri = data.getData();
        }
        Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
        startImageCropIntent();
      }
        break;
      case PICK_IMAGE_FROM_CAMERA: {
        // The camera wrote to mPhotoImageUri, which startImageCaptureIntent set as EXTRA_OUTPUT,
        // so the result Intent's data is not used here.
        Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
        startImageCropIntent();
      }
        break;
      case CROP_FROM_CAMERA: {
        Log.d("On crop from camera result");
        // The crop result's data URI path names the cropped JPEG, which becomes an image
        // attachment and is uploaded in the background.
        Uri selectedAttUri = data.getData();
        this.mMessageAttachement = new MessageAttachment(selectedAttUri.getPath(), MessageAttachment.IMAGE);
        new ImageAttachmentSender().execute(mMessageAttachement.getPath(), provideLoginToSend());
      }
        break;
      case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
        if (mPhoneBookAddHandler != null) {
          mPhoneBookAddHandler.handleContactPicked(this, resultCode, data);
        }
        break;
      default:
        // Other request codes belong to the contact input panel only while no address is chosen;
        // when it handles the result, the picked address is taken over and the method returns
        // without calling super.
        if (!isContactAddressAvailable()) {
          boolean handled = mContactInputPanel.onActivityResult(requestCode, resultCode, data);
          if (handled) {
            extractContactAddressFromContactInputPanel();
            updateTitleBar();
            return;
          }
        }
        break;
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    switch (keyCode) {
    // The hardware call key is consumed so it does not start the platform dialer from this screen.
    case KeyEvent.KEYCODE_CALL:
      handled = true;
      break;
    default:
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info;
    try {
      // Context menus from views other than an adapter view carry other info types; those are
      // logged and get no menu.
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    } catch (ClassCastException e) {
      Log.e(e);
      return;
    }
    MessagesListAdapter.MessageItem entry = (MessagesListAdapter.MessageItem) getListAdapter().getItem(info.position);
    com.jalvatra.messages.Message msg = entry.getMessage();
    menu.setHeaderTitle(mName);
    // Calling is offered only for messages of type 0, the SIP path.
    if (msg.getType() == 0) {
      menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
    }
    // Resend and copy apply only to messages with attachment type -1; every message can be
    // deleted.
    if (msg.getAttachmentType() == -1) {
      menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
      menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
    }
    menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean handled = true;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Options-menu items have no menu info, so they go straight to super.
    if (info == null) {
      handled = super.onMenuItemSelected(featureId, item);
    } else {
      MessagesListAdapter.MessageItem entry = (MessagesListAdapter.MessageItem) getListAdapter().getItem(info.position);
      com.jalvatra.messages.Message msg = entry.getMessage();
      switch (item.getItemId()) {
      case MENU_ITEM_CALL:
        Log.d("MessagesActivity: ContextMenu: Call");
        makeCall(msg);
        break;
      case MENU_ITEM_RESEND:
        Log.d("MessagesActivity: ContextMenu: Resend");
        resendMessage(msg);
        break;
      case MENU_ITEM_DELETE:
        Log.d("MessagesActivity: ContextMenu: Delete");
        deleteMessage(msg);
        break;
      case MENU_ITEM_COPY:
        Log.d("MessagesActivity: ContextMenu: Delete");
        copyMessageToClipboard(msg);
        break;
      default:
        handled = super.onMenuItemSelected(featureId, item);
        break;
      }
    }
    return handled;
  }

  private void makeCall(com.jalvatra.messages.Message entry) {
    String login = entry.getLogin();
    makeCall(login);
  }

  /**
   * Builds a SIP URI with the login as user and mAddress as display name; logins starting with
   * "int" go out as GSM calls. The URI is recycled after the call is handed off, so it must not be
   * kept.
   */
  private void makeCall(String login) {
    if (mAddress != null && !StringUtils.isNullOrEmpty(login)) {
      SipUri uri = SipUri.create(login, "", mAddress, "");
      if (login.startsWith("int")) {
        VippieApplication.makeGsmCall(this, uri);
      } else {
        VippieApplication.makeCall(this, uri, true);
      }
      uri.recycle();
    }
  }

  /**
   * Same as the overload above but passes an explicit audio or video call mode from the thread
   * actions popup.
   */
  private void makeCall(String login, int callMode) {
    if (mAddress != null && !StringUtils.isNullOrEmpty(login)) {
      SipUri uri = SipUri.create(login, "", mAddress, "");
      if (login.startsWith("int")) {
        VippieApplication.makeGsmCall(this, uri);
      } else {
        VippieApplication.makeCall(this, uri, callMode);
      }
      uri.recycle();
    }
  }

  private void deleteMessages(com.jalvatra.messages.Message entry) {
    String address = entry.getAddress();
    if (address != null) {
      try {
        VippieApplication.getMessagesRepository().remove(entry.getType(), address);
      } catch (Exception e) {
        Log.e(e);
      }
    }
  }

  /**
   * Clears the whole thread for the current type and address; a null or empty address does
   * nothing, and repository failures are only logged.
   */
  private void deleteMessages() {
    try {
      if (!StringUtils.isNullOrEmpty(mAddress)) {
        VippieApplication.getMessagesRepository().remove(mMessagesType, mAddress);
      }
    } catch (Exception e) {
      Log.e(e);
    }
  }

  private void contactAdd(String number) {
    if (number != null) {
      // A new handler is kept in a field because the picked contact comes back through
      // onActivityResult under REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD.
      mPhoneBookAddHandler = new PhoneBookAddHandler();
      mPhoneBookAddHandler.addToPhonebook(this, number, REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
    }
  }

  protected void contactDetails(Contact contact) {
    Intent intent = new Intent(this, ContactInfoActivity.class);
    intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
    startActivity(intent);
  }

  private void resendMessage(com.jalvatra.messages.Message message) {
    mMessageResendHandler.resendMessage(message);
  }

  private void copyMessageToClipboard(com.jalvatra.messages.Message message) {
    ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // Stored bodies are escaped for transport, so they are unescaped before going to the
    // clipboard.
    clipboard.setText(MessageBodyEscapingHelper.unescape(message.getBody()));
  }

  private void deleteMessage(com.jalvatra.messages.Message message) {
    long id = message.getId();
    try {
      // Removes the single message by id; the repository's change callback then schedules a list
      // refresh.
      VippieApplication.getMessagesRepository().remove(message.getType(), id);
    } catch (Exception e) {
      Log.e(e);
    }
  }

  private boolean isContactAddressAvailable() {
    return mAddress != null;
  }

  private void setEntriesIfPossible() {
    if (mAddress != null) {
      // Starts a load with the loading text shown; composer mode with no address loads nothing.
      mEntriesSetHandler.setEntries(mAddress, true);
    }
  }

  /**
   * Switches between the thread view, with title, presence icon and thread actions, and composer
   * mode, which shows the contact input panel and makes the send and attach controllers watch the
   * contact field.
   */
  private void setupViews() {
    if (isContactAddressAvailable()) {
      mActivityTitle.setTitle(mName);
      mActivityTitle.setIconVisible(true);
      mViewEnableController.removeMonitoredView(mContactInputPanel.getContactEditText());
      mViewEnableControllerAtt.removeMonitoredView(mContactInputPanel.getContactEditText());
      mContactInputPanel.setVisible(false);
      mMessageThreadActions.setVisibility(View.VISIBLE);
    } else {
      mActivityTitle.setTitle(R.string.menu_new_msg);
      mActivityTitle.setIconVisible(false);
      mViewEnableController.addMonitoredView(mContactInputPanel.getContactEditText());
      mViewEnableControllerAtt.addMonitoredView(mContactInputPanel.getContactEditText());
      mContactInputPanel.setVisible(true);
      mMessageThreadActions.setVisibility(View.GONE);
    }
  }

  /**
   * Only updates the title and icon; the input panel and controllers are left as they are.
   */
  private void updateTitleBar() {
    if (isContactAddressAvailable()) {
      mActivityTitle.setTitle(mName);
      mActivityTitle.setIconVisible(true);
    }
  }

  /**
   * Fetches messages and the contact on a new thread, then asks mHandler to apply them. Marking
   * messages read happens after the message is sent, on the same background thread, so showing the
   * list does not wait for the read-state writes.
   */
  private void setEntries(final int type, final String address, final boolean showMessage) {
    if (showMessage) {
      setMessage(R.string.msg_loading);
    }
    new Thread() {
      @Override
      public void run() {
        mMessages = mMessageRepository.fetch(type, address);
        mContact = VippieApplication.getContactsRepository().fetch(address, true);
        mHandler.sendEmptyMessage(MSG_SET_ENTRIES);
        markAllMessagesAsRead();
      }
    }.start();
  }

  /**
   * Coalesces refreshes: with no load running it blocks and starts one; otherwise it only records
   * that another is wanted. For example, a repository change during a running load sets the flag,
   * and handleEntriesSet starts exactly one follow-up load, however many changes arrived.
   */
  private void scheduleEntriesRefresh() {
    synchronized (this) {
      if (mEntriesRefreshBlocked) {
        mEntriesRefreshScheduled = true;
      } else {
        mEntriesRefreshBlocked = true;
        mEntriesRefreshScheduled = false;
        mEntriesSetHandler.setEntries(mAddress, false);
      }
    }
  }

  /**
   * Called on the main thread after unblocking, so a recorded request starts a new load instead of
   * waiting for the next change.
   */
  private void startEntriesRefreshIfScheduled() {
    synchronized (this) {
      if (mEntriesRefreshScheduled) {
        scheduleEntriesRefresh();
      }
    }
  }

  private void finishEntriesRefresh() {
    synchronized (this) {
      mEntriesRefreshBlocked = false;
    }
  }

  /**
   * Marks each unread message with direction 0 as read and writes it back one by one; each write
   * may fire a repository callback, which the refresh gate coalesces.
   */
  private void markAllMessagesAsRead() {
    for (com.jalvatra.messages.Message msg : mMessages) {
      if (msg.getDirection() == 0 && !msg.isRead()) {
        msg.setAsRead(true);
        mMessageRepository.modify(msg);
      }
    }
  }

  protected void setListVisibility(int visibility) {
    getListView().setVisibility(visibility);
  }

  protected void setMessageViewVisible(boolean state) {
    if (state) {
      mMessageView.setVisibility(View.VISIBLE);
    } else {
      mMessageView.setVisibility(View.GONE);
    }
  }

  /**
   * A null text hides both the status container and the text view; any other text shows them.
   */
  protected void setMessage(String message) {
    if (message == null) {
      setMessageViewVisible(false);
      mMessage.setVisibility(View.GONE);
    } else {
      setMessageViewVisible(true);
      mMessage.setVisibility(View.VISIBLE);
    }
    mMessage.setText(message);
  }

  /**
   * Resource id 0 means no text and hides the status views, mirroring the null case of the String
   * overload.
   */
  protected void setMessage(int messageId) {
    if (messageId == 0) {
      setMessageViewVisible(false);
      mMessage.setVisibility(View.GONE);
    } else {
      setMessageViewVisible(true);
      mMessage.setVisibility(View.VISIBLE);
    }
    mMessage.setText(messageId == 0 ? null : getText(messageId));
  }

  /**
   * All buttons share one click listener; the clicked view is compared by identity with each
   * field.
   */
  public void onClick(View v) {
    if (v == mMessageSendButton) {
      // In composer mode the address is taken from the input panel first, so the first send also
      // sets up the thread view and starts loading it.
      if (!isContactAddressAvailable()) {
        extractContactAddressFromContactInputPanel();
        updatePresenceStatus();
      }
      String messageText = mMessageEditText.getText().toString();
      // Nothing is sent, and the field is not cleared, unless SIP is registered or the app was
      // started from a push notification.
      if (canPerformSipAction()) {
        mMessageSendHandler.sendMessage(messageText);
        updateViewsAfterMessageSend();
      }
    } else if (v == mMessageAddAttachment) {
      if (!isContactAddressAvailable()) {
        extractContactAddressFromContactInputPanel();
        updatePresenceStatus();
      }
      // An empty address from the input panel also blocks the attachment popup.
      if (isContactAddressAvailable() && !"".equals(mAddress)) {
        SipContactsSynchronizationManager scsmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
        boolean isPhoneNetworkLogin = false;
        if (mLogin != null) {
          isPhoneNetworkLogin = mLogin.startsWith("int");
        }

        // && binds tighter than ||, so the toast appears when the address is not a number known to
        // the synchronization manager and there is no login, or whenever the login starts with
        // "int". For example, login "int123" is refused even for a known number.
        if (!scsmgr.isVippieNumber(mAddress) && StringUtils.isNullOrEmpty(mLogin) || isPhoneNetworkLogin) {
          String msg = String.format(getString(R.string.message_not_vippie), getString(R.string.app_name));
          Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
          toast.show();
        } else {
          hideKeyboard();
          // Posted so the popup is built after the keyboard-hide request has been handled.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              if (canPerformSipAction()) {
                showAttachmentsActions(mContext, mMessageAddAttachment);
              }
            }
          });
        }

      }
    } else if (v == mMessageThreadActions) {
      showMessagesThreadActions(mContext, mMessageThreadActions);
    } else if (v == mMessageToggleEmotIconsPicker) {
      boolean visible = isEmotIconsPickerVisible();
      setEmotIconsPickerVisible(!visible);
    } else if (v == mMessage) {
      // Tapping the empty-list text focuses the message field and feeds it a synthetic down and up
      // touch at its corner, so the field reacts as if the user tapped it.
      mMessageEditText.requestFocus();
      mMessageEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
      mMessageEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }
  }

  /**
   * True when SIP is registered or the app was started from a push notification; otherwise a toast
   * is posted through mHandler, so callers get false without showing anything themselves.
   */
  private boolean canPerformSipAction() {
    boolean isRegistered = VippieApplication.getSipManager().isRegistered();
    boolean isStartedFromPush = VippieApplication.getSipManager().isStartedFromPushNotification();
    boolean canPerform;
    if (isRegistered || isStartedFromPush) {
      canPerform = true;
    } else {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          Toast toast = Toast.makeText(mContext, mContext.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
          toast.show();
        }
      });
      canPerform = false;
    }
    return canPerform;
  }

  private void setEmotIconsPickerVisible(boolean visible) {
    mEmotIconsPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
    updateEmotIconsPickerButtonState(visible);
  }

  private void updateEmotIconsPickerButtonState(boolean visible) {
    int iconRes = visible ? R.drawable.ic_emot_picker_off : R.drawable.ic_emot_picker_on;
    mMessageToggleEmotIconsPicker.setImageResource(iconRes);
  }

  private boolean isEmotIconsPickerVisible() {
    return mEmotIconsPicker.getVisibility() == View.VISIBLE;
  }

  /**
   * Looks up the MediaStore DATA column for a content URI. Any failure, such as a URI with no such
   * column or an empty cursor, is logged and yields the empty string, never null.
   */
  public String getPath(Uri uri) {
    String path = "";
    try {
      Log.d("MessagesActivity: checking attachment path: " + uri);
      String[] projection = { MediaStore.Images.Media.DATA };
      Cursor cursor = managedQuery(uri, projection, null, null, null);
      startManagingCursor(cursor);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      path = cursor.getString(column_index);
    } catch (Exception e) {
      Log.e("MessagesActivity: error obtaining attachment path ", e);
    }
    return path;
  }

  /**
   * Adds the scheme named by mMessagesType, "sip" for 0 and "xmpp" for 1, when
   * AddressHandleDispatcher finds it needed, so the dispatcher can pick the right handler branch.
   */
  private String appendAddressHandleDispatcherPrefix(String address) {
    switch (mMessagesType) {
    case 0:
      address = AddressHandleDispatcher.appendPrefixIfNeeded("sip", address);
      break;
    case 1:
      address = AddressHandleDispatcher.appendPrefixIfNeeded("xmpp", address);
      break;
    }
    return address;
  }

  /**
   * Checks account setup before connection so each failure gets its own toast; only a configured
   * and registered account sends.
   */
  private void tryToSendAsXmppMessage(String address, String message) {
    IXmppManager manager = VippieApplication.getXmppManager();
    if (!manager.isAccountSet()) {
      showXmppAccountNotConfiguredError();
    } else if (!manager.isRegistered()) {
      showXmppAccountNotConnectedError();
    } else {
      VippieApplication.getXmppMessageSender().send(address, message);
    }
  }

  private void showXmppAccountNotConnectedError() {
    int errorMsgResId = R.string.xmpp_not_registered_error;
    Toast toast = Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG);
    toast.show();
  }

  private void showXmppAccountNotConfiguredError() {
    int errorMsgResId = R.string.xmpp_message_send_account_not_set_error;
    Toast toast = Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG);
    toast.show();
  }

  private void tryToResendAsXmppMessage(String address, com.jalvatra.messages.Message message) {
    IXmppManager manager = VippieApplication.getXmppManager();
    if (!manager.isAccountSet()) {
      showXmppAccountNotConfiguredError();
    } else if (!manager.isRegistered()) {
      showXmppAccountNotConnectedError();
    } else {
      VippieApplication.getXmppMessageSender().resend(message);
    }
  }

  /**
   * Sends typing INFO only when an address is set and the destination URI does not start with
   * "int"; failures are not reported.
   */
  private void sendTyping(boolean state) {
    if (isContactAddressAvailable() && !"".equals(mAddress)) {
      SipUri toUri = provideUriToSend();
      if (!toUri.getUriString().startsWith("int")) {
        if (state) {
          VippieApplication.getSipManager().getMessagesManager().sendInfo(TYPING_START, "info/typing+xml", null, toUri);
        } else {
          VippieApplication.getSipManager().getMessagesManager().sendInfo(TYPING_STOP, "info/typing+xml", null, toUri);
        }
      }
    }
  }

  /**
   * Blank or whitespace-only text sends nothing and returns false. The confirmation id is pulled
   * out of the text and the mark trimmed off; for destinations not starting with "int" the body is
   * escaped and given a fresh outgoing confirmation prefix built from that id, while "int"
   * destinations get the bare trimmed text.
   */
  private boolean sendMessage(String messageText, String confirmationId) {
    boolean sent;
    if (messageText == null || messageText.trim().equals("")) {
      sent = false;
    } else {
      SipUri toUri = provideUriToSend();
      String id = com.jalvatra.messages.Message.getVippieIDId(messageText);
      String body = com.jalvatra.messages.Message.trimConfirmationMark(messageText);
      if (!toUri.getUriString().startsWith("int")) {
        String escapedBody = MessageBodyEscapingHelper.escape(body);
        String deliveredId = com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId(id);
        body = deliveredId + escapedBody;
      }
      ISipMessagesManager.Message msg;
      // message type 1 selects the Message/CPIM format
      if (VippieApplication.getSettings().getMessageType() == 1) {
        Log.d("Send message format: Message/CPIM");
        SipUri fromUri = null;
        SipProfile profile = VippieApplication.getSipManager().getSipProfile();
        if (profile != null) {
          fromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
        }
        msg = new MessageCPIM().generate(toUri, fromUri, Calendar.getInstance().getTime(), body);
      } else {
        Log.d("Send message format: Text/Plain");
        msg = new ISipMessagesManager.Message("text/plain", toUri, null, body);
      }
      // The confirmation id is passed along so a later delivery report can be matched to the
      // stored message.
      sent = VippieApplication.getSipManager().getMessagesManager().sendMessage(msg, confirmationId);
    }
    return sent;
  }

  /**
   * Starts from a URI whose user and display name are both mAddress. Without a login it is
   * rewritten by changeToVippieCall; with one, the login replaces the user while host and
   * parameters are kept. The destination host is then adjusted for the result.
   */
  private SipUri provideUriToSend() {
    SipUri toUri = SipUri.create(mAddress, "", mAddress, "");
    if (mLogin == null) {
      toUri = VippieApplication.changeToVippieCall(toUri, true);
    } else {
      toUri = SipUri.create(mLogin, toUri.getHost(), mAddress, toUri.getParams());
    }
    return VippieApplication.getProperDestinationHost(toUri);
  }

  /**
   * The local variable shadows the field. A non-empty stored login wins; otherwise the login is
   * looked up for mAddress and may come back empty.
   */
  private String provideLoginToSend() {
    String mLogin;
    if (!StringUtils.isNullOrEmpty(this.mLogin)) {
      mLogin = this.mLogin;
    } else {
      SipContactsSynchronizationManager scsm = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
      mLogin = scsm.getVippieLoginForNumber(mAddress);
    }
    return mLogin;
  }

  /**
   * A null id sends nothing. The attachment id must parse as a long, since it is embedded by
   * buildAttMessage, and the confirmation prefix returned by the upload task is prepended to the
   * body.
   */
  private boolean sendAttachmentMessage(String attachmentId, String confirmationId, int type, String extension, String vippieConfId) {
    boolean sent;
    if (attachmentId == null) {
      sent = false;
    } else {
      SipUri toUri = provideUriToSend();
      String messageBody = AttachmentManager.buildAttMessage(Long.parseLong(attachmentId), type, extension);
      ISipMessagesManager.Message msg;
      if (VippieApplication.getSettings().getMessageType() == 1) {
        Log.d("Send message format: Message/CPIM");
        SipUri fromUri = null;
        SipProfile profile = VippieApplication.getSipManager().getSipProfile();
        if (profile != null) {
          fromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
        }
        msg = new MessageCPIM().generate(toUri, fromUri, Calendar.getInstance().getTime(), vippieConfId + messageBody);
      } else {
        Log.d("Send message format: Text/Plain");
        msg = new ISipMessagesManager.Message("text/plain", toUri, null, vippieConfId + messageBody);
      }
      sent = VippieApplication.getSipManager().getMessagesManager().sendMessage(msg, confirmationId);
    }
    return sent;
  }

  /**
   * A blank field leaves composer mode unchanged. Otherwise the number is normalised, the cached
   * URI dropped, the display name looked up, loading started and the views switched to thread
   * mode.
   */
  private void extractContactAddressFromContactInputPanel() {
    EditText contactEditText = mContactInputPanel.getContactEditText();
    String contactAddress = contactEditText.getText().toString();
    if (!contactAddress.trim().equals("")) {
      contactAddress = SipContactsSynchronizationManager.prepareNumber(contactAddress);
      mAddress = contactAddress;
      mCurrentUri = null;
      mName = VippieApplication.getDisplayName(contactAddress);
      setEntriesIfPossible();
      setupViews();
    }
  }

  /**
   * Hides the keyboard, empties the field and drops focus; losing focus also sends the typing-stop
   * INFO.
   */
  private void updateViewsAfterMessageSend() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
    mMessageEditText.setText("");
    mMessageEditText.clearFocus();
  }

  /**
   * Only types 0 and 1 concern this screen, and in composer mode there is no thread to reload.
   */
  public void onMessageRepositoryChanged(int type) {
    if ((type == 0 || type == 1) && mAddress != null) {
      scheduleEntriesRefresh();
    }
  }

  /**
   * Changes of other types are ignored; matching ones are handed to mHandler because the callback
   * may arrive off the main thread.
   */
  public void onMessageChanged(com.jalvatra.messages.Message message) {
    if ((message.getType() == 0 || message.getType() == 1)) {
      Message msg = mHandler.obtainMessage(MSG_UPDATE_ENTRY, message);
      mHandler.sendMessage(msg);
    }
  }

  /**
   * Parses mAddress once and caches it until onNewIntent or a new composer address resets the
   * cache; type 1 yields an XmppUri and every other type a SipUri.
   */
  private com.jalvatra.util.Uri getCurrentUri() {
    if (mCurrentUri == null) {
      switch (mMessagesType) {
      case 1:
        mCurrentUri = XmppUri.parse(mAddress);
        break;
      default:
        mCurrentUri = setCurrentHostIfNeeded(SipUri.parse(mAddress));
        break;
      }
    }
    return mCurrentUri;
  }

  /**
   * Returns the URI as given, leaving its host untouched.
   */
  private SipUri setCurrentHostIfNeeded(SipUri uri) {
    return uri;
  }

  /**
   * Looks up presence by the URI's scheme. If the address is also a number known to the
   * synchronization manager, its SIP presence is looked up by login too; those messages are queued
   * after the first ones, so the login-based icon and text end up shown.
   */
  private void updatePresenceStatus() {
    Log.d("MessagesActivity update presence called");
    com.jalvatra.util.Uri uri = getCurrentUri();
    if (uri != null) {
      if ("xmpp".equals(uri.getScheme())) {
        updateXmppPresenceStatus((XmppUri) uri);
      }
      if ("sip".equals(uri.getScheme())) {
        updateSipPresenceStatus((SipUri) uri);
      }
      if (mAddress != null && VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(mAddress)) {
        setSipPresence(mAddress);
      }
    }
  }

  /**
   * Resolves the login for the number and builds a URI on that login's server; the icon and text
   * are sent to mHandler in that order.
   */
  private void setSipPresence(String contactAddress) {
    Log.v("MessagesActivity :setSipPresence of " + contactAddress);
    ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
    SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
    if (contactAddress != null) {
      String login = cmgr.getVippieLoginForNumber(contactAddress);
      SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
      if (sipUri != null) {
        ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
        Log.d("Regualr Contact entry: sipuri: " + sipUri.toString() + "presence status: " +info.getPresenceStatus());
        int iconResId = info.getSipPresenceIconResource();
        Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, iconResId, 0);
        mHandler.sendMessage(msg);
        msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, info.getPresenceText());
        mHandler.sendMessage(msg);
      }
    }
  }

  /**
   * Posts both icon and text so the title reflects the URI's current presence.
   */
  private void updateSipPresenceStatus(SipUri uri) {
    ISipPresenceManager.PresenceInfo info = VippieApplication.getSipManager().getPresenceManager().getPresenceInfo(uri);
    Log.v(String.format("SipPresence %s - %s", uri, info));
    int iconResId = info.getSipPresenceIconResource();
    Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, iconResId, 0);
    mHandler.sendMessage(msg);
    msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, info.getPresenceText());
    mHandler.sendMessage(msg);
  }

  /**
   * Only the icon is updated for XMPP; the presence text already in the title stays.
   */
  private void updateXmppPresenceStatus(XmppUri uri) {
    XmppPresence presence = VippieApplication.getXmppManager().getContactsRepository().getPresence(uri.getUriString());
    int iconResId = XmppPresence.getIconForPresence(presence.getPresence());
    Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, iconResId, 0);
    mHandler.sendMessage(msg);
  }

  private void AttachemntChooseDialog() {
    final String[] items = new String[] { getString(R.string.message_att_picture), getString(R.string.message_att_audio_from_record),
        getString(R.string.message_att_picture_from_camera), getString(R.string.message_att_video_from_record) };
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.message_att_title);
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
        case 0:
          startImageGaleryChooseIntent();
          break;
        case 1:
          startAudioRecordIntent();
          break;
        case 2:
          startImageCaptureIntent();
          break;
        case 3:
          startVideoRecordIntent();
          break;
        }
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The camera writes to a fixed file in external storage, replacing any earlier capture; the URI
   * is remembered because the result is read from mPhotoImageUri, not from the returned Intent.
   */
  private void startImageCaptureIntent() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    mPhotoImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
    try {
      // A missing camera app only prints the exception, and no result arrives.
      startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);

    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens a chooser over any app that returns image content; the result arrives as
   * PICK_IMAGE_FROM_FILE.
   */
  private void startImageGaleryChooseIntent() {
    Intent intent = new Intent();
    try {
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGE_FROM_FILE);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Crops mPhotoImageUri into a new JPEG named after a generated local attachment id, so the
   * upload task can later parse that id from the file name.
   */
  private void startImageCropIntent() {
    Intent intent = new Intent(this, CropImageActivity.class);
    intent.setDataAndType(mPhotoImageUri, "image/jpeg");
    setCropIntentDimensions(intent);
    intent.putExtra("scale", true);
    mCropedImageUri = Uri.fromFile(new File("/sdcard/Vippie/attachments/", AttachmentManager.generateLocalAttId() + ".jpg"));
    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropedImageUri);
    startActivityForResult(intent, CROP_FROM_CAMERA);
  }

  /**
   * Asks for an 800 by 600 output with an 8:6 aspect ratio; subclasses may override these crop
   * extras.
   */
  protected void setCropIntentDimensions(Intent intent) {
    intent.putExtra("outputX", 800);
    intent.putExtra("outputY", 600);
    intent.putExtra("aspectX", 8);
    intent.putExtra("aspectY", 6);
  }

  /**
   * The output file name carries a generated local attachment id, which AudioAttachmentSender
   * later parses back from the path.
   */
  private void startAudioRecordIntent() {
    Intent record = new Intent(getApplicationContext(), AudioRecordActivity.class);
    record.putExtra("durationLimit", 30);
    record.putExtra("fileSavePath",
        Uri.fromFile(new File("/sdcard/Vippie/attachments/", AttachmentManager.generateLocalAttId() + ".3gp")).getPath());
    startActivityForResult(record, PICK_AUDIO_FROM_RECORD);
  }

  /**
   * Limits capture to 10 seconds; the result's data URI is resolved to a file path with getPath.
   */
  private void startVideoRecordIntent() {
    Intent record = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    record.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
    startActivityForResult(record, PICK_VIDEO_FROM_RECORD);
  }

  /**
   * Only the response "999" produces a toast; other short responses are silent here.
   */
  private void handleAttachmentResponse(String response) {
    if ("999".equals(response)) {
      Toast tost = Toast.makeText(mContext, "Problem with memory during attachment send", Toast.LENGTH_SHORT);
      tost.show();
    }
  }

  /**
   * Re-enabling flushes one adapter refresh if any was deferred while disabled.
   */
  private synchronized void setDataChangeNotificationsEnabled(boolean enabled) {
    mDataSetChangedNotificationEnabled = enabled;
    if (enabled && mDataSetChangedNotificationRequested) {
      notifyDataSetChanged(false);
    }
  }

  /**
   * Refreshes when forced or enabled and clears the pending flag; otherwise it records the
   * request, so several updates during a scroll collapse into one refresh.
   */
  private synchronized void notifyDataSetChanged(boolean entriesCountChanged) {
    if (entriesCountChanged || mDataSetChangedNotificationEnabled) {
      mDataSetChangedNotificationRequested = false;
      mListAdapter.notifyDataSetChanged();
    } else {
      mDataSetChangedNotificationRequested = true;
    }
  }

  /**
   * Resends a stored message to the current address through the dispatcher.
   */
  private class MessageResendHandler implements IAddressHandler {
    private com.jalvatra.messages.Message mMessage;
    private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

    public synchronized void resendMessage(com.jalvatra.messages.Message message) {
      mMessage = message;
      String login = message.getLogin();
      // A non-empty login on the message replaces the activity's login, which later sends and
      // calls also use.
      if (!"".equals(login)) {
        mLogin = login;
      }
      mAddressHandleDispatcher.dispatch(appendAddressHandleDispatcherPrefix(mAddress), this);
    }

    public void handleAsSipAddress(String address) {
      boolean sent = false;
      // The stored body is escaped, so it is unescaped first; sendMessage escapes it again,
      // leaving one level of escaping.
      String messageText = MessageBodyEscapingHelper.unescape(mMessage.getBody());
      String confirmationId = mMessage.getConfirmationId();

      String id = mMessage.getRawVippieIDid();
      String deliveredId = com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId(id);
      // The message's own raw id is turned into a confirmation prefix, which sendMessage extracts
      // and re-applies so the receiver sees the original id.
      messageText = deliveredId + messageText;

      boolean isRegistered = VippieApplication.getSipManager().isRegistered();
      // Sends only while SIP is registered; otherwise nothing is sent and the stored message stays
      // unchanged.
      if (isRegistered) {
        Log.v(String.format("Resending SIP message %s", messageText));
        sent = sendMessage(messageText, confirmationId);
        Log.v(String.format("SIP message resent: %b", sent));
      }
      if (sent) {
        // On success the stored message is marked sent, re-dated to now and written back before
        // the list reloads.
        mMessage.setAsSent(true);
        mMessage.setDate(Calendar.getInstance().getTime());
        mMessageRepository.modify(mMessage);
        scheduleEntriesRefresh();
      }
    }

    public void handleAsXmppAddress(String address) {
      tryToResendAsXmppMessage(mAddress, mMessage);
    }

    public void handleUnresolvedAddress(String address) {
      Log.e("MessagesActivity - unresolved address: " + address);
    }
  }

  /**
   * Connection changes only refresh the list, which is deferred during a touch scroll.
   */
  private class XmppListener extends XmppListenerStub {
    @Override
    public void onConnected(XmppAccount account) {
      notifyDataSetChanged(false);
    }

    @Override
    public void onDisconnected(XmppAccount account) {
      notifyDataSetChanged(false);
    }
  }

  /**
   * Contact changes refresh the list, while presence changes update the title; contact-list and
   * vCard changes are ignored.
   */
  private class XmppContactsListener implements IXmppContactsRepository.IXmppContactsRepositoryListener {
    @Override
    public void onContactsChanged(IXmppContactsRepository repository) {
    }

    @Override
    public void onContactChanged(IXmppContactsRepository repository, XmppContact contact) {
      notifyDataSetChanged(false);
    }

    @Override
    public void onPresenceChanged(IXmppContactsRepository repository, XmppContact contact, XmppPresence presence) {
      updatePresenceStatus();
    }

    @Override
    public void onVCardChanged(XmppContactsRepository xmppContactsRepository, XmppContact contact, XmppVCard vCard) {
    }

    @Override
    public void onPresencesChanged(IXmppContactsRepository repository) {
      updatePresenceStatus();
    }
  }

  /**
   * Only single or global presence changes matter; subscription permission and alc events are
   * ignored.
   */
  private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

    public void onPresenceChanged(SipUri uri, int presenceStatus, String presenceText) {
      updatePresenceStatus();

    }

    public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {
    }

    public void onPresenceHasAlc(SipUri uri, String alc) {
    }

    public void onAllPresencesChanged() {
      updatePresenceStatus();
    }
  }

  /**
   * Turns adapter refreshes off when the user starts dragging and back on when scrolling stops,
   * flushing any refresh deferred in between.
   */
  private class ListScrollListener implements AbsListView.OnScrollListener {

    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
        setDataChangeNotificationsEnabled(false);
      }
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        setDataChangeNotificationsEnabled(true);
      }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
  }

  /**
   * Blank text is neither stored nor sent. The message is stored first with sent=false, then sent
   * with its confirmation ids prefixed. A thrown exception marks it failed.
   */
  private class MessageSendHandler implements IAddressHandler {
    private String mMessage;
    private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

    /**
     * mAddress, not a parameter, is prefixed and dispatched, so the current conversation decides
     * SIP or XMPP routing.
     */
    public synchronized void sendMessage(String message) {
      mMessage = message;
      String address = appendAddressHandleDispatcherPrefix(mAddress);
      mAddressHandleDispatcher.dispatch(address, this);
    }

    public void handleAsSipAddress(String address) {
      boolean sent = false;

      if (mMessage == null || mMessage.trim().equals("")) {
        return;
      }
      SipUri.parse(address);
      String login = provideLoginToSend();
      // Stored before sending with sent=false and a new confirmation id; a null result from the
      // repository skips the send.
      com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(mAddress, mMessage, login, 0, sent, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

      if (message != null) {
        Log.v(String.format("Sending message to: %s", address));
        try {
          // The stored message's confirmation prefix is placed in front of the text, and
          // sendMessage extracts it again. A false return leaves the message unconfirmed; only an
          // exception marks it failed.
          sent = MessagesActivity.this.sendMessage(message.getVippieConfirmationId() + mMessage, message.getConfirmationId());
          Log.v(String.format("SIP message sent: %b", sent));

        } catch (Exception ex) {
          Log.w("Error while sending message: " + ex);
          handleMessageSentError(message);
        }
      }
    }

    private void handleMessageSentError(com.jalvatra.messages.Message msg) {
      VippieApplication.getMessagesRepository().confirmMesssageSent(msg.getAddress(), msg.getConfirmationId(), false);      
    }

    /**
     * The XMPP path sends the raw text and stores nothing here.
     */
    public void handleAsXmppAddress(String address) {
      tryToSendAsXmppMessage(mAddress, mMessage);
    }

    public void handleUnresolvedAddress(String address) {
      Log.e("MessagesActivity - unresolved address: " + address);
    }
  }

  /**
   * Routes a list load to the loader with the type that matches the address scheme.
   */
  private class EntriesSetHandler implements IAddressHandler {
    private boolean mShowMessage;
    private final AddressHandleDispatcher dispatcher = new AddressHandleDispatcher();

    /**
     * Synchronized so mShowMessage cannot be overwritten between being set and being read in the
     * callback; the dispatched address is always the current mAddress.
     */
    public synchronized void setEntries(String address, boolean showMessage) {
      mShowMessage = showMessage;
      String dispatchAddress = appendAddressHandleDispatcherPrefix(mAddress);
      dispatcher.dispatch(dispatchAddress, this);
    }

    public void handleAsSipAddress(String address) {
      Log.d("Handle as sip address");
      MessagesActivity.this.setEntries(0, address, mShowMessage);
    }

    public void handleAsXmppAddress(String address) {
      MessagesActivity.this.setEntries(1, address, mShowMessage);
    }

    /**
     * An unresolved address starts no load.
     */
    public void handleUnresolvedAddress(String address) {
      Log.e("MessagesActivity - unresolved address: " + address);
    }
  }

  /**
   * Holds the path and kind of the attachment being sent; its type constants are local to this
   * screen.
   */
  private class MessageAttachment {
    public static final int AUDIO = 1;
    public static final int VIDEO = 2;
    public static final int IMAGE = 3;
    private String mPath;
    private int mType;

    public MessageAttachment(String path, int type) {
      mPath = path;
      mType = type;
    }

    public String getPath() {
      return mPath;
    }

    public void setUri(String uri) {
      this.mPath = uri;
    }

    public int getType() {
      return mType;
    }

    public void setType(int type) {
      this.mType = type;
    }

  }

  /**
   * Params are the recorded file path and the login. The background part creates the unsent
   * repository entry and uploads the file, returning the response and both confirmation ids.
   */
  private class AudioAttachmentSender extends AsyncTask<String, Void, String[]> {

    @Override
    protected String[] doInBackground(String... params) {
      String attachmentId = AttachmentManager.parseAttachmentIdFromPath(params[0]);
      // The attachment id is parsed from the file name written by startAudioRecordIntent and must
      // be numeric, or Long.parseLong throws.
      String messageBody = AttachmentManager.buildAttMessage(Long.parseLong(attachmentId), 2, ".3gp");
      com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, params[1], 0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());
      String response = VippieApplication.getSipManager().getAttachmentManager().sendFile(params[0], params[1], "audio/mpeg");
      return new String[] { response, message.getConfirmationId(), message.getVippieConfirmationId() };
    }

    @Override
    protected void onPostExecute(String[] parameters) {
      super.onPostExecute(null);
      // A response longer than three characters is taken as the server attachment id and announced
      // in a message; a shorter one is an error code, shown if known and marked failed on the
      // stored entry.
      if (parameters[0].length() > 3) {
        Log.d("Messages activity: sending sms with audio attachment");
        sendAttachmentMessage(parameters[0], parameters[1], 2, ".3gp", parameters[2]);
      } else {
        handleAttachmentResponse(parameters[0]);
        VippieApplication.getMessagesRepository().confirmMesssageSent("", parameters[1], false);        
      }
    }
  }

  /**
   * Unlike the other senders, the recorded video is first copied into the attachments folder under
   * a generated id, because the id is parsed from the file name.
   */
  private class VideoAttachmentSender extends AsyncTask<String, Void, String[]> {

    @Override
    protected String[] doInBackground(String... params) {
      Uri uri = Uri.fromFile(new File("/sdcard/Vippie/attachments/", AttachmentManager.generateLocalAttId() + ".mp4"));
      Boolean copied = AttachmentManager.copyFile(params[0], uri.getPath());
      String[] result;

      if (copied) {
        String attachmentId = AttachmentManager.parseAttachmentIdFromPath(uri.getPath());
        String messageBody = AttachmentManager.buildAttMessage(Long.parseLong(attachmentId), 1, ".mp4");
        com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, params[1], 0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());
        String response = VippieApplication.getSipManager().getAttachmentManager().sendFile(uri.getPath(), params[1], "video/mp4");
        result = new String[] { response, message.getConfirmationId(), message.getVippieConfirmationId() };
      } else {
        // "-1" marks a failed copy; no repository entry exists, so onPostExecute skips the failure
        // confirmation.
        result = new String[] { "-1" };
      }
      return result;
    }

    @Override
    protected void onPostExecute(String[] parameters) {
      super.onPostExecute(null);
      if (parameters[0].length() > 3) {
        Log.d("Messages activity: sending sms with video attachment");
        sendAttachmentMessage(parameters[0], parameters[1], 1, ".mp4", parameters[2]);
      } else if (!parameters[0].equals("-1")) {
        VippieApplication.getMessagesRepository().confirmMesssageSent("", parameters[1], false);        
      }
      // Runs on every path, but only the "999" response shows anything.
      handleAttachmentResponse(parameters[0]);
    }
  }

  /**
   * Same flow as the audio sender, using the cropped JPEG whose name carries the attachment id.
   */
  private class ImageAttachmentSender extends AsyncTask<String, Void, String[]> {

    @Override
    protected String[] doInBackground(String... params) {
      String attachmentId = AttachmentManager.parseAttachmentIdFromPath(params[0]);
      String messageBody = AttachmentManager.buildAttMessage(Long.parseLong(attachmentId), 0, ".jpg");
      com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, params[1], 0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());
      String response = VippieApplication.getSipManager().getAttachmentManager().sendFile(params[0], params[1], "image/jpeg");
      return new String[] { response, message.getConfirmationId(), message.getVippieConfirmationId() };
    }

    @Override
    protected void onPostExecute(String[] parameters) {
      super.onPostExecute(null);
      if (parameters[0].length() > 3) {
        Log.d("Messages activity: sending sms with image attachment");
        sendAttachmentMessage(parameters[0], parameters[1], 0, ".jpg", parameters[2]);
      } else {
        handleAttachmentResponse(parameters[0]);
        VippieApplication.getMessagesRepository().confirmMesssageSent("", parameters[1], false);        
      }
    }
  }

  /**
   * Wires the thread-actions popup; each action dismisses the popup after acting. Audio and video
   * calls use the current login, and do nothing when it is empty.
   */
  private void setThreadActionChooseListeners(Context context, PopupWindow threadActionsPw, View layout, boolean isContact) {
    ImageView callAudio = (ImageView) layout.findViewById(R.id.messages_thread_actions_call);
    ImageView callVideo = (ImageView) layout.findViewById(R.id.messages_thread_actions_video);
    ImageView contactInfo = (ImageView) layout.findViewById(R.id.messages_thread_actions_info);
    ImageView addContact = (ImageView) layout.findViewById(R.id.messages_thread_actions_add);
    ImageView clearThread = (ImageView) layout.findViewById(R.id.messages_thread_actions_clear);

    callAudio.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        makeCall(mLogin, Settings.VideoCallMode.AUDIO);
        mMessageThreadActionsPw.dismiss();
      }
    });

    callVideo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        makeCall(mLogin, Settings.VideoCallMode.VIDEO);
        mMessageThreadActionsPw.dismiss();
      }
    });

    clearThread.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        deleteMessages();
        mMessageThreadActionsPw.dismiss();
      }
    });
    // A contact with a phonebook id gets the details action; otherwise the add-to-phonebook action
    // is shown instead.
    if (isContact) {
      addContact.setVisibility(View.GONE);
      contactInfo.setVisibility(View.VISIBLE);
      contactInfo.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          contactDetails(mContact);
          mMessageThreadActionsPw.dismiss();
        }
      });
    } else {
      contactInfo.setVisibility(View.GONE);
      addContact.setVisibility(View.VISIBLE);
      addContact.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The address is passed with "00" in front, for example "48123" becomes "0048123".
          contactAdd("00" + mAddress);
          mMessageThreadActionsPw.dismiss();
        }
      });
    }
  }

  /**
   * A contact with id -1 counts as not stored in the phonebook.
   */
  protected boolean isContact() {
    return mContact != null && mContact.getId() != -1;
  }

  protected void showMessagesThreadActions(Context context, ImageButton threadActions) {

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflater.inflate(R.layout.messages_thread_actions_popup, null);

    // Sized to its content and rebuilt on every call, so listeners always see the current contact
    // and address.
    mMessageThreadActionsPw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    setThreadActionChooseListeners(context, mMessageThreadActionsPw, layout, isContact());
    setCustomPopupAtributes(mMessageThreadActionsPw);

    // Touches outside the popup dismiss it; returning false lets the popup still process the
    // event.
    mMessageThreadActionsPw.setTouchInterceptor(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          dismissThreadActionChoosePopup();
        }
        return false;
      }
    });
    // Proper placement
    Rect rect = new Rect();
    threadActions.getGlobalVisibleRect(rect);
    int x = rect.centerX();
    int y = rect.top;
    int yMin = UIHelper.getDpAsPx(mContext, 60);
    Log.d("Contacts: clicked at x,y: " + x + " , " + y);
    // Placed relative to the button's on-screen rectangle, for example centre x 500, top 100 and
    // yMin 120 gives (640, 220), to the right of and below the title button.
    mMessageThreadActionsPw.showAtLocation(threadActions, Gravity.NO_GRAVITY, x + 140, y + yMin);

  }

  private void dismissThreadActionChoosePopup() {
    mMessageThreadActionsPw.dismiss();
  }

  protected void showAttachmentsActions(Context context, ImageView attachmentsActions) {

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflater.inflate(R.layout.messages_attachment_popup, null);

    mAttachmentsActionsPw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    setAttachmentChooseListeners(context, mAttachmentsActionsPw, layout);
    setCustomPopupAtributes(mAttachmentsActionsPw);

    mAttachmentsActionsPw.setTouchInterceptor(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          dismissAttachmentsActionsPopup();
        }
        return false;
      }
    });
    // Subclasses can supply their own dismiss behaviour; the default does nothing.
    mAttachmentsActionsPw.setOnDismissListener(provideOnAttachmentsPopupDismissListener());
    // Proper placement
    Rect rect = new Rect();
    attachmentsActions.getGlobalVisibleRect(rect);
    int x = rect.centerX();
    int y = rect.top;
    int yMin = UIHelper.getDpAsPx(mContext, 60);
    Log.d("Contacts: clicked at x,y: " + x + " , " + y);
    // Mirrors the thread popup to the left and above the button: with centre x 500, top 100 and
    // yMin 120 it lands at (360, -20).
    mAttachmentsActionsPw.showAtLocation(attachmentsActions, Gravity.NO_GRAVITY, x - 140, y - yMin);

  }

  /**
   * Focusable so it takes key input, including back; the empty background drawable is set because
   * on older platform versions a PopupWindow only dismisses on outside touch or back when it has a
   * background.
   */
  private void setCustomPopupAtributes(PopupWindow pw) {
    pw.setFocusable(true);
    pw.setTouchable(true);
    pw.setAnimationStyle(R.style.attachments_animation);
    pw.setBackgroundDrawable(new BitmapDrawable());
    pw.setOutsideTouchable(true);
  }

  protected PopupWindow.OnDismissListener provideOnAttachmentsPopupDismissListener() {
    return new PopupWindow.OnDismissListener() {
      public void onDismiss() {
        // no action
      }
    };

  }

  protected void dismissAttachmentsActionsPopup() {
    mAttachmentsActionsPw.dismiss();
  }

  /**
   * Gallery and camera photos are always allowed; audio and video recording depend on
   * mLockedAttachments.
   */
  private void setAttachmentChooseListeners(Context context, PopupWindow pw, View layout) {
    ImageView galleryAt = (ImageView) layout.findViewById(R.id.messages_attachment_gallery);
    ImageView audioRecordAt = (ImageView) layout.findViewById(R.id.messages_attachment_record_audio);
    ImageView fotoAt = (ImageView) layout.findViewById(R.id.messages_attachment_photo);
    ImageView videoRecordAt = (ImageView) layout.findViewById(R.id.messages_attachment_record_video);
    galleryAt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d("Attachment: gallery");
        startImageGaleryChooseIntent();
        dismissAttachmentsActionsPopup();
      }
    });
    if (!mLockedAttachments) {
      audioRecordAt.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Log.d("Attachment: audio");
          startAudioRecordIntent();
          dismissAttachmentsActionsPopup();
        }
      });

      videoRecordAt.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Log.d("Attachment: video");
          startVideoRecordIntent();
          dismissAttachmentsActionsPopup();
        }
      });
    } else {
      View.OnClickListener notAllowed = new View.OnClickListener() {
        public void onClick(View v) {
          Toast tost = Toast.makeText(mContext, R.string.message_att_not_allowed, Toast.LENGTH_SHORT);
          tost.show();
        }
      };
      audioRecordAt.setOnClickListener(notAllowed);
      videoRecordAt.setOnClickListener(notAllowed);
    }

    fotoAt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d("Attachment: foto");
        startImageCaptureIntent();
        dismissAttachmentsActionsPopup();
      }
    });
  }

  /**
   * Any progress on any upload redraws the list; the refresh goes through mHandler because the
   * callback may arrive off the main thread.
   */
  @Override
  public void onProgressChanged(final Long id, int progress) {
    scheduleNotifyDataSetChangedOnMainThread();
  }

  private void scheduleNotifyDataSetChangedOnMainThread() {
    mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
  }

  /**
   * Inserts the emoticon text plus a space at the cursor or over the selection. The selection ends
   * may be reversed, for example start 7 and end 3, so min and max give the range 3 to 7.
   */
  @Override
  public void onEmotIconPicked(EmotIcons.Entry emotIcon) {
    Log.v("MessagesActivity onEmotIconPicked: " + emotIcon);

    int start = mMessageEditText.getSelectionStart();
    int end = mMessageEditText.getSelectionEnd();

    String emotString = emotIcon.emotString() + " ";
    mMessageEditText.getText().replace(Math.min(start, end), Math.max(start, end), emotString, 0, emotString.length());
  }

  /**
   * Reads the typing state from the INFO body and applies it only when the sender matches the
   * current address; anything other than "start" counts as stop.
   */
  @Override
  public void onSipInfo(String displayname, String body) {
    Log.d("MessagesActivity: " + body);
    try {
      // The offset 14 is the length of the opening tag. A body without the tags gives
      // substring(13, -1), which throws and is only logged.
      String state = body.substring(body.indexOf("<typing_state>") + 14, body.indexOf("</typing_state>"));
      if (displayname != null && displayname.equals(mAddress)) {
        if ("start".equals(state)) {
          mActivityTitle.setTitle(mName + " typing");
          mActivityTitle.startTyping();
        } else {
          mActivityTitle.setTitle(mName);
          mActivityTitle.stopTyping();
        }
      }
    } catch (Exception ex) {
      Log.e("MessagesActivity: ", ex);
    }

  };

  /**
   * getCurrentFocus may return null when no view has focus; the resulting exception is caught and
   * the keyboard stays as it is.
   */
  private void hideKeyboard() {
    try {
      InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      }
    } catch (Exception e) {
      Log.e("Problem hiding keyboard, will not hide", e);
    }
  };

  /**
   * Asks the window to show the soft keyboard by changing the soft input state; a failure is only
   * logged.
   */
  protected void showKeyboard() {
    try {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    } catch (Exception e) {
      Log.e("Problem showing keyboard, will not show", e);
    }
  };
}
