package com.dalromex.easicall.messages;

import android.content.Context;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A class which manages messages (both SMS and xmpp).
 * 
 * It is used to save a message when it arrives (or is sent) and to manage it later (for example remove it or mark
 * it as read etc.).
 * 
 * It manages the confirmation (or rather lack of) for a sent message. A message added with
 * add(msg, true) waits for its confirmation; isWaitingForConfirmation() tells whether it has
 * not arrived yet.
 * 
 */
public class MessagesRepository implements IMessagesRepository {
	
	/**
	 * Sent messages waiting for confirmation, keyed by confirmation id. A duplicate id replaces
	 * the earlier entry. Guarded by this.
	 */
	private final HashMap<String, Message> mConfirmations = new HashMap<String, Message>();
	private SmsRepository mSmsRepository = new SmsRepository();
	private XmppRepository mXmppRepository = new XmppRepository();
	/**
	 * Created lazily under the class lock, and stays the same instance for the life of the
	 * process.
	 */
	private static MessagesRepository sInstance = null;
	/**
	 * Copy-on-write lets listeners register or unregister while a notification loop is iterating.
	 * Duplicate listeners are kept once.
	 */
	private Set<IMessagesRepositoryChangeListener> mListeners = new CopyOnWriteArraySet<IMessagesRepositoryChangeListener>();
	
	protected MessagesRepository(Context context) {}
	
