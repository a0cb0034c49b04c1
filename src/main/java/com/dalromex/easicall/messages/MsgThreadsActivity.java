/*
 * Shows the list of message threads, loads it off the UI thread, and keeps it current. On resume
 * it registers itself as a message-repository listener and a SIP presence listener. It then starts
 * a SetEntriesThread, which fetches the threads of each supported type, tags each thread with its
 * phone-book contact, and posts the result to mHandler; mHandler fills mThreadsList and shows the
 * empty-list text when no rows remain. A repository change reloads only that type through
 * SetEntriesOfTypeThread, while presence and image callbacks only ask the list to redraw. A long
 * press opens a context menu that depends on the thread type, and a tap opens MessagesActivity for
 * that thread.
 */
package com.dalromex.easicall.messages;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.PhoneBookAddHandler;
import com.dalromex.easicall.contacts.XmppContactActivity;
import com.dalromex.easicall.dialer.widget.buttons.DialpadButton;
import com.dalromex.easicall.messages.widget.MessageThreadsList;
import com.dalromex.easicall.service.xmpp.IXmppContactsRepository;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppError;
import com.dalromex.easicall.service.xmpp.XmppException;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.dalromex.easicall.service.xmpp.core.XmppContactsRepository;
import com.dalromex.easicall.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Vector;

