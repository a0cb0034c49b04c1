/*
 * Keeps an in-memory copy of the XMPP contact list plus per-jid presence, vCard and decoded avatar
 * maps, and tells registered listeners when any of them change. Contacts are loaded lazily from
 * the data storage on first access under mLock. Every add, delete or update goes to storage first,
 * so the cached list only changes after storage succeeds. Presences sit behind one read-write lock
 * and vCards with avatar bitmaps behind another, so contact, presence and vCard traffic do not
 * block each other. Listener callbacks run after the relevant lock is released.
 */
package com.dalromex.easicall.service.xmpp.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalromex.easicall.service.xmpp.IXmppContactsRepository;
import com.dalromex.easicall.service.xmpp.IXmppDataStorage;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.service.xmpp.XmppContactsArrayVector;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.service.xmpp.XmppUri;
import com.dalromex.easicall.service.xmpp.XmppVCard;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XmppContactsRepository implements IXmppContactsRepository {
    private IXmppDataStorage mDataStorage;
    /**
     * Guards mContacts and each load, add, delete, update and replace of it; presence and vCard
     * data use their own locks instead.
     */
    private final Object mLock;
    /**
     * Null until the first access, and again after refresh or setContacts clears it;
     * fetchContactIfNeeded then fills it from storage.
     */
    private XmppContactsArrayVector mContacts;
    /**
     * Copy-on-write, so a listener can register or unregister during a notification loop without
     * disturbing the iteration in progress.
     */
    private final CopyOnWriteArraySet<IXmppContactsRepository.IXmppContactsRepositoryListener> mListeners;
    private final ReentrantReadWriteLock mPresenceLock;
    private final Map<String, XmppPresence> mPresences;
    private final ReentrantReadWriteLock mVCardLock;
    private final Map<String, XmppVCard> mVCards;
    /**
     * Decoded bitmaps keyed by jid, guarded by mVCardLock rather than a lock of its own because
     * each entry is derived from the vCard stored for the same jid.
     */
    private final Map<String, Bitmap> mAvatars;

    /**
     * Leaves the data storage unset, so setDataStorage must run before any contact access;
     * otherwise fetchContactIfNeeded has no storage to read from.
     */
    public XmppContactsRepository() {
        this.mListeners = new CopyOnWriteArraySet<>();
        this.mLock = new Object();
        this.mPresenceLock = new ReentrantReadWriteLock();
        this.mPresences = new HashMap();
        this.mVCardLock = new ReentrantReadWriteLock();
        this.mVCards = new HashMap();
        this.mAvatars = new HashMap();
    }

    public XmppContactsRepository(IXmppDataStorage dataStorage) {
        this.mListeners = new CopyOnWriteArraySet<>();
        this.mLock = new Object();
        this.mPresenceLock = new ReentrantReadWriteLock();
        this.mPresences = new HashMap();
        this.mVCardLock = new ReentrantReadWriteLock();
        this.mVCards = new HashMap();
        this.mAvatars = new HashMap();
        this.mDataStorage = dataStorage;
    }

    public void setDataStorage(IXmppDataStorage dataStorage) {
        this.mDataStorage = dataStorage;
    }

    @Override
    public void addListener(IXmppContactsRepository.IXmppContactsRepositoryListener listener) {
        this.mListeners.add(listener);
    }

    @Override
    public void removeListener(IXmppContactsRepository.IXmppContactsRepositoryListener listener) {
        this.mListeners.remove(listener);
    }

    @Override
    public XmppContact[] getContacts() {
        XmppContact[] array;
        synchronized (this.mLock) {
            fetchContactIfNeeded();
            array = this.mContacts.getArray();
        }
        return array;
    }

    @Override
    public XmppContact getContact(String uri) {
        XmppContact findContact;
        synchronized (this.mLock) {
            fetchContactIfNeeded();
            findContact = findContact(uri);
        }
        return findContact;
    }

    /**
     * Linear scan that compares each contact's URI string with uri exactly and returns null when
     * none matches. Callers must hold mLock and have loaded mContacts first, as getContact does.
     */
    XmppContact findContact(String uri) {
        Iterator<XmppContact> it = this.mContacts.iterator();
        while (it.hasNext()) {
            XmppContact contact = it.next();
            if (contact.getUri().getUriString().equals(uri)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Only the first call after construction, or after mContacts is reset to null, reads storage;
     * later calls reuse the cached list. Every caller runs it under mLock.
     */
    private void fetchContactIfNeeded() {
        if (this.mContacts == null) {
            this.mContacts = this.mDataStorage.getContacts();
        }
    }

    @Override
    public void addContact(XmppContact contact) throws Exception {
        boolean changed = false;
        Log.v(String.format("XMPP contacts - adding contact: %s", contact));
        synchronized (this.mLock) {
            fetchContactIfNeeded();
            // Existence is checked with the list's contains, i.e. the equality XmppContact
            // defines; a duplicate throws before storage is touched.
            if (this.mContacts.contains(contact)) {
                throw new IllegalStateException("Contact already exists");
            }
            // The object storage returns is what gets cached, not the argument, so the cache holds
            // whatever id storage assigned; a null result aborts before the list changes.
            XmppContact newContact = this.mDataStorage.addContact(contact);
            if (newContact == null) {
                throw new Exception();
            }
            this.mContacts.add(newContact);
            Log.v(String.format("XMPP contacts - contact added: %s", contact));
            changed = true;
        }
        // Listeners are called outside mLock so other threads can use the repository while
        // callbacks run.
        if (changed) {
            notifyChange();
        }
    }

    @Override
    public void deleteContact(XmppContact contact) {
        Log.v(String.format("XMPP contacts - deleting contact: %s", contact));
        boolean changed = false;
        synchronized (this.mLock) {
            fetchContactIfNeeded();
            if (this.mContacts.contains(contact)) {
                // Memory only changes when storage reports a deleted row; if storage deletes
                // nothing, the contact stays cached and no notification is sent.
                if (this.mDataStorage.deleteContact(contact)) {
                    this.mContacts.remove(contact);
                    Log.v(String.format("XMPP contacts - contact deleted: %s", contact));
                    changed = true;
                }
            } else {
                Log.w(String.format("XMPP contacts - contact not found: %s", contact));
            }
        }
        if (changed) {
            notifyChange();
        }
    }

    @Override
    public void deleteContact(String uri) {
        // Builds a contact from the URI alone so the overload above can find and delete it by
        // equality.
        XmppUri xmppUri = XmppUri.parse(uri);
        XmppContact contact = new XmppContact(xmppUri);
        deleteContact(contact);
    }

    /**
     * Replaces the cached entry at the same position once storage accepts the update. The changed
     * flag only decides whether listeners get the single-contact onContactChanged callback; the
     * update itself happens either way.
     */
    public void updateContact(XmppContact contact, boolean changed) throws Exception {
        Log.d(String.format("XMPP contacts - updating contact: %s", contact));
        synchronized (this.mLock) {
            fetchContactIfNeeded();
            int index = this.mContacts.indexOf(contact);
            if (index < 0) {
                throw new IllegalStateException("Contact doesn't exists");
            }
            if (!this.mDataStorage.updateContact(contact)) {
                throw new Exception();
            }
            this.mContacts.set(index, contact);
            Log.v(String.format("XMPP contacts - contact updated: %s", contact));
        }
        if (changed) {
            notifyChange(contact);
        }
    }

    /**
     * Discards the cache and reloads it from storage, then always notifies listeners, even if
     * nothing differed.
     */
    public void refresh() {
        Log.v("XMPP contacts - setting contacts");
        synchronized (this.mLock) {
            this.mContacts = null;
            fetchContactIfNeeded();
        }
        notifyChange();
    }

    @Override
    public void setContacts(XmppContactsArrayVector contacts) {
        Log.v("XMPP contacts - setting contacts");
        synchronized (this.mLock) {
            // Storage is rewritten first, and the cache is then reloaded from storage rather than
            // set to the argument. This keeps the cached list matching what storage returns,
            // including its order and ids.
            this.mDataStorage.setContacts(contacts);
            this.mContacts = null;
            fetchContactIfNeeded();
        }
        notifyChange();
    }

    private void notifyChange(XmppContact contact) {
        for (IXmppContactsRepository.IXmppContactsRepositoryListener listener : this.mListeners) {
            listener.onContactChanged(this, contact);
        }
    }

    private void notifyChange() {
        for (IXmppContactsRepository.IXmppContactsRepositoryListener listener : this.mListeners) {
            listener.onContactsChanged(this);
        }
    }

    @Override
    public XmppPresence getPresence(XmppContact contact) {
        XmppPresence requestPresence;
        // Never returns null: a jid with nothing stored gets a placeholder from requestPresence.
        this.mPresenceLock.readLock().lock();
        try {
            requestPresence = requestPresence(contact.getUri().getUriString());
        } finally {
            this.mPresenceLock.readLock().unlock();
        }
        return requestPresence;
    }

    @Override
    public XmppPresence getPresence(String jid) {
        XmppPresence requestPresence;
        this.mPresenceLock.readLock().lock();
        try {
            requestPresence = requestPresence(jid);
        } finally {
            this.mPresenceLock.readLock().unlock();
        }
        return requestPresence;
    }

    @Override
    public Bitmap getAvatar(String jid) {
        Bitmap avatar;
        this.mVCardLock.readLock().lock();
        try {
            avatar = this.mAvatars.get(jid);
        } finally {
            this.mVCardLock.readLock().unlock();
        }
        // The read lock is released before loadAvatarBitmap takes the write lock, since a
        // ReentrantReadWriteLock cannot upgrade a held read lock and trying would block forever.
        if (avatar == null) {
            avatar = loadAvatarBitmap(jid);
        }
        return avatar;
    }

    /**
     * Decodes the avatar bytes from the stored vCard and caches the bitmap under the write lock.
     * It returns null without caching when there is no vCard or decoding fails; a vCard with no
     * avatar data gets a null entry stored.
     */
    private Bitmap loadAvatarBitmap(String jid) {
        Bitmap avatarBitmap;
        this.mVCardLock.writeLock().lock();
        try {
            XmppVCard vCard = this.mVCards.get(jid);
            if (vCard == null) {
                return null;
            }
            byte[] avatarData = vCard.getAvatar();
            if (avatarData == null) {
                Log.v(String.format("XMPP contacts - no avatar data in vCard for jid: %s", jid));
                this.mAvatars.put(jid, null);
                return null;
            }
            avatarBitmap = createBitmapSafely(avatarData);
            if (avatarBitmap == null) {
                return null;
            }
            Log.v(String.format("XMPP contacts - bitmap created: %s", jid));
            this.mAvatars.put(jid, avatarBitmap);
        } finally {
            this.mVCardLock.writeLock().unlock();
        }
        return avatarBitmap;
    }

    /**
     * Catches Throwable, not just Exception, so an error raised while decoding, such as running
     * out of memory on a large image, is logged and yields null instead of propagating.
     */
    private Bitmap createBitmapSafely(byte[] data) {
        Bitmap avatar = null;
        try {
            avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Throwable e) {
            Log.w(String.format("Error while creating bitmap from byte array: %s", e));
        }
        return avatar;
    }

    public void setPresence(String jid, XmppPresence presence) {
        this.mPresenceLock.writeLock().lock();
        try {
            this.mPresences.put(jid, presence);
        } finally {
            this.mPresenceLock.writeLock().unlock();
        }
        // getContact takes mLock and may trigger the lazy contact load; it returns null for a jid
        // not in the list, and that null is passed on to listeners.
        notifyPresenceChange(getContact(jid), presence);
    }

    /**
     * Bulk variant keyed by each presence's own jid: later entries with the same jid overwrite
     * earlier ones, and no listener is notified.
     */
    void setPresences(Vector<XmppPresence> allPresences) {
        this.mPresenceLock.writeLock().lock();
        try {
            Iterator<XmppPresence> it = allPresences.iterator();
            while (it.hasNext()) {
                XmppPresence presence = it.next();
                this.mPresences.put(presence.getJid(), presence);
            }
        } finally {
            this.mPresenceLock.writeLock().unlock();
        }
    }

    public void setVCard(String jid, XmppVCard vCard) {
        this.mVCardLock.writeLock().lock();
        try {
            this.mVCards.put(jid, vCard);
            // Drop the cached bitmap so it is rebuilt from the new vCard
            this.mAvatars.put(jid, null);
        } finally {
            this.mVCardLock.writeLock().unlock();
        }
        Log.v(String.format("XMPP contacts - vCard set: %s", vCard));
        // As with setPresence, the contact handed to listeners is null when the jid is not in the
        // contact list.
        notifyVCardChange(getContact(jid), vCard);
    }

    public XmppVCard getVCard(String jid) {
        this.mVCardLock.readLock().lock();
        try {
            return this.mVCards.get(jid);
        } finally {
            this.mVCardLock.readLock().unlock();
        }
    }

    /**
     * Callers hold the presence read lock. For a jid with no stored presence it returns a new
     * XmppPresence(jid, -1, "") that is not stored, so each such call builds a fresh object.
     */
    private XmppPresence requestPresence(String jid) {
        XmppPresence presence = this.mPresences.get(jid);
        if (presence == null) {
            presence = new XmppPresence(jid, -1, "");
        }
        return presence;
    }

    private void notifyPresenceChange(XmppContact contact, XmppPresence presence) {
        for (IXmppContactsRepository.IXmppContactsRepositoryListener listener : this.mListeners) {
            listener.onPresenceChanged(this, contact, presence);
        }
    }

    private void notifyVCardChange(XmppContact contact, XmppVCard vCard) {
        for (IXmppContactsRepository.IXmppContactsRepositoryListener listener : this.mListeners) {
            listener.onVCardChanged(this, contact, vCard);
        }
    }

    /**
     * Empties all presences, then sends the list-wide onPresencesChanged callback rather than one
     * callback per jid.
     */
    public void clearPresences() {
        Log.v("XMPP contacts - clearing presences");
        this.mPresenceLock.writeLock().lock();
        try {
            this.mPresences.clear();
        } finally {
            this.mPresenceLock.writeLock().unlock();
        }
        notifyPresencesChange();
    }

    private void notifyPresencesChange() {
        for (IXmppContactsRepository.IXmppContactsRepositoryListener listener : this.mListeners) {
            listener.onPresencesChanged(this);
        }
    }
}