	public static IMessagesRepository getInstance(){
		synchronized (MessagesRepository.class) {
			if (MessagesRepository.sInstance == null)
				MessagesRepository.sInstance = new MessagesRepository(VippieApplication.getContext());
		}
		
		return MessagesRepository.sInstance;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#registerListener(com.jalvatra.messages.IMessagesRepository.IMessagesRepositoryChangeListener)
	 */
	@Override
	public void registerListener(IMessagesRepositoryChangeListener listener) {
		mListeners.add(listener);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#unregisterListener(com.jalvatra.messages.IMessagesRepository.IMessagesRepositoryChangeListener)
	 */
	@Override
	public void unregisterListener(IMessagesRepositoryChangeListener listener) {
		mListeners.remove(listener);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#add(com.jalvatra.messages.Message, boolean)
	 */
	@Override
	public synchronized Message add(Message msg, boolean addToAwaitingForConfirmation) {
		DbMessageRepository repository = null;
		// Only type 0 (SMS) and 1 (XMPP) are stored. Any other type is dropped and null is
		// returned.
		switch (msg.getType()) {
		case 0: // SMS
			repository = mSmsRepository;
			break;
		case 1: // XMPP
			repository = mXmppRepository;
			break;
		default:
			break;
		}
		Message message = null;
		if (repository != null) {
			message = repository.add(msg);
			// A negative id means the store failed. The message is still returned but is neither
			// tracked for confirmation nor announced.
			if (message.getId()>=0) {
				if (addToAwaitingForConfirmation)
					addToAwaitingForConfirmation(message);
				
				onChange(message.getType());
			}
		}
		return message;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#modify(com.jalvatra.messages.Message)
	 */
	@Override
	public synchronized void modify(Message msg) {
		// Null messages and unknown types are ignored without notifying listeners.
		if (msg!=null) {
			switch (msg.getType()) {
			case 0: // SMS
				mSmsRepository.modify(msg);
				onChange(msg);
				break;
			case 1: // XMPP
				mXmppRepository.modify(msg);
				onChange(msg);
				break;
			default:
				break;
			}
		}		
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#fetch(int)
	 */
	@Override
	public synchronized Vector<Message> fetch(int type) {
		// Unknown types return null rather than an empty vector.
		Vector<Message> messages = null;
		switch (type) {
		case 0: // SMS
			messages = mSmsRepository.fetch();
			break;
		case 1: // XMPP
			messages = mXmppRepository.fetch();
			break;
		default:
			break;
		}
		return messages;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#fetch(int, long)
	 */
	@Override
	public synchronized Message fetch(int type, long id) {
		Message message = null;
		switch (type) {
		case 0: // SMS
			message = mSmsRepository.fetch(id);
			break;
		case 1: // XMPP
			message = mXmppRepository.fetch(id);
			break;
		default:
			break;
		}
		return message;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#fetch(int, java.lang.String)
	 */
	@Override
	public synchronized Vector<Message> fetch(int type, String address) {
		Vector<Message> messages = null;
		switch (type) {
		case 0: // SMS
			messages = mSmsRepository.fetch(address);
			break;
		case 1: // XMPP
			messages = mXmppRepository.fetch(address);
			break;
		default:
			break;
		}
		return messages;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#remove(int)
	 */
	@Override
	public synchronized void remove(int type) {
		switch (type) {
		case 0: // SMS
			mSmsRepository.remove();
			onChange(0);
			break;
		case 1: // XMPP
			mXmppRepository.remove();
			onChange(1);
			break;
		default:
			break;
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#remove(int, long)
	 */
	@Override
	public synchronized void remove(int type, long id) {
		switch (type) {
		case 0: // SMS
			mSmsRepository.remove(id);
			onChange(0);
			break;
		case 1: // XMPP
			mXmppRepository.remove(id);
			onChange(1);
			break;
		default:
			break;
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#remove(int, java.lang.String)
	 */
	@Override
	public synchronized void remove(int type, String address) {
		switch (type) {
		case 0: // SMS
			mSmsRepository.remove(address);
			onChange(0);
			break;
		case 1: // XMPP
			mXmppRepository.remove(address);
			onChange(1);
			break;
		default:
			break;
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#fetchThreads(int)
	 */
	@Override
	public synchronized Vector<MessagesThread> fetchThreads(int type) {
		Vector<MessagesThread> threads = null;
		switch (type) {
		case 0: // SMS
			threads = mSmsRepository.fetchThreads();
			break;
		case 1: // XMPP
			threads = mXmppRepository.fetchThreads();
			break;
		default:
			break;
		}
		return threads;
	}
	
	/**
	 * Called while this monitor is held, so listeners run under the repository lock. Other threads
	 * block until they return.
	 */
	private void onChange(int type) {
		for(IMessagesRepositoryChangeListener l : mListeners) {
			l.onMessageRepositoryChanged(type);
		}
	}

	private void onChange(Message message) {
		for(IMessagesRepositoryChangeListener l : mListeners) {
			l.onMessageChanged(message);
		}
	}
	
	private synchronized void addToAwaitingForConfirmation(Message msg) {
		mConfirmations.put(msg.getConfirmationId(), msg);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.jalvatra.messages.IMessagesRepository#isWaitingForConfirmation(com.jalvatra.messages.Message)
	 */
	@Override
	public synchronized boolean isWaitingForConfirmation(Message msg) {
		// True from add(msg, true) until confirmMesssageSent removes the entry, whatever the
		// outcome.
		return mConfirmations.containsKey(msg.getConfirmationId());
	}
	
	@Override
	public synchronized void confirmMesssageSent(String recipient, String confirmationId, boolean confirmed)
	{
		Message msg = null;
	
		synchronized (this)
		{
			// Only the first confirmation for an id finds the message. Repeats are logged below.
			// The entry is removed under the lock, and modify takes the lock again itself.
			msg = mConfirmations.remove(confirmationId);
		}
		
		if (msg != null)
		{
			// A negative confirmation still removes the message from waiting, and it is stored as
			// not sent.
			msg.setAsSent(confirmed);
			
			modify(msg);
		}
		else
		{
			Log.w("No message for confirmationId: " + confirmationId);
		}		
	}
	
	@Override
	public synchronized void confirmMessageDelivered(String vippieConfirmationId)
	{
		// Delivery is looked up only in the SMS store. A delivered message is also marked sent.
		Message msg = mSmsRepository.fetchMessageForDeliveryConfirmation(vippieConfirmationId);
		if (msg != null) {
			// It no longer waits for its send result, which could come later and store it undelivered.
			synchronized (this) { mConfirmations.remove(msg.getConfirmationId()); }
			msg.setAsSent(true);
			msg.setAsDelivered(true);
			modify(msg);
		} else {
			Log.w("No message for vippieConfirmationId: " + vippieConfirmationId);
		}
	}
}