public class MsgThreadsActivity extends VippieActivity implements android.view.View.OnClickListener,
        IMessagesRepository.IMessagesRepositoryChangeListener
{
    /**
     * Ids of the context menu items; onMenuItemSelected switches on them, so each must stay
     * distinct.
     */
    private static final int MENU_ITEM_CALL = 0;
    private static final int MENU_ITEM_DELETE = 1;
    private static final int MENU_ITEM_ADD_XMPP_CONTACT = 2;
    private static final int MENU_ITEM_ADD = 3;

    /**
     * Codes for mHandler: the worker threads send the first two, and the listeners send the third.
     */
    private static final int MSG_SET_ENTRIES = 0;
    private static final int MSG_SET_ENTRIES_MULTI = 1;
    private static final int MSG_NOTIFY_DATA_SET_CHANGED = 2;

    /**
     * Static, so it is shared by every instance: it is set in onResume, cleared in onPause, and
     * read through isRunning().
     */
    private static boolean sRunning = false;

    /**
     * Built lazily by getSupportedMessageTypes and shared by all instances; it lists the types a
     * full reload fetches.
     */
    private static int[] mSupportedMessageTypes;

    /**
     * Built as a field initializer on the main thread, so messages posted by the worker threads
     * are handled on the UI thread, where mThreadsList may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_ENTRIES:
                    handleSingleTypeEntries(msg);
                    break;
                case MSG_SET_ENTRIES_MULTI:
                    handleMultiTypesEntries(msg);
                    break;
                case MSG_NOTIFY_DATA_SET_CHANGED:
                    mThreadsList.notifyDataSetChanged();
                    break;
            }
        }

        @SuppressWarnings("unchecked")
        private void handleSingleTypeEntries(Message msg) {
            // arg1 holds the type and obj holds the Vector, as packed by SetEntriesOfTypeThread;
            // obj is null when the repository returned null.
            int type = msg.arg1;
            Vector<MessagesThread> threads = (Vector<MessagesThread>) msg.obj;

            // Replaces only the rows of this type; the rows of other types stay as they were.
            mThreadsList.setEntries(type, threads);

            // size() counts every type, so the empty-list text appears only when all types are
            // empty.
            if (mThreadsList.size() == 0) {
                setMessage(R.string.messages_empty_list);
            } else {
                setMessage(null);
            }
        }

        @SuppressWarnings("unchecked")
        private void handleMultiTypesEntries(Message msg) {
            // Keys are message types; every supported type has a key, even when its vector is
            // null.
            SparseArray<Vector<MessagesThread>> threadsMap = (SparseArray<Vector<MessagesThread>>) msg.obj;

            for (int i = 0; i < threadsMap.size(); i++) {
                int key = threadsMap.keyAt(i);
                mThreadsList.setEntries(key, threadsMap.get(key));
            }

            if (mThreadsList.size() == 0) {
                setMessage(R.string.messages_empty_list);
            } else {
                setMessage(null);
            }
        }
    };

    private MessageThreadsList mThreadsList;
    private TextView mMessage;
    private LinearLayout mEmptySection;
    private ImageButton mNewMessageButton;
    /**
     * Only the most recent workers are kept; starting a new one detaches the previous one's
     * handler.
     */
    private SetEntriesThread mSetEntriesThread;
    private SetEntriesOfTypeThread mSetEntriesOfTypeThread;

    /**
     * Passed to PhoneBookAddHandler and matched in onActivityResult; the XMPP contact screen uses
     * request code 101 instead.
     */
    public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 1;
    /**
     * Replaced on each "add to phone book" choice and kept so that onActivityResult can hand it
     * the picked contact.
     */
    private PhoneBookAddHandler mPhoneBookAddHandler;
    /**
     * Forwards XMPP contact, presence and vCard events to mHandler as list redraws.
     */
    private IXmppContactsRepository.IXmppContactsRepositoryListener mXmppContactsListener = new XmppContactsListener();
    private IMessagesRepository mMessageRepository;
    /**
     * Final, so that onDestroy flags the same instance the list was given in onCreate.
     */
    private final ImageReadyCallback mImageReadyCallback = new ImageReadyCallback();
    /**
     * Posts list redraws when SIP presence changes; it is added in onResume and removed in
     * onPause.
     */
    private ISipPresenceManager.ISipPresenceListener mPresenceListener = new SipPresenceListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.messages_title);
        setContentView(R.layout.messages_threads);

        mMessage = (TextView) findViewById(R.id.messages_message);
        DialpadButton.setVippieLikeFont(this, mMessage);

        mEmptySection = (LinearLayout) findViewById(R.id.messages_threads_empty_section);
        mEmptySection.setOnClickListener(this);

        mNewMessageButton = (ImageButton) findViewById(R.id.btn_messages_new);
        mNewMessageButton.setOnClickListener(this);

        mThreadsList = (MessageThreadsList) findViewById(R.id.messages_threads_list);
        // A tap opens the thread's conversation through showMessagesThread.
        mThreadsList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        MessagesThread thread = mThreadsList.getItem(position);
                        showMessagesThread(thread);
                    }
                }
        );

        mThreadsList.setImageReadyCallback(mImageReadyCallback);

        // Cached, so that onResume and onPause register and unregister on the same repository
        // instance.
        mMessageRepository = VippieApplication.getMessagesRepository();

        registerForContextMenu(mThreadsList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered before the reload starts, so a repository change during the
        // fetch still triggers another reload.
        mMessageRepository.registerListener(this);
        VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mPresenceListener);
        // true clears the list and shows the loading text until the worker reports back.
        setEntries(true);
        sRunning = true;
    }

    @Override
    protected void onPause() {
        // Removes both listeners that onResume added, so no callbacks arrive while the screen is
        // paused.
        mMessageRepository.unregisterListener(this);
        VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mPresenceListener);
        super.onPause();

        sRunning = false;
    }

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    protected void onDestroy() {
        // Later image results are then ignored and post no redraws for the torn-down list.
        mImageReadyCallback.destroy();
        unregisterForContextMenu(mThreadsList);
        mThreadsList = null;

        // A worker still running finishes its fetch but sends nothing, because it reads mHandler
        // once at the end.
        if (mSetEntriesOfTypeThread != null) {
            mSetEntriesOfTypeThread.setHandler(null);
        }
        mSetEntriesOfTypeThread = null;

        if (mSetEntriesThread != null) {
            mSetEntriesThread.setHandler(null);
        }
        mSetEntriesThread = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;

        // Call is consumed here. Back returns false without calling super, so the superclass key
        // handling is skipped for Back on both key down and key up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                returnValue = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                returnValue = false;
                break;
            default:
                returnValue = super.onKeyDown(keyCode, event);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnValue;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnValue = false;
                break;
            default:
                returnValue = super.onKeyUp(keyCode, event);
                break;
        }

        return returnValue;
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // If menuInfo is not an adapter info, the error is logged and no menu is built.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(e);
            return;
        }

        MessagesThread entry = (MessagesThread) mThreadsList.getAdapter().getItem(info.position);

        menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getAddress()));

        // Threads of any other type get only the header title and no items.
        switch (entry.getType()) {
            case 0: // SMS
                addSmsThreadSpecificMenuItems(menu, entry);
                break;
            case 1: // XMPP
                addXmppThreadSpecificMenuItems(menu, entry);
                break;
        }
    }

    private void addSmsThreadSpecificMenuItems(ContextMenu menu, MessagesThread entry) {
        menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);

        String address = entry.getAddress();
        // The add item appears only when the resolved display name equals the default name passed
        // in as the fallback.
        Contact contact = VippieApplication.getContactsRepository().fetch(address, true);

        if (getString(R.string.contact_name_default)
                .equals(VippieApplication.getDisplayName(contact, getString(R.string.contact_name_default)))) {
            menu.add(0, MENU_ITEM_ADD, 0, R.string.menu_add_to_phonebook);
        }
    }

    private void addXmppThreadSpecificMenuItems(ContextMenu menu, MessagesThread entry) {
        String jid = entry.getAddress();

        try {
            // The add item is offered only when the XMPP repository has no contact for this jid.
            // Any exception is logged and the add item is left out, but Delete is still added.
            XmppContact contact = VippieApplication.getXmppManager().getContactsRepository().getContact(jid);
            if (contact == null) {
                menu.add(0, MENU_ITEM_ADD_XMPP_CONTACT, 0, R.string.menu_add_xmpp_contact);
            }
        } catch (Exception e) {
            Log.w(e);
        }
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        MessagesThread entry;
        String address;
        boolean returnValue = true;

        // A null menu info means the item did not come from this list's context menu, so it goes
        // to super.
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            returnValue = super.onMenuItemSelected(featureId, item);
        } else {
            entry = (MessagesThread) mThreadsList.getAdapter().getItem(info.position);

            switch (item.getItemId()) {
                case MENU_ITEM_CALL:
                    Log.d("MessagesActivity: ContextMenu: Call");
                    makeCall(entry);
                    break;
                case MENU_ITEM_DELETE:
                    Log.d("MessagesActivity: ContextMenu: Delete");
                    deleteMessages(entry);
                    break;
                case MENU_ITEM_ADD_XMPP_CONTACT:
                    addXmppContact(entry);
                    break;
                case MENU_ITEM_ADD:
                    // Prefixes "00" to the thread address; for example, "4412345" becomes
                    // "004412345" before the phone-book add starts.
                    address = "00" + entry.getAddress();
                    contactAdd(address);
                    break;
                default:
                    returnValue = super.onMenuItemSelected(featureId, item);
                    break;
            }
        }

        return returnValue;
    }

    private void addXmppContact(MessagesThread entry) {
        String jid = entry.getAddress();

        showAddXmppContactActivity(jid);
    }

    private void showAddXmppContactActivity(String jid) {
        Intent intent = new Intent(this, XmppContactActivity.class);
        // Uses request code 101; onActivityResult reads the "contact" extra back under the same
        // code.
        XmppContactActivity.setupStartIntent(intent, 101);

        if (jid != null) {
            intent.putExtra("jid", jid);
        }

        startActivityForResult(intent, 101);
    }

    private void makeCall(MessagesThread thread) {
        String address = thread.getAddress();
        // The login of the last message picks the route: logins starting with "int" go to a GSM
        // call, and others go to makeCall. A null address or an empty login places no call.
        String login = thread.getLastMessage().getLogin();

        if (address != null && !"".equals(login)) {
            SipUri sipUri = SipUri.create(login, "", address, "");
            if (login.startsWith("int")) {
                VippieApplication.makeGsmCall(this, sipUri);
            } else {
                VippieApplication.makeCall(this, sipUri, true);
            }
            // The SipUri built here is released once the call request has been handed off.
            sipUri.recycle();
        }
    }

    private void deleteMessages(MessagesThread thread) {
        IMessagesRepository messagesRepository;
        String address;

        address = thread.getAddress();
        if (address != null) {
            try {
                messagesRepository = VippieApplication.getMessagesRepository();
                // Removes the thread's messages by type and address; any failure is only logged.
                messagesRepository.remove(thread.getType(), address);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * When showMessage is false, as for repository callbacks, the current rows stay visible during
     * the reload.
     */
    private void setEntries(int type, boolean showMessage) {
        if (showMessage) {
            // Passing null clears only this type's rows before the loading text is shown.
            mThreadsList.setEntries(type, null);
            mMessage.setText(R.string.msg_loading);
            setMessageSectionVisibility(View.VISIBLE);
        }
        startSetEntriesOfTypeThread(type);
    }

    /**
     * Synchronized around the swap of mSetEntriesOfTypeThread. Detaching the old worker means
     * that, of overlapping reloads, only the newest one delivers its result.
     */
    private synchronized void startSetEntriesOfTypeThread(int type) {
        if (mSetEntriesOfTypeThread != null) {
            mSetEntriesOfTypeThread.setHandler(null);
        }
        mSetEntriesOfTypeThread = new SetEntriesOfTypeThread(type);
        mSetEntriesOfTypeThread.setHandler(mHandler);
        mSetEntriesOfTypeThread.start();
    }

    /**
     * Only type 0 is listed, so a full reload fetches SMS threads; other types reach the list only
     * through onMessageRepositoryChanged.
     */
    private static int[] getSupportedMessageTypes() {
        if (mSupportedMessageTypes == null) {
            mSupportedMessageTypes = new int[] {
                    0, // SMS
            };
        }
        return mSupportedMessageTypes;
    }

    /**
     * A full reload: with showMessage true, every type's rows are cleared and the loading text is
     * shown.
     */
    private void setEntries(boolean showMessage) {
        if (showMessage) {
            mThreadsList.removeAllEntries();
            mMessage.setText(R.string.msg_loading);
            setMessageSectionVisibility(View.VISIBLE);
        }
        startSetEntriesThread();
    }

    private void setMessageSectionVisibility(int visibility) {
        mEmptySection.setVisibility(visibility);
    }

    /**
     * Works the same way as startSetEntriesOfTypeThread, but for the full reload.
     */
    private synchronized void startSetEntriesThread() {
        if (mSetEntriesThread != null) {
            mSetEntriesThread.setHandler(null);
        }
        mSetEntriesThread = new SetEntriesThread();
        mSetEntriesThread.setHandler(mHandler);
        mSetEntriesThread.start();
    }

    /**
     * A static nested class, so it holds no reference to the activity; its only link back is
     * mHandler, which is set to null to cancel delivery.
     */
    private static class SetEntriesThread extends Thread {
        private Handler mHandler;

        public SetEntriesThread() {
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            SparseArray<Vector<MessagesThread>> threadsMap = new SparseArray<Vector<MessagesThread>>(4);

            for (int type : getSupportedMessageTypes()) {
                Vector<MessagesThread> threads = fetchThreads(type);
                threadsMap.put(type, threads);
            }

            // Read once into a local, so a concurrent setHandler(null) between the check and the
            // send cannot leave a null handler in use.
            Handler handler = mHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(MSG_SET_ENTRIES_MULTI, threadsMap);
                handler.sendMessage(message);
            }
        }

        /**
         * Looks up each thread's phone-book contact on this worker thread and stores it as the
         * thread's tag.
         */
        private Vector<MessagesThread> fetchThreads(int type) {
            IMessagesRepository repo = VippieApplication.getMessagesRepository();
            Vector<MessagesThread> threads = repo.fetchThreads(type);

            if (threads != null) {
                for (MessagesThread thread : threads) {
                    Contact contact = VippieApplication.getContactsRepository().fetch(thread.getAddress(), true);
                    thread.setTag(contact);
                }
            }

            return threads;
        }
    }

    /**
     * Reloads a single type and returns the type in arg1 with MSG_SET_ENTRIES. Contacts are tagged
     * the same way as in SetEntriesThread.
     */
    private static class SetEntriesOfTypeThread extends Thread {
        private int mType;
        private Handler mHandler;

        public SetEntriesOfTypeThread(int type) {
            mType = type;
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            int type = mType;
            IMessagesRepository repo = VippieApplication.getMessagesRepository();
            Vector<MessagesThread> threads = repo.fetchThreads(type);

            if (threads != null) {
                for (MessagesThread thread : threads) {
                    Contact contact = VippieApplication.getContactsRepository().fetch(thread.getAddress(), true);
                    thread.setTag(contact);
                }
            }

            // Read once, for the same reason as in SetEntriesThread.run.
            Handler handler = mHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(MSG_SET_ENTRIES, type, 0, threads);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Passes the address, the type and the last message's login; a null thread does nothing.
     */
    protected void showMessagesThread(MessagesThread thread) {
        if (thread != null) {
            Intent intent = new Intent(this, MessagesActivity.class);
            intent.putExtra("EXTRA_ADDRESS", thread.getAddress());
            intent.putExtra("MESSAGES_TYPE", thread.getType());
            intent.putExtra("EXTRA_LOGIN", thread.getLastMessage().getLogin());
            startActivity(intent);
        }
    }

    /**
     * A null message hides the section; any other text shows it.
     */
    protected void setMessage(String message) {
        if (message == null) {
        	setMessageSectionVisibility(View.GONE);
        } else {
        	setMessageSectionVisibility(View.VISIBLE);
        }
    	
        mMessage.setText(message);
    }

    protected void setMessage(int messageId) {
        // 0 hides the section and clears the text.
        if (messageId == 0) {
        	setMessageSectionVisibility(View.GONE);
        } else {
        	setMessageSectionVisibility(View.VISIBLE);
        }
        
        mMessage.setText(messageId == 0 ? null : getText(messageId));
    }

    public void onClick(View v) {
        // Both the new-message button and the empty-list section open a blank compose screen of
        // type 0.
        if (v == mNewMessageButton || v == mEmptySection) {
            startNewMessageComposeActivity(0);
        }
    }

    /**
     * Offers type 0 or type 1 for a new message and closes itself after the choice.
     */
    private void showMessageTypeDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.message_type_dialog);
        dialog.setTitle(R.string.message_type_dialog_title);

        Button buttonSip = (Button)dialog.findViewById(R.id.message_type_dialog_sip);
        buttonSip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startNewMessageComposeActivity(0);
                dialog.dismiss();
            }
        });

        Button buttonXmpp = (Button)dialog.findViewById(R.id.message_type_dialog_xmpp);
        buttonXmpp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startNewMessageComposeActivity(1);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Passes only the type and no address.
     */
    private void startNewMessageComposeActivity(int messageType) {
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("MESSAGES_TYPE", messageType);
        startActivity(intent);
    }

    /**
     * Both presence callbacks post their redraws to mHandler, so notifyDataSetChanged runs on the
     * UI thread. The other two callbacks do nothing.
     */
    private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

        public void onPresenceChanged(SipUri contact, int state, String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mThreadsList.notifyDataSetChanged();
                }
            });
        }

        public void onPresenceSubscriptionRequestPermissionChanged(
                SipUri contact, int permission) {
        }

        public void onPresenceHasAlc(SipUri contact, String alc) {
        }

        public void onAllPresencesChanged() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mThreadsList.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Every event except onContactsChanged sends MSG_NOTIFY_DATA_SET_CHANGED.
     */
    private class XmppContactsListener implements IXmppContactsRepository.IXmppContactsRepositoryListener
    {
        public void onContactsChanged(
                IXmppContactsRepository contactsRepository) {
        }

        public void onPresenceChanged(
                IXmppContactsRepository contactsRepository, XmppContact contact, XmppPresence xmppPresence) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
        }

        public void onPresencesChanged(
                IXmppContactsRepository contactsRepository) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
        }

        public void onContactChanged(
                IXmppContactsRepository contactsRepository, XmppContact contact) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
        }

        @Override
        public void onVCardChanged(XmppContactsRepository xmppContactsRepository, XmppContact contact,
                XmppVCard xmppVCard) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
        }
    }

    private class ImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Contact> {

        private boolean mDestroyed;

        /**
         * Only non-null bitmaps trigger a redraw, and none does once destroy() has run.
         */
        public void onImageReady(Contact entry, Bitmap bitmap) {
            if ( mDestroyed == false) {

                if (bitmap != null) {
                    mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
                }
            }
        }

        public void destroy() {
            mDestroyed = true;
        }

    }

    /**
     * Reloads only the type that changed and keeps the current rows on screen.
     */
    @Override
    public void onMessageRepositoryChanged(int messageType) {
        setEntries(messageType, false);
    }

    @Override
    public void onMessageChanged(com.jalvatra.messages.Message message) {
        // do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Results other than RESULT_OK are ignored.
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
                case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
                    if (mPhoneBookAddHandler != null) {
                        mPhoneBookAddHandler.handleContactPicked(
                                this, resultCode, data);
                    }
                    break;

                // Matches the request code used in showAddXmppContactActivity; the returned
                // contact is added to the XMPP roster.
                case 101: {
                    XmppContact xmppContact = (XmppContact) data.getParcelableExtra("contact");

                    Log.d(String.format("XMPP adding contact: %s", xmppContact));
                    addXmppContact(xmppContact);
                    break;
                }
            }
    	}
    }

    /**
     * A not-connected XmppException shows the not-registered toast, and any other XmppException
     * shows the generic add-error toast; other exceptions are only logged.
     */
    private void addXmppContact(XmppContact xmppContact) {
        try {
            VippieApplication.getXmppManager().addContact(xmppContact);
        } catch (final XmppException e) {
            Log.w(e);
            if (e.getError().getErrorCode() == XmppError.ERROR_NOT_CONNECTED) {
                showToast(R.string.xmpp_not_registered_error);
            } else {
                showToast(R.string.contact_add_error);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void showToast(final int textResId) {
        Toast toast = Toast.makeText(this,
                                     textResId,
                                     Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * A new handler is made on each call, so onActivityResult routes the pick result to the latest
     * request.
     */
    private void contactAdd(String number) {
        if (number != null) {
            mPhoneBookAddHandler = new PhoneBookAddHandler();
            mPhoneBookAddHandler.addToPhonebook(this, number, REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
        }
    }

}
