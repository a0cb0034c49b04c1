/*
 * Lists contacts that have at least one number of the intent's number types. A background thread
 * builds the list from the contacts repository into pooled entries and hands it to ContactsList.
 * The search text and the all/users toggle are passed to ContactsList as filters and reapplied
 * whenever entries are replaced or presence changes. A repository change triggers a reload, and
 * only the newest load is shown. A row click opens the contact, hands a number back, or in
 * transfer mode opens the contact's numbers and forwards the number chosen there.
 */
package com.dalromex.easicall.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.BaseDialerActivity;
import com.dalromex.easicall.dialer.NewCallingActivity;
import com.dalromex.easicall.sip.IOnSyncContactsListener;
import com.dalromex.easicall.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.ArrayList;

/**
 * The phone book: contacts with numbers, searched by the text typed above the list and filtered
 * between all contacts and those using the service. Started in a pick mode it hands a number back
 * (extra "uri") instead of opening the contact.
 */
public class ContactsActivity extends VippieActivity implements ContactsRepository.ContactsChangeListener {

	/**
	 * PICK_PHONE_NUMBER_FOR_ADD has no case of its own in the click handling, so there it opens
	 * the contact as NORMAL does.
	 */
	public enum Mode {
		NORMAL, PICK_PHONE_NUMBER, PICK_PHONE_NUMBER_FOR_TRANSFER, PICK_PHONE_NUMBER_FOR_ADD;

		private static final String EXTRA_MODE = "contacts_mode";

		/**
		 * NORMAL when the intent names no mode.
		 */
		public static Mode getModeFromIntent(Intent intent) {
			String mode = intent.getStringExtra(EXTRA_MODE);
			// valueOf throws IllegalArgumentException for a name that is not one of these
			// constants.
			return mode != null ? valueOf(mode) : NORMAL;
		}

		public void setupStartIntent(Intent intent) {
			intent.putExtra(EXTRA_MODE, name());
		}
	}

	private static final String EXTRA_TYPE_FILTER = "type_filter";
	private static final String EXTRA_NUMBER_TYPES_FILTER = "contact_number_types_filter";
	private static final int REQUEST_PICK_FOR_TRANSFER = 1;

	/**
	 * Replaced from each new intent; the row click handler reads it to choose what a click does.
	 */
	protected Mode mActivityMode = Mode.NORMAL;

	private ContactsList mContactsList;
	private EditText mSearch;
	private View mFilterAll;
	private View mFilterVippie;
	private int mNumberTypes;
	/**
	 * Entries come from this pool and go back to it in setEntries when a newer list replaces them.
	 */
	private final ContactEntryPool mEntryPool = new ContactEntryPool();
	/**
	 * Null until the first load is shown; applyFilter and the loading message both test this.
	 */
	private ContactEntry[] mEntries;
	/**
	 * Marks the newest load; a finished load whose thread is no longer this one is dropped.
	 */
	private Thread mLoadThread;
	private final ContactEntryHandler mEntryHandler = new ContactEntryHandler();

	public static void setMode(Mode mode, Intent intent) {
		mode.setupStartIntent(intent);
	}

	/**
	 * 0 lists all contacts, 1 only those using the service.
	 */
	public static void setTypeFilter(Intent intent, int typeFilter) {
		intent.putExtra(EXTRA_TYPE_FILTER, typeFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		mActivityMode = Mode.getModeFromIntent(getIntent());
		// Without the extra, numbers of every type count.
		mNumberTypes = getIntent().getIntExtra(EXTRA_NUMBER_TYPES_FILTER, ContactNumbers.ALL);

		mContactsList = (ContactsList) findViewById(R.id.contacts_view);
		mContactsList.setNumberTypesFilter(mNumberTypes);
		if (mActivityMode != Mode.NORMAL) {
			setContactsViewForPick();
		}

		mSearch = (EditText) findViewById(R.id.contacts_search);
		mSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				applyFilter();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mFilterAll = findViewById(R.id.contacts_filter_all);
		mFilterVippie = findViewById(R.id.contacts_filter_vippie);
		View.OnClickListener filterListener = new View.OnClickListener() {
			public void onClick(View v) {
				setVippieFilter(v == mFilterVippie);
			}
		};
		mFilterAll.setOnClickListener(filterListener);
		mFilterVippie.setOnClickListener(filterListener);
		// Without the extra the value is 0, so the all-contacts filter is selected.
		setVippieFilter(getIntent().getIntExtra(EXTRA_TYPE_FILTER, 0) == 1);

		// Registered for the activity's whole life and unregistered in onDestroy.
		VippieApplication.getContactsRepository().registerListener(this);
		loadContacts();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent. Only the mode is re-read; the
		// filters set in onCreate stay.
		setIntent(intent);
		mActivityMode = Mode.getModeFromIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Presence and sync callbacks only redraw, so they are listened to just while the screen
		// is in front.
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mPresenceListener);
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().addContactListener(mPresenceListener);
		mContactsList.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mPresenceListener);
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeContactListener(mPresenceListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		VippieApplication.getContactsRepository().unregisterListener(this);
		// With no current load thread, a load still running finds no match and its result is
		// dropped.
		mLoadThread = null;
		super.onDestroy();
	}

