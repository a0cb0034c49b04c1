/*
 * Screen that lists call-log entries, either the whole log or, when started with EXTRA_NUMBER,
 * only one number's entries with durations shown. Each load runs on a background EntriesFetchTask
 * thread that fetches by filter type, sums durations and merges consecutive entries from the same
 * number. The result goes through mHandler to the adapter on the UI thread. mViewType holds the
 * current filter and guards setEntries, so reloadEntries resets it to force a refetch. The
 * activity is registered as a call-log and contacts listener from onCreate to onDestroy, and as a
 * presence listener from onResume to onPause; each of these events refreshes the list.
 */
package com.dalromex.easicall.callslog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieListActivity;
import com.dalromex.easicall.contacts.ContactInfoActivity;
import com.dalromex.easicall.contacts.PhoneBookAddHandler;
import com.dalromex.easicall.dialer.widget.buttons.DialpadButton;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class CallsLogActivity extends VippieListActivity implements CallsLog.OnCallLogChangeListener, ContactsRepository.ContactsChangeListener {

	/**
	 * Request code passed to PhoneBookAddHandler and matched again in onActivityResult.
	 */
	public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 1;

    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";

	/**
	 * Filter types stored in mViewType; removeCurrentEntries and EntriesFetchTask map INCOMING,
	 * OUTGOING and MISSED to CallsLog type arguments 0, 1 and 2.
	 */
	private static final int ENTRIES_ALL = 0;
	private static final int ENTRIES_INCOMING = 1;
	private static final int ENTRIES_OUTGOING = 2;
	private static final int ENTRIES_MISSED = 3;
	/**
	 * Matches no filter, so setting mViewType to it makes the next setEntries call always start a
	 * fetch.
	 */
	private static final int ENTRIES_INVALID = -1;

	private static final int MENU_ITEM_DETAILS = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_CALL = 3;
	private static final int MENU_ITEM_SEND_MESSAGE = 4;
	private static final int MENU_ITEM_ADD = 5;
	
	/**
	 * Options-menu item ids, kept apart from the context-menu ids above by the menu they are added
	 * to.
	 */
	private static final int MANU_ID_VIEW = 0;
	private static final int MANU_ID_TOTAL_TIME = 1;
	private static final int MANU_ID_DELETE_ALL = 2;
	
	/**
	 * What codes for mHandler; EntriesFetchTask posts only MSG_SET_ENTRIES_EXT, which carries the
	 * total duration along with the entries.
	 */
	private static final int MSG_SET_ENTRIES = 0;
	private static final int MSG_SET_ENTRIES_EXT = 1;

	private CallsLog mCallLog;
	private CallsLogListAdapter mCallLogListAdapter;
	private int mViewType;
	/**
	 * Most recently started fetch thread; each new task joins it before fetching, so results reach
	 * the adapter in the order the requests were made.
	 */
	private Thread mEntriesFetchThread;
	private ImageButton mInOut;
	private ImageButton mMissed;
	private TextView mMessage;

    /**
     * Number this screen is limited to, or null for the full log; it is passed to every CallsLog
     * fetch and remove call.
     */
    private String mNumber;
    private boolean mShowButton;
    private boolean mShowDuration;
    private PhoneBookAddHandler mPhoneBookAddHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(R.string.calllog_title);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		setContentView(R.layout.callslog);
		
		mMessage = (TextView) findViewById(R.id.calllog_message);
		mInOut = (ImageButton) findViewById(R.id.call_log_filter_in_out);
		mMissed = (ImageButton) findViewById(R.id.call_log_filter_missed);
		DialpadButton.setVippieLikeFont(this, mMessage);
		registerForContextMenu(getListView());


        // With a number given, items have no details button, durations are shown, and tapping an
        // item calls defaultAction instead of opening details.
        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        if(mNumber != null) {
            mShowButton = false;
            mShowDuration = true;
        } else {
            mShowButton = true;
            mShowDuration = false;
        }
		// The item button opens details, except for voicemail entries, which have no details
		// screen.
		mCallLogListAdapter = new CallsLogListAdapter(this, mShowButton, mShowDuration) {
			public void onItemButtonClick(CallsLogEntry entry) {
				if( !isVoicemailEntry(entry) ) {
					details(entry);
				}
			}
		};

		setListAdapter(mCallLogListAdapter);
		setBottomBarOnClicKListeners();

		mCallLog = VippieApplication.getCallLog();
		mCallLog.registerListener(this);
		VippieApplication.getContactsRepository().registerListener(this);
		// The filter is set directly before reloadEntries, which swaps it for ENTRIES_INVALID so
		// that the fetch still starts.
		mViewType = ENTRIES_ALL;
		setBottomButtonSelected(R.id.call_log_filter_in_out);
		reloadEntries(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mPresenceListener);
		// Refetches on each resume, because presence and contact data may have changed while
		// paused; onCreate also loads, so the first start fetches twice.
		reloadEntries(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
        VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mPresenceListener);
	}

	private void setBottomBarOnClicKListeners() {
		mInOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setEntries does nothing if this filter is already active, so a repeat tap does
				// not refetch.
				setEntries(ENTRIES_ALL, false, true);
				setBottomButtonSelected(R.id.call_log_filter_in_out);
			}
		});
		mMissed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEntries(ENTRIES_MISSED, false, true);
				setBottomButtonSelected(R.id.call_log_filter_missed);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations from onCreate so the repositories stop calling back into a
		// destroyed activity.
		mCallLog.unregisterListener(this);
		VippieApplication.getContactsRepository().unregisterListener(this);
	}

	/**
	 * Keeps the two filter buttons mutually exclusive; any other id leaves both unchanged.
	 */
	private void setBottomButtonSelected(int id) {
		switch(id) {
		case R.id.call_log_filter_in_out:
			mInOut.setSelected(true);
			mMissed.setSelected(false);
			break;
		case R.id.call_log_filter_missed:
			mInOut.setSelected(false);
			mMissed.setSelected(true);
			break;
		}
	}

	public void onListItemClick(ListView parent, View v, int position, long id) {
		CallsLogEntry entry = mCallLogListAdapter.getCallsLogEntry(position);

		// mShowButton is false only when the screen is limited to one number.
		if(!mShowButton) {
			defaultAction(entry.getNumber());
		} else if(!isVoicemailEntry(entry)){
			details(entry);
		}
	}

	/**
	 * Voicemail is recognised only by its display name matching the localized voicemail string.
	 */
	private boolean isVoicemailEntry(CallsLogEntry entry) {
		return entry.getDisplayname().equals(getText(R.string.call_voicemail_displayname));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returns false without calling the superclass, so this class leaves the back key
			// unconsumed; onKeyUp does the same.
			handled = false;
			break;
		case KeyEvent.KEYCODE_CALL:
			// A negative position means no row has keyboard focus, so the call key is consumed
			// without calling.
			int index = getListView().getSelectedItemPosition();
			if (index >= 0) {
				CallsLogEntry entry = (CallsLogEntry)mCallLogListAdapter.getItem(index);
				if (entry != null) {
					makeCall(entry.getNumber());
				}
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = false;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, MANU_ID_VIEW, 0, getResources().getString(R.string.menu_view)).setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, MANU_ID_TOTAL_TIME, 0, getResources().getString(R.string.menu_total_duration)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MANU_ID_DELETE_ALL, 0, getResources().getString(R.string.menu_delete_all)).setIcon(android.R.drawable.ic_menu_delete);

		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem statItem = menu.findItem(MANU_ID_TOTAL_TIME);
		// Total duration is hidden for missed calls.
		statItem.setVisible(mViewType != ENTRIES_MISSED);
		
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch( item.getItemId() ) {
		case MANU_ID_VIEW: {
			view();
			break;
		}
		case MANU_ID_TOTAL_TIME: {
			totalTime();
			break;
		}
		case MANU_ID_DELETE_ALL: {
			deleteAll();
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}

		return handled;
	}

	/**
	 * The cast can fail when the menu was not opened from an adapter view; the menu is then left
	 * empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(e);
			return;
		}

		CallsLogEntry entry = (CallsLogEntry) getListAdapter().getItem(info.position);
		menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getDisplayname()));

		menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
		if (mShowButton) {
			menu.add(0, MENU_ITEM_DETAILS, 0, R.string.menu_details);
		}
		if (VersionManager.isMessagesSupported()) {
			menu.add(0, MENU_ITEM_SEND_MESSAGE, 0, R.string.menu_send_msg);
		}
		// Add to phonebook is offered only when looking up the display name gives back the default
		// contact name, meaning no matching contact was found.
		if (getString(R.string.contact_name_default).equals(
				VippieApplication.getDisplayName(VippieApplication.getContactsRepository().fetch(entry.getDisplayname(), true),
                        getString(R.string.contact_name_default)))) {
			menu.add(0, MENU_ITEM_ADD, 0, R.string.menu_add_to_phonebook);
		}
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		// Options-menu items carry no AdapterContextMenuInfo, so a null info sends the item to the
		// superclass instead of the context-menu switch.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null) {
			result = super.onMenuItemSelected(featureId, item);
		} else {
			CallsLogEntry entry = (CallsLogEntry) getListAdapter().getItem(info.position);
			switch (item.getItemId()) {
			case MENU_ITEM_CALL: {
				// The context-menu call passes the entry's display name as well and looks up a
				// server for the login, unlike the call-key path.
				makeCall(entry.getNumber(), entry.getDisplayname());
				break;
			}
			case MENU_ITEM_SEND_MESSAGE: {
				sendMessage(entry.getNumber(), entry.getDisplayname());
				break;
			}
			case MENU_ITEM_DETAILS: {
				if(!isVoicemailEntry(entry)) {
					details(entry);
				} 
				break;
			}
			case MENU_ITEM_DELETE: {
				deleteEntry(entry);
				break;
			}
			case MENU_ITEM_ADD: {
				// The display name gets "00" put in front before it is offered to the phonebook.
				contactAdd("00"+entry.getDisplayname());
				break;
			}
			default: result = super.onMenuItemSelected(featureId, item);
			}
		}
		return result;
	}
	
	/**
	 * Both change callbacks reload without the loading message, so the current rows stay visible
	 * until the new result arrives.
	 */
	public void onCallLogChanged() {
		reloadEntries(false);
	}
	
	public void onContacsChanged() {
		reloadEntries(false);
	}

	/**
	 * A null message hides the text view; any other string shows it.
	 */
	public void setMessage(String message) {
		if (message == null) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(message);
	}
	
	/**
	 * Resource id 0 means no message: the view is hidden and its text cleared.
	 */
	public void setMessage(int messageId) {
		if (messageId == 0) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(messageId == 0 ? null : getText(messageId));
	}

	private void defaultAction(String number) {
		// The number is used as both login and display name, with no server; handleNumber is given
		// mode 0 here, 1 in makeCall and 2 in sendMessage.
		SipUri uri = SipUri.create(number, null, number, "");
		VippieApplication.handleNumber(this, uri, 0);
		// recycle is called only after handleNumber has returned.
		uri.recycle();	
	}

	private void makeCall(String number) {
		SipUri uri = SipUri.create(number, null, number, "");
		VippieApplication.handleNumber(this, uri, 1);
		uri.recycle();
	}
	
	private void makeCall(String login, String displayname) {
		SipUri uri = SipUri.create(login, SipServersManager.getServerForLogin(login), displayname, "");
		// Logins starting with "int" go through makeGsmCall; all others go through makeCall.
		if (login.startsWith("int")) {
			VippieApplication.makeGsmCall(this, uri);
		} else {
			VippieApplication.makeCall(this, uri, false);
		}
		uri.recycle();
	}

	private void sendMessage(String number) {
		SipUri uri = SipUri.create(number, null, number, "");
		VippieApplication.handleNumber(this, uri, 2);
		uri.recycle();
	}
	
	private void sendMessage(String login, String displayname) {
		SipUri uri = SipUri.create(login, SipServersManager.getServerForLogin(login), displayname, "");
		VippieApplication.sendMessageWithLogin(this, uri);
		uri.recycle();
	}
	
	
	/**
	 * Sets the filter and starts a fetch only when the type changes; with showMessage the list is
	 * cleared and a loading text shown while the thread runs.
	 */
	private void setEntries(int type, boolean showMessage, boolean groupNearest) {
		if (mViewType != type) {
			mViewType = type;
			if (showMessage) {
				mCallLogListAdapter.setEntries(null);
				mMessage.setText(R.string.msg_loading);
				mMessage.setVisibility(View.VISIBLE);
			}

			// Synchronizing makes reading the previous thread and storing the new one a single
			// step, so every new task joins exactly the thread started before it.
			synchronized (this) {
				Thread currentThread = mEntriesFetchThread;
				mEntriesFetchThread = new Thread(new EntriesFetchTask(type, groupNearest, currentThread));
				mEntriesFetchThread.start();
			}
		}
	}

	private void details(CallsLogEntry entry) {
		// fetch is called with true, the same way the context menu looks up a contact, and its
		// result is used directly for the contact id.
		Contact contact = VippieApplication.getContactsRepository().fetch(entry.getDisplayname(), true);
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		intent.putExtra("extra_show_call_log", true);
		intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", entry.getDisplayname());
		intent.putExtra("extra_call_log_login", entry.getNumber());
		intent.putExtra("extra_call_log_displayname", entry.getDisplayname());
		// Passes every id merged into this row by groupNearestEntries, so the details screen
		// covers the whole group.
		intent.putExtra("extra_call_log_ids", getIdsAsArray(entry.getIdsGroup()));
		
		startActivity(intent);
	}

	/**
	 * Unboxes the list into a primitive array for the intent extra; an empty list gives an empty
	 * array.
	 */
	private long[] getIdsAsArray(ArrayList<Long> ids) {
		long[] returnIds = new long[ids.size()];
		for (int i=0; i<ids.size(); i++) {
			returnIds[i] = ids.get(i);
		}
		return returnIds;
	}

	private void view() {
		final String[] items = { getResources().getString(R.string.calllog_view_all),
				getResources().getString(R.string.calllog_view_incoming),
				getResources().getString(R.string.calllog_view_outgoing),
				getResources().getString(R.string.calllog_view_missed) };
		// Dialog index of the current filter; if mViewType is still ENTRIES_INVALID, selected
		// stays -1 and no choice is checked.
		int selected = ENTRIES_INVALID;
		switch (mViewType) {
		case ENTRIES_ALL: {
			selected = 0;
			break;
		}
		case ENTRIES_INCOMING: {
			selected = 1;
			break;
		}
		case ENTRIES_OUTGOING: {
			selected = 2;
			break;
		}
		case ENTRIES_MISSED: {
			selected = 3;
			break;
		}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calllog_view);
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					CallsLogActivity.this.setEntries(ENTRIES_ALL, false, true);
					break;
				case 1:
					CallsLogActivity.this.setEntries(ENTRIES_INCOMING, false, true);
					break;
				case 2:
					CallsLogActivity.this.setEntries(ENTRIES_OUTGOING, false, true);
					break;
				case 3:
					CallsLogActivity.this.setEntries(ENTRIES_MISSED, false, true);
					break;
				}
				// The dialog closes right after a choice; choosing the current filter does nothing
				// because setEntries ignores it.
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void totalTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calllog_total_duration)
		.setMessage(this.getTotalTime())
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteEntry(CallsLogEntry entry) {
		mCallLog.remove(entry);
	}

	private void deleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through Yes or No.
		builder.setMessage(R.string.calllog_confimr_delete_all).setCancelable(false)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Removes only what the current filter covers, then reloads at once because the
				// list shows nothing new until a fetch runs.
				removeCurrentEntries();
				reloadEntries(false);
			}
		})
		.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeCurrentEntries() {
		
		// Mirrors the type mapping in EntriesFetchTask.run, so Delete All removes exactly the
		// entries of the current view.
		switch (mViewType) {
		case ENTRIES_ALL: {
			mCallLog.remove(mNumber);
			break;
		}
		case ENTRIES_INCOMING: {
			mCallLog.remove(0, mNumber);
			break;
		}
		case ENTRIES_OUTGOING: {
			mCallLog.remove(1, mNumber);
			break;
		}
		case ENTRIES_MISSED: {
			mCallLog.remove(2, mNumber);
			break;
		}
		}
	}

	/**
	 * Splits the adapter's summed duration, treated as seconds, into hours, minutes and seconds;
	 * for example 3725 gives 1 h, then 125 left, so 2 m 5 s, shown as "01:02:05".
	 */
	private String getTotalTime() {
		long time = mCallLogListAdapter.getTotalTime();
		// Hours are not capped at 24, so long totals show more than two hour digits.
		int h = (int) (time / 3600);
		time = time % 3600;
		int m = (int) (time / 60);
		int s = (int) (time % 60);
		return String.format("%02d:%02d:%02d", h, m, s);
	}

	private void reloadEntries(boolean showMessage) {
		// Saves the current filter before setting mViewType to INVALID, so the change check in
		// setEntries passes and the same filter is fetched again.
		final int type = mViewType;
		mViewType = ENTRIES_INVALID;
		setEntries(type, showMessage, true);
	}

    /**
     * Runs on its own thread: waits for the previous fetch, loads entries for one filter, sums
     * their durations and groups them, then hands the result to mHandler.
     */
    private class EntriesFetchTask implements Runnable {
        private int mType;
        private boolean mGroupNearest;
        private Thread mPreviousThread;

        public EntriesFetchTask(int type, boolean groupNearest, Thread previousThread) {
            mType = type;
            mGroupNearest = groupNearest;
            mPreviousThread = previousThread;
        }

        public void run() {
            waitForPreviousThreadToFinish();
            // Stays null for any type other than the four filters; the collection then holds null,
            // and updateMessage shows the empty-list text.
            CallsLogEntry[] entries = null;
            switch (mType) {
                case ENTRIES_ALL: {
                    entries = mCallLog.fetch(mNumber);
                    break;
                }
                case ENTRIES_INCOMING: {
                    entries = mCallLog.fetch(0, mNumber);
                    break;
                }
                case ENTRIES_OUTGOING: {
                    entries = mCallLog.fetch(1, mNumber);
                    break;
                }
                case ENTRIES_MISSED: {
                    entries = mCallLog.fetch(2, mNumber);
                    break;
                }
            }
            long totalTime = 0;
            if (entries != null) {
                // The total is summed before grouping, so it covers every call and not only the
                // rows left after merging.
                totalTime = calculateTotalTime(entries);
                // groupNearestEntries reads entries[0], so an empty array is skipped.
                if (mGroupNearest && entries.length>0) {
                    entries = groupNearestEntries(entries);
                }
            }
            final CallsLogListAdapter.CallsLogEntryCollection collection = new CallsLogListAdapter.CallsLogEntryCollection(entries, totalTime);
            // The adapter is changed only from mHandler's handleMessage, never from this
            // background thread.
            final Message message = mHandler.obtainMessage(MSG_SET_ENTRIES_EXT, collection);
            mHandler.sendMessage(message);

        }

		private long calculateTotalTime(CallsLogEntry[] entries) {
			long time = 0;
			if (entries != null) {
				for (CallsLogEntry e : entries) {
					time += e.getDuration();
				}
			}
			return time;
		}

		/**
		 * Joining makes fetches finish in start order, so an older result never overwrites a newer
		 * one; an interrupt is printed and the fetch goes on.
		 */
		private void waitForPreviousThreadToFinish() {
			if (mPreviousThread != null) {
				try {
					mPreviousThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/*
		    Attach calls to the same number to the previous one.
		    Used during display
		 */
		private CallsLogEntry[] groupNearestEntries(CallsLogEntry[] entries) {
			// Merges runs of consecutive entries with equal numbers into the first entry of each
			// run, adding to its group count and id list. For numbers A, A, B, A the result is
			// three rows, A(2), B(1), A(1); only neighbouring entries merge. The first entry of
			// each run is changed in place, and every entry, even one standing alone, gets a count
			// and its own id.
			int tempEntriesCount = 0;
			CallsLogEntry[] tempEntries = new CallsLogEntry[entries.length];
			tempEntries[0] = entries[0];
			tempEntries[0].incrementGroupCount();
			tempEntries[0].addIdToGroup(entries[0].getId());
			tempEntriesCount++;
			for(int i=1; i<entries.length; i++) {
				if (tempEntries[tempEntriesCount-1].getNumber().equals(entries[i].getNumber())) {
					tempEntries[tempEntriesCount-1].incrementGroupCount();
					tempEntries[tempEntriesCount-1].addIdToGroup(entries[i].getId());
				} else {
					tempEntries[tempEntriesCount] = entries[i];
					tempEntries[tempEntriesCount].incrementGroupCount();
					tempEntries[tempEntriesCount].addIdToGroup(entries[i].getId());
					tempEntriesCount++;
				}
			}

			// Copies the filled part of the oversized working array into an array of exactly the
			// group count.
			CallsLogEntry[] returnEntries = new CallsLogEntry[tempEntriesCount];
			for(int i=0; i<tempEntriesCount; i++) {
				returnEntries[i] = tempEntries[i];
			}
			return returnEntries;    	
		}
    }

	/**
	 * Created as a field while the activity is built, so its messages and posted runnables run on
	 * the thread that creates the activity, where the adapter and views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_ENTRIES: {
				CallsLogEntry[] entries = (CallsLogEntry[]) msg.obj;
				mCallLogListAdapter.setEntries(entries);
				updateMessage(entries);
				break;
			}
			case MSG_SET_ENTRIES_EXT: {
				CallsLogListAdapter.CallsLogEntryCollection collection = (CallsLogListAdapter.CallsLogEntryCollection) msg.obj;
				mCallLogListAdapter.setEntriesExt(collection);
				updateMessage(collection.getEntries());
				break;
			}
			}
		}

		// An empty or null list shows the empty text; otherwise the label names the filtered
		// number, or is hidden when showing the full log.
		private void updateMessage(CallsLogEntry[] entries) {
			if (entries == null || entries.length <= 0) {
				setMessage(R.string.calllog_empty_list);
			} else {
                if(mNumber!=null) {
                    setMessage(VippieApplication.getDisplayName(mNumber));
                }  else {
                    setMessage((String)null);
                }
            }
		}
	};

	/**
	 * Any presence change only redraws the current rows, without refetching, so updated status
	 * shows on entries already loaded.
	 */
	private ISipPresenceManager.ISipPresenceListener mPresenceListener = new SipPresenceListener();
	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {
		public void onPresenceChanged(SipUri uri, int presenceStatus, String presenceText) {
			// Presence callbacks are passed through mHandler.post so notifyDataSetChanged runs on
			// the handler's thread.
			mHandler.post(new Runnable() {
				public void run() {
					mCallLogListAdapter.notifyDataSetChanged();
				}
			});
		}

		public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {
		}

        @Override
        public void onPresenceHasAlc(SipUri uri, String alc) {
        }

        public void onAllPresencesChanged() {
            mHandler.post(new Runnable() {
                public void run() {
                    mCallLogListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


	private void contactAdd(String number) {
		if( number != null ) {
			// A new handler is kept in the field so that onActivityResult can hand the picked
			// contact to the same one.
			mPhoneBookAddHandler = new PhoneBookAddHandler();
			mPhoneBookAddHandler.addToPhonebook(this, number, REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD: {
			// Guards against a result arriving while no add-to-phonebook request has been started
			// from this instance.
			if( mPhoneBookAddHandler != null ) {
				mPhoneBookAddHandler.handleContactPicked(this, resultCode, data);
			}
			break;
		}
		}
	}
}