	protected int getContentViewResId() {
		return R.layout.contacts;
	}

	/**
	 * Rows drop their actions icon, as a number is being picked.
	 */
	protected void setContactsViewForPick() {
		mContactsList.setContactsViewForPick();
	}

	private void setVippieFilter(boolean vippieOnly) {
		mFilterAll.setSelected(!vippieOnly);
		mFilterVippie.setSelected(vippieOnly);
		mContactsList.setVippieFilter(vippieOnly);
		applyFilter();
	}

	private void applyFilter() {
		// Before the first load there is nothing to filter; setEntries calls this once entries
		// arrive.
		if (mEntries != null) {
			mContactsList.setFilter(mSearch.getText().toString());
		}
	}

	@Override
	public void onContacsChanged() {
		// The callback may come on another thread, and loadContacts touches views.
		runOnUiThread(new Runnable() {
			public void run() {
				loadContacts();
			}
		});
	}

	/**
	 * Builds the entries of the contacts that have a number of the wanted types off the UI thread;
	 * only the latest load is shown.
	 */
	private void loadContacts() {
		// On later reloads the old list stays visible until the new one is ready.
		if (mEntries == null) {
			mContactsList.setMessage(R.string.msg_loading);
		}
		mLoadThread = new Thread() {
			@Override
			public void run() {
				Contact[] contacts = VippieApplication.getContactsRepository().fetch();
				final ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
				if (contacts != null) {
					for (Contact contact : contacts) {
						// A contact without a number of the wanted types gets no row.
						if (ContactNumbers.getNumbersCount(contact, mNumberTypes) > 0) {
							entries.add(mEntryPool.request(contact, mEntryHandler));
						}
					}
				}
				final Thread thread = this;
				runOnUiThread(new Runnable() {
					public void run() {
						// If load A is still running when load B starts, mLoadThread is B. When A
						// finishes, the test fails and only B's entries are shown.
						if (mLoadThread == thread) {
							setEntries(entries.toArray(new ContactEntry[entries.size()]));
						}
					}
				});
			}
		};
		mLoadThread.start();
	}

	private void setEntries(ContactEntry[] entries) {
		// The previous entries go back to the pool before the new array replaces them.
		mEntryPool.releaseEntries(mEntries);
		mEntries = entries;
		mContactsList.setContacts(entries);
		mContactsList.setMessage((String) null);
		// The current search text is applied to the new list.
		applyFilter();
	}

	protected void contactDetails(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra(ContactInfoActivity.EXTRA_CONTACT_ID, contact.getId());
		// The contact screen is given the same mode, so it knows whether a number is being picked.
		mActivityMode.setupStartIntent(intent);
		startActivity(intent);
	}

	/**
	 * The contact's screen hands the chosen number back; see onActivityResult.
	 */
	protected void contactDetailsForTransfer(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra(ContactInfoActivity.EXTRA_CONTACT_ID, contact.getId());
		mActivityMode.setupStartIntent(intent);
		// Only the numbers panel is shown, as a number is all that is wanted back.
		ContactInfoActivity.setVisiblePanelsInStartIntent(intent, ContactInfoActivity.PANEL_NUMBERS);
		startActivityForResult(intent, REQUEST_PICK_FOR_TRANSFER);
	}

	/**
	 * A number picked for a transfer goes back to the caller, or, when nobody waits for a result,
	 * to the calling screen as ACTION_GET_NUMBER.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_FOR_TRANSFER && resultCode == RESULT_OK && data != null) {
			// Non-null when this screen was started for a result, so the number goes straight back
			// through setResult.
			if (getCallingActivity() != null) {
				setResult(RESULT_OK, data);
			} else {
				Uri uri = (Uri) data.getParcelableExtra("uri");
				Intent intent = new Intent(this, NewCallingActivity.class);
				intent.setAction(BaseDialerActivity.ACTION_GET_NUMBER);
				intent.putExtra(BaseDialerActivity.EXTRA_NUMBER, uri.getUriString());
				// An existing call screen is brought to the front with the number instead of a new
				// one being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * One number is handed back at once; among several the user chooses.
	 */
	private void pickNumber(Contact contact) {
		final ContactNumbers numbers = new ContactNumbers();
		numbers.init(this, contact, mNumberTypes);
		final Uri[] uris = numbers.getUri();
		// With no number nothing happens, and the screen stays open.
		if (uris.length == 1) {
			returnNumber(uris[0]);
		} else if (uris.length > 1) {
			VippieApplication.showContactNumbersDialog(this, contact.getDisplayName(), numbers.getLabels(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// item is the position of the chosen label, used as the index into
							// uris.
							returnNumber(uris[item]);
						}
					});
		}
	}

	private void returnNumber(Uri uri) {
		Intent data = new Intent();
		data.putExtra("uri", uri);
		// The caller reads the chosen number from the "uri" extra.
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Filters and redraws the rows when a contact's presence changes or a number is found to be a
	 * user's (or no longer).
	 */
	private final PresenceListener mPresenceListener = new PresenceListener();

	/**
	 * One object serves both the presence and the sync callbacks; each posts itself to the UI
	 * thread.
	 */
	private class PresenceListener implements ISipPresenceManager.ISipPresenceListener, IOnSyncContactsListener, Runnable {

		public void run() {
			applyFilter();
			mContactsList.notifyDataSetChanged();
		}

		public void onPresenceChanged(SipUri uri, int status, String text) {
			runOnUiThread(this);
		}

		public void onAllPresencesChanged() {
			runOnUiThread(this);
		}

		/**
		 * Permission and avatar changes do not alter rows here, so they are ignored.
		 */
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {
		}

		public void onPresenceHasAlc(SipUri uri, String avatarLastChange) {
		}

		public void onSynchronizedContactsChanged(String login) {
			runOnUiThread(this);
		}

		public void onSipContactsSyncInited() {
		}
	}

	private class ContactEntryHandler implements IRegularContactEntryHandler,
			IImageRepository.IImageRepositoryCallback<Contact> {

		@Override
		public void onContactEntryClick(ContactEntry contactEntry) {
			Contact contact = ((RegularContactEntry) contactEntry).getContact();
			// NORMAL and PICK_PHONE_NUMBER_FOR_ADD fall to the default and open the contact's
			// details.
			switch (mActivityMode) {
			case PICK_PHONE_NUMBER:
				pickNumber(contact);
				break;
			case PICK_PHONE_NUMBER_FOR_TRANSFER:
				contactDetailsForTransfer(contact);
				break;
			default:
				contactDetails(contact);
				break;
			}
		}

		@Override
		public void onContactButtonClick(Contact contact) {
			// The row's button opens details in every mode.
			contactDetails(contact);
		}

		@Override
		public Bitmap getAvatarBitmap(Contact contact) {
			// This handler is passed as the callback, and onImageReady redraws the list when the
			// photo arrives.
			return VippieApplication.getContactsRepository().getContactPhoto(contact, this);
		}

		@Override
		public void onImageReady(Contact contact, Bitmap bitmap) {
			// A null photo leaves the list as it is.
			if (bitmap != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						mContactsList.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public int getIconForContact(Contact contact) {
			return R.drawable.ic_list_contact;
		}

		@Override
		public int getDefaultIconForContact() {
			return R.drawable.ic_list_contact;
		}

		@Override
		public int getIconButtonIconForContact(Contact contact) {
			return R.drawable.ic_list_details;
		}

		@Override
		public boolean isPresenceSupported(Contact contact) {
			return true;
		}

		@Override
		public boolean isAvatarSupported(Contact contact) {
			return true;
		}

		@Override
		public void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
		}

		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item) {
			return false;
		}
	}
}
