/*
 * Backs a conversation list by turning each message into a row with an avatar, the body text or
 * attachment controls, a date or send-error line, a sending spinner and a delivered mark. Messages
 * are loaded with setEntries and replaced by id with updateEntry, and both must run on the main
 * thread. Each message is wrapped in a MessageItem that caches its HTML body, and rows are
 * recycled through a ViewHolder kept in the view tag. Attachments show a download button while the
 * file is missing and a show button once it exists. Downloads run in AsyncTasks that refresh the
 * list when the file appears, and progress callbacks post a refresh through the handler.
 */
package com.dalromex.easicall.messages.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.attachment.AttachmentManager;
import com.dalromex.easicall.features.attachment.IOnProgressChangeListener;
import com.dalromex.easicall.features.attachment.ImageViewer;
import com.dalromex.easicall.messages.EmotIconsImageGetter;
import com.dalromex.easicall.messages.MessageBodyEscapingHelper;
import com.dalromex.easicall.messages.MessageHtmlFormater;
import com.dalromex.easicall.messages.SpecialMessage;
import com.dalromex.easicall.service.xmpp.IXmppContactsRepository;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.XmppAccount;
import com.dalromex.easicall.service.xmpp.XmppContact;
import com.dalromex.easicall.util.DateAndTimeFormater;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.IOUtils;
import com.dalromex.easicall.util.StringUtils;
import com.dalromex.easicall.widget.SendingIndicator;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the adapter for the message list and also as a progress listener, so attachment transfer
 * updates can trigger a redraw of every visible row.
 */
public class MessagesListAdapter extends BaseAdapter implements IOnProgressChangeListener {
    /**
     * These state codes mirror the literal values that setAttachmentView switches on: 1 shows the
     * view button and 2 shows the download button.
     */
    private static final int ATTACHMENT_STATE_DOWNLOAD = 2;
    private static final int ATTACHMENT_STATE_DOWNLOADED = 1;
    private static final int GET_FILE = 2;
    private static final int GET_IMAGE = 1;
    /**
     * REFRESH matches the message code 0, which is the only code mHandler acts on.
     */
    private static final int REFRESH = 0;
    /**
     * This is read by setIcon for incoming messages without a null check, so setContact must be
     * called before any incoming message row is bound.
     */
    private Contact mContact;
    /**
     * Stays null until setEntries runs, and getCount reports 0 in that state.
     */
    private List<MessageItem> mMessages;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private EmotIconsImageGetter mEmotIconsImageGetter;
    /**
     * Handed to the contacts repository when a contact photo is requested in setIcon.
     */
    private RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
    // Refreshes the list on the main thread when attachment progress changes
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message code other than 0 is ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    MessagesListAdapter.this.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * The inflater and the emoticon image getter are built once per adapter and reused for every
     * row.
     */
    public MessagesListAdapter(Context context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mEmotIconsImageGetter = new EmotIconsImageGetter(context);
    }

    @Override
    public int getCount() {
        int i;
        if (this.mMessages != null) {
            i = this.mMessages.size();
        } else {
            i = 0;
        }
        return i;
    }

    @Override
    public Object getItem(int postition) {
        if (this.mMessages != null) {
            return this.mMessages.get(postition);
        }
        return null;
    }

    /**
     * Scans from the last entry back to the first and returns the first item whose message id
     * matches, or null if none does. This method requires setEntries to have been called first.
     */
    public MessageItem getItem(long id) {
        for (int i = this.mMessages.size() - 1; i >= 0; i--) {
            MessageItem msg = this.mMessages.get(i);
            if (msg.getMessage().getId() == id) {
                return msg;
            }
        }
        return null;
    }

    /**
     * The id is the row position, so an id stops meaning the same message once setEntries or
     * updateEntry changes the list.
     */
    @Override
    public long getItemId(int postition) {
        return postition;
    }

    /**
     * Direction 0 maps to type 0 and every other direction maps to type 1. This matches the layout
     * chosen in getResourceId, so a recycled convertView always has the layout its row needs.
     */
    @Override
    public int getItemViewType(int position) {
        com.jalvatra.messages.Message msg = getMessage(position);
        return (msg == null || msg.getDirection() == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values that getItemViewType returns.
        return 2;
    }

    /**
     * Falls back to the generic row layout only when the item holds no message.
     */
    private int getResourceId(int position) {
        com.jalvatra.messages.Message msg = getMessage(position);
        return msg != null ? getMessageDirectionResourceId(msg) : R.layout.messages_list_row;
    }

    /**
     * Direction 0 uses the incoming layout and any other value uses the outgoing layout.
     * Subclasses can swap either layout through the two protected getters.
     */
    private int getMessageDirectionResourceId(com.jalvatra.messages.Message msg) {
        return msg.getDirection() == 0 ? getMessageDirectionIncomingResourceId() : getMessageDirectionOutgoingResourceId();
    }

    protected int getMessageDirectionOutgoingResourceId() {
        return R.layout.messages_outgoing_list_row;
    }

    protected int getMessageDirectionIncomingResourceId() {
        return R.layout.messages_incoming_list_row;
    }

    /**
     * The ViewHolder is created only when a row is inflated, and later binds reuse it from the
     * tag. Every bind resets all visibilities in updateView, so a recycled row keeps no state from
     * its previous message.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            int resId = getResourceId(position);
            convertView = this.mLayoutInflater.inflate(resId, (ViewGroup) null);
            ViewHolder viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        MessageItem messageItem = (MessageItem) getItem(position);
        messageItem.getMessage();
        updateView(holder, messageItem);
        return convertView;
    }

    private com.jalvatra.messages.Message getMessage(int position) {
        MessageItem entry = (MessageItem) getItem(position);
        return entry.getMessage();
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.messages_list_row_icon);
        holder.address = (TextView) view.findViewById(R.id.messages_list_row_address);
        holder.text = (TextView) view.findViewById(R.id.messages_list_row_text);
        holder.date = (TextView) view.findViewById(R.id.messages_list_row_date);
        holder.attachment = (ImageView) view.findViewById(R.id.messages_list_row_attachment_img);
        holder.progress = (ProgressBar) view.findViewById(R.id.message_attachment_progress_bar);
        holder.delivered = (ImageView) view.findViewById(R.id.messages_message_delivered);
        holder.show = (ImageButton) view.findViewById(R.id.messages_list_row_attachment_view);
        holder.download = (ImageButton) view.findViewById(R.id.messages_list_row_attachment_download);
        holder.sending = (SendingIndicator) view.findViewById(R.id.messages_list_row_sending);
        return holder;
    }

    /**
     * An attachment type of -1 marks a plain text message. Such a message is shown as HTML with
     * emoticons and clickable links, or as a fixed unsupported text when the body is a special
     * message. Any other type gets the attachment layout. The date, spinner and delivered mark are
     * then set for both kinds.
     */
    private void updateView(ViewHolder holder, MessageItem messageItem) {
        com.jalvatra.messages.Message entry = messageItem.getMessage();
        setIcon(holder.icon, entry);
        if (entry.getAttachmentType() != -1) {
            // Hides both attachment buttons first, so the type handler only has to turn on the one
            // that applies. This call must therefore come before handleAttachmentMessage.
            setAttachmentMessageStyle(true, holder);
            handleAttachmentMessage(holder, entry);
            holder.text.setText(entry.getBody());
        } else {
            setAttachmentMessageStyle(false, holder);
            if (SpecialMessage.isSpecialMessage(entry.getBody())) {
                holder.text.setText(R.string.messages_unsupported_operation);
            } else {
                holder.text.setText(Html.fromHtml(messageItem.getMessageBodyFormattedAsHtml(), this.mEmotIconsImageGetter, null));
                holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        setMessageState(holder, entry);
        setSendingInProgress(holder, entry);
        setDelivered(holder, entry.isDelivered());
    }

    /**
     * The spinner is visible and animating only for outgoing messages (direction 1) that the
     * repository still waits to confirm. Every other row hides the spinner and stops it, so a
     * recycled row never keeps a running animation.
     */
    private void setSendingInProgress(ViewHolder holder, com.jalvatra.messages.Message entry) {
        if (entry.getDirection() != 1 || !VippieApplication.getMessagesRepository().isWaitingForConfirmation(entry)) {
            holder.sending.setVisibility(8);
            holder.sending.stop();
            return;
        }
        holder.sending.setVisibility(0);
        holder.sending.start();
    }

    /**
     * State 1 means the file is present and shows only the view button. State 2 shows only the
     * download button. Any other value leaves both buttons as they were.
     */
    private void setAttachmentView(ViewHolder holder, int state) {
        switch (state) {
            case 1:
                holder.download.setVisibility(8);
                holder.show.setVisibility(0);
                return;
            case 2:
                holder.download.setVisibility(0);
                holder.show.setVisibility(8);
                return;
            default:
                return;
        }
    }

    /**
     * With true, the text is hidden and the attachment icon starts as a warning drawable until the
     * type handler replaces it. The progress bar is left for handleProgress to set. With false,
     * every attachment part is hidden, progress bar included.
     */
    private void setAttachmentMessageStyle(boolean state, ViewHolder holder) {
        if (state) {
            holder.text.setVisibility(8);
            holder.attachment.setVisibility(0);
            holder.attachment.setImageResource(android.R.drawable.stat_sys_warning);
            holder.download.setVisibility(8);
            holder.show.setVisibility(8);
            return;
        }
        holder.text.setVisibility(0);
        holder.attachment.setVisibility(8);
        holder.progress.setVisibility(8);
        holder.download.setVisibility(8);
        holder.show.setVisibility(8);
    }

    /**
     * Uses INVISIBLE rather than GONE, so an undelivered row keeps the mark's space and the row
     * layout does not shift.
     */
    private void setDelivered(ViewHolder holder, boolean isDelivered) {
        if (isDelivered) {
            holder.delivered.setVisibility(0);
        } else {
            holder.delivered.setVisibility(4);
        }
    }

    /**
     * The attachment id and extension are parsed from the body. The local file name is the id's
     * decimal text followed by that extension. Progress is read before the type dispatch and
     * applied afterwards. A type other than 0, 1 or 2 gets no type handler but still gets progress
     * handling.
     */
    private void handleAttachmentMessage(ViewHolder holder, com.jalvatra.messages.Message entry) {
        boolean outgoing = entry.getDirection() == 1;
        Long attId = AttachmentManager.getAttMessageId(entry.getBody());
        String filename = attId + AttachmentManager.getAttMessageExtension(entry.getBody());
        Integer progress = VippieApplication.getSipManager().getAttachmentManager().getFileProgress(attId);
        switch (entry.getAttachmentType()) {
            case 0:
                // Types 0, 1 and 2 are image, video and audio. The same codes are passed on as the
                // type argument to the download and show handlers.
                handleImageAttachment(holder, entry, filename, outgoing);
                break;
            case 1:
                handleVideoAttachment(holder, entry, filename, outgoing);
                break;
            case 2:
                handleAudioAttachment(holder, entry, filename, outgoing);
                break;
        }
        handleProgress(holder, progress.intValue());
    }

    /**
     * A file already on disk gets the show button. A missing file gets the download button only on
     * incoming messages. An outgoing message with no local file keeps both buttons hidden, as left
     * by setAttachmentMessageStyle.
     */
    private void handleVideoAttachment(ViewHolder holder, com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
        holder.attachment.setImageResource(R.drawable.att_conv_movie);
        File file = new File("/sdcard/Vippie/attachments/", filename);
        String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
        String ext = AttachmentManager.getAttMessageExtension(entry.getBody());
        if (file.exists()) {
            setupShowButton(holder, filename, 1);
        } else if (!outgoing) {
            setupDownloadButton(holder, filename, 1, id, ext);
        }
    }

    private void handleAudioAttachment(ViewHolder holder, com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
        holder.attachment.setImageResource(R.drawable.att_conv_music);
        File file = new File("/sdcard/Vippie/attachments/", filename);
        String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
        String ext = AttachmentManager.getAttMessageExtension(entry.getBody());
        if (file.exists()) {
            setupShowButton(holder, filename, 2);
        } else if (!outgoing) {
            setupDownloadButton(holder, filename, 2, id, ext);
        }
    }

    /**
     * Unlike video and audio, an image first tries to replace the generic icon with a decoded
     * thumbnail, and only then picks its button.
     */
    private void handleImageAttachment(ViewHolder holder, com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
        holder.attachment.setImageResource(R.drawable.att_conv_image);
        setupImageAttachmentThumbnail(holder, entry, filename, outgoing);
        File file = new File("/sdcard/Vippie/attachments/", filename);
        String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
        String ext = AttachmentManager.getAttMessageExtension(entry.getBody());
        if (file.exists()) {
            setupShowButton(holder, filename, 0);
        } else if (!outgoing) {
            setupDownloadButton(holder, filename, 0, id, ext);
        }
    }

    /**
     * The click listener is set again on every bind, so a recycled row's button always acts on the
     * file of the message it currently shows.
     */
    private void setupDownloadButton(ViewHolder holder, final String filename, final int type, final String id, final String ext) {
        setAttachmentView(holder, 2);
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesListAdapter.this.handleAttachmentDownload(filename, type, id, ext);
            }
        });
    }

    /**
     * The image loader takes the id, two size values, the target file name and the extension, in
     * that order. A full download passes 0 and 0 as the sizes, while the thumbnail request passes
     * 50 and 50. The video and audio loaders take the id, the extension and the target file name.
     */
    protected void handleAttachmentDownload(String filename, int type, String id, String ext) {
        switch (type) {
            case 0:
                new AfterGetImageAttachemntLoader().execute(id, "0", "0", filename, ext);
                return;
            case 1:
                new AfterVideoFileAttachemntLoader().execute(id, ext, filename);
                return;
            case 2:
                new AfterAudioFileAttachemntLoader().execute(id, ext, filename);
                return;
            default:
                return;
        }
    }

    private void setupShowButton(ViewHolder holder, final String filename, final int type) {
        setAttachmentView(holder, 1);
        holder.show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesListAdapter.this.handleAttachmentShow(filename, type);
            }
        });
    }

    /**
     * Dispatches by the same type codes as the download path. An image opens in the in-app viewer,
     * and video or audio goes to a VIEW intent.
     */
    protected void handleAttachmentShow(String filename, int type) {
        switch (type) {
            case 0:
                openImageAttachment(filename);
                return;
            case 1:
                playVideoAttachment(filename);
                return;
            case 2:
                playAudioAttachment(filename);
                return;
            default:
                return;
        }
    }

    /**
     * An outgoing message decodes its own full file with inSampleSize 4, which keeps a quarter of
     * the width and height. For example, a 2000 by 1600 image decodes to 500 by 400. An incoming
     * message reads the file with the thumb_ prefix. If nothing decodes, an incoming message
     * requests a 50 by 50 thumbnail saved under that prefix, and an outgoing message keeps the
     * generic icon.
     */
    private void setupImageAttachmentThumbnail(ViewHolder holder, com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
        InputStream stream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        String path = "";
        Bitmap av = null;
        if (outgoing) {
            options.inSampleSize = 4;
            path = "/sdcard/Vippie/attachments/" + filename;
        } else {
            path = "/sdcard/Vippie/attachments/thumb_" + filename;
        }
        stream = readStreamFromPath(stream, path);
        if (stream != null) {
            av = BitmapFactory.decodeStream(stream, null, options);
            IOUtils.closeQuietly(stream);
        }
        if (av != null) {
            holder.attachment.setImageBitmap(av);
        } else if (!outgoing) {
            // Thumbnail not cached yet, fetch a small version of the image
            String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
            String ext = AttachmentManager.getAttMessageExtension(entry.getBody());
            new AfterGetImageAttachemntLoader().execute(id, "50", "50", "thumb_" + filename, ext);
        }
    }

    /**
     * Returns the stream that was passed in when the file is missing. Callers pass null, so a
     * missing file yields null after the error is logged.
     */
    private InputStream readStreamFromPath(InputStream stream, String path) {
        try {
            return new BufferedInputStream(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            Log.e("MessagesListAdapter: error creating stream from file", e);
            return stream;
        }
    }

    private void handleProgress(ViewHolder holder, com.jalvatra.messages.Message entry) {
        Integer progress = VippieApplication.getSipManager().getAttachmentManager().getFileProgress(AttachmentManager.getAttMessageId(entry.getBody()));
        Log.d("Get progres on messags list redraw: " + progress + "file id: " + AttachmentManager.getAttMessageId(entry.getBody()));
        if (progress != AttachmentManager.ATTACHMENT_NONE) {
            holder.progress.setProgress(progress.intValue());
            setProgressBarState(true, holder);
            return;
        }
        setProgressBarState(false, holder);
    }

    /**
     * Any value other than ATTACHMENT_NONE shows the bar at that value. ATTACHMENT_NONE hides the
     * bar.
     */
    private void handleProgress(ViewHolder holder, int progress) {
        if (progress != AttachmentManager.ATTACHMENT_NONE.intValue()) {
            holder.progress.setProgress(progress);
            setProgressBarState(true, holder);
            return;
        }
        setProgressBarState(false, holder);
    }

    private void setProgressBarState(boolean state, ViewHolder holder) {
        if (state) {
            holder.progress.setVisibility(0);
        } else {
            holder.progress.setVisibility(8);
        }
    }

    /**
     * Tries a local avatar file first and returns as soon as it decodes. For an incoming message,
     * the file comes from the number that the SIP sync manager recognises among the current
     * contact's phones. For an outgoing message, it is the user's own avatar, used only when the
     * profile setting is not empty. Otherwise the contact is looked up by message address. Its
     * photo is used if the repository has one, and the default contact icon is used if not.
     */
    private void setIcon(ImageView icon, com.jalvatra.messages.Message entry) {
        int iconResId = R.drawable.ic_list_contact;
        if (icon != null) {
            Bitmap av = null;
            String iconPath = null;
            Settings settings = VippieApplication.getSettings();
            switch (entry.getDirection()) {
                case 0:
                    String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(this.mContact.getPhones());
                    String fileNameAvatar = VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(login);
                    // Compares against the literal text null, not a null reference, so a name
                    // returned as that text is treated as having no thumbnail.
                    if (!"null".equals(fileNameAvatar)) {
                        iconPath = "/sdcard/Vippie/avatars/" + login + "_thumbnail.jpg";
                        break;
                    }
                    break;
                case 1:
                    if (!settings.getMyProfileAlc().equals("")) {
                        iconPath = "/sdcard/Vippie/avatars/" + settings.getUserName() + "av.jpg";
                        break;
                    }
                    break;
            }
            if (iconPath != null) {
                try {
                    InputStream stream = new BufferedInputStream(new FileInputStream(iconPath));
                    if (stream != null) {
                        av = BitmapFactory.decodeStream(stream);
                        IOUtils.closeQuietly(stream);
                    }
                    if (av != null) {
                        icon.setImageBitmap(av);
                        return;
                    }
                } catch (FileNotFoundException e) {
                    Log.e("MessagesListAdapter: error reading file from path: " + iconPath, e);
                }
            }
            Contact contact = VippieApplication.getContactsRepository().fetch(entry.getAddress(), true);
            if (contact != null) {
                Bitmap avatar = VippieApplication.getContactsRepository().getContactPhoto(contact, this.mRegularContactImageReadyCallback);
                if (avatar != null) {
                    icon.setImageBitmap(avatar);
                } else {
                    icon.setImageResource(iconResId);
                }
            }
        }
    }

    private int getXmppPresence(com.jalvatra.messages.Message entry) {
        int i = -1;
        IXmppManager mgr = VippieApplication.getXmppManager();
        switch (entry.getDirection()) {
            case 0:
                IXmppContactsRepository repo = mgr.getContactsRepository();
                XmppContact contact = repo.getContact(entry.getAddress());
                if (contact != null) {
                    return repo.getPresence(contact).getPresence();
                }
                return -1;
            case 1:
                XmppAccount account = mgr.getAccount();
                if (mgr.isRegistered()) {
                    return account.getPresence();
                }
                return -1;
            default:
                return i;
        }
    }

    private String getAddress(com.jalvatra.messages.Message entry) {
        switch (entry.getDirection()) {
            case 0:
                if (entry.getType() == 1) {
                    return getXmppContactName(entry.getAddress());
                }
                Log.d("Messages list adapter, mContact: " + this.mContact + "," + VippieApplication.getContactsRepository().fetch(entry.getAddress(), true));
                if (this.mContact.getId() != -1 && this.mContact.getDisplayName() != null) {
                    return VippieApplication.getDisplayName(this.mContact, entry.getAddress());
                }
                return VippieApplication.getDisplayName(VippieApplication.getContactsRepository().fetch(entry.getAddress(), true), entry.getAddress());
            case 1:
                return this.mContext.getString(R.string.messages_me);
            default:
                return null;
        }
    }

    private String getXmppContactName(String address) {
        return address;
    }

    /**
     * Rows whose layout has no date view are skipped. Incoming or already-sent messages show their
     * formatted date. An unsent outgoing message shows nothing while it awaits confirmation,
     * because the spinner covers that case, and shows the sending error text otherwise.
     */
    public void setMessageState(ViewHolder holder, com.jalvatra.messages.Message entry) {
        String message = "";
        if (holder.date != null) {
            if (entry.getDirection() != 0 && !entry.isSent()) {
                if (VippieApplication.getMessagesRepository().isWaitingForConfirmation(entry)) {
                    message = "";
                } else {
                    message = getMessageSendingError(entry);
                }
            } else {
                message = getMessageDate(entry);
            }
            holder.date.setText(message);
        }
    }

    /**
     * Only message type 0 has error text. Every other type yields an empty string, so its date
     * line is blank.
     */
    private String getMessageSendingError(com.jalvatra.messages.Message entry) {
        String message;
        switch (entry.getType()) {
            case 0:
                message = this.mContext.getResources().getString(R.string.send_error);
                break;
            default:
                message = "";
                break;
        }
        return message;
    }

    private String getMessageDate(com.jalvatra.messages.Message entry) {
        Date date = entry.getDate();
        String message = DateAndTimeFormater.formatDateAsDateAndTime(this.mContext, date);
        return message;
    }

    /**
     * Rebuilds the whole list with fresh MessageItem wrappers, which drops any cached HTML. It
     * does not notify the list, so the caller must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void setEntries(Vector<com.jalvatra.messages.Message> messages) {
        throwIfNotMainThread();
        this.mMessages = new Vector<>(messages.size());
        for (com.jalvatra.messages.Message msg : messages) {
            this.mMessages.add(new MessageItem(msg));
        }
    }

    public void setContact(Contact contact) {
        this.mContact = contact;
    }

    /**
     * Replaces only the first item with the same message id, wrapping the new message so its HTML
     * is formatted again on the next bind. An unknown id, or a list that was never set, changes
     * nothing. Like setEntries, it does not notify the list.
     */
    public void updateEntry(com.jalvatra.messages.Message entry) {
        throwIfNotMainThread();
        if (this.mMessages == null) {
            return;
        }
        for (int i = 0; i < this.mMessages.size(); i++) {
            if (this.mMessages.get(i).getMessage().getId() == entry.getId()) {
                this.mMessages.set(i, new MessageItem(entry));
                return;
            }
        }
    }

    /**
     * Throws IllegalStateException on any other thread. This keeps every change to mMessages on
     * the thread where the list reads it during layout.
     */
    private void throwIfNotMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Access from non-main thread!");
        }
    }

    private void playAudioAttachment(String filename) {
        Intent intentToPlayAudio = new Intent("android.intent.action.VIEW");
        Uri content = Uri.parse("file:///sdcard/Vippie/attachments/" + filename);
        Log.d("MessagesList: open audio" + content);
        intentToPlayAudio.setDataAndType(content, "audio/*");
        this.mContext.startActivity(intentToPlayAudio);
    }

    /**
     * A null or empty file name opens nothing. Otherwise the file URI is handed to the in-app
     * ImageViewer as an intent extra.
     */
    private void openImageAttachment(String filename) {
        if (!StringUtils.isNullOrEmpty(filename)) {
            String path = "file:///sdcard/Vippie/attachments/" + filename;
            Uri content = Uri.parse(path);
            Log.d("MessagesList: open image" + content);
            showImageInCustomView(content);
        }
    }

    private void showImageInCustomView(Uri content) {
        Intent intentToShowImage = new Intent(this.mContext, ImageViewer.class);
        ImageViewer.addExtraUriToIntent(intentToShowImage, content.toString());
        this.mContext.startActivity(intentToShowImage);
    }

    private void showImageInStandardView(Uri content) {
        Intent intentToShowImage = new Intent("android.intent.action.VIEW");
        intentToShowImage.setDataAndType(content, "image/*");
        this.mContext.startActivity(intentToShowImage);
    }

    private void playVideoAttachment(String filename) {
        Intent intentToPlayVideo = new Intent("android.intent.action.VIEW");
        Uri content = Uri.parse("file:///sdcard/Vippie/attachments/" + filename);
        Log.d("MessagesList: open video" + content);
        intentToPlayVideo.setDataAndType(content, "video/*");
        this.mContext.startActivity(intentToPlayVideo);
    }

    /**
     * Holds the row's child views, looked up once at inflation time. The date view can be absent
     * from a layout, which is why setMessageState checks it for null.
     */
    private static class ViewHolder {
        public TextView address;
        public ImageView attachment;
        public TextView date;
        public ImageView delivered;
        public ImageView download;
        public ImageView icon;
        public ProgressBar progress;
        public SendingIndicator sending;
        public ImageView show;
        public TextView text;
    }

    /**
     * The parameters are the attachment id as decimal text, the extension and the target file
     * name. The blocking fetch runs off the main thread, and the file name is passed on to
     * onPostExecute.
     */
    private class AfterAudioFileAttachemntLoader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            VippieApplication.getSipManager().getAttachmentManager().getFile(VippieApplication.getSettings().getUserName(), Long.parseLong(params[0]), params[1]);
            return params[2];
        }

        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(null);
            File file = new File("/sdcard/Vippie/attachments/", filename);
            if (file.exists()) {
                MessagesListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    private class AfterVideoFileAttachemntLoader extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            VippieApplication.getSipManager().getAttachmentManager().getFile(VippieApplication.getSettings().getUserName(), Long.parseLong(params[0]), params[1]);
            return params[2];
        }

        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(null);
            File file = new File("/sdcard/Vippie/attachments/", filename);
            if (file.exists()) {
                MessagesListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * The parameters are the id, the two sizes, the target file name and the extension. The
     * manager receives the extension, the fourth parameter, while the target file name, the fifth
     * parameter, is returned for the existence check.
     */
    private class AfterGetImageAttachemntLoader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            VippieApplication.getSipManager().getAttachmentManager().getFileImage(VippieApplication.getSettings().getUserName(), Long.parseLong(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), params[4]);
            return params[3];
        }

        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(null);
            File file = new File("/sdcard/Vippie/attachments/", filename);
            if (file.exists()) {
                MessagesListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Can be called from any thread. It only posts message code 0, so notifyDataSetChanged runs on
     * the handler's thread. The id and progress arguments are not used: the whole list redraws,
     * and each row reads its own progress from the attachment manager.
     */
    @Override
    public void onProgressChanged(Long id, int progress) {
        Message msg = this.mHandler.obtainMessage(0);
        this.mHandler.sendMessage(msg);
    }

    private class RegularContactImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Contact> {
        private boolean mDestroyed;

        @Override
        public void onImageReady(Contact id, Bitmap bitmap) {
            if (this.mDestroyed || bitmap == null) {
            }
        }

        public void destroy() {
            this.mDestroyed = true;
        }
    }

    /**
     * Pairs a message with its HTML body, which is built on first request and then reused across
     * binds of the same row.
     */
    public static class MessageItem {
        private String mHtmlBody;
        private com.jalvatra.messages.Message mMessage;

        public MessageItem(com.jalvatra.messages.Message msg) {
            this.mMessage = msg;
        }

        public com.jalvatra.messages.Message getMessage() {
            return this.mMessage;
        }

        /**
         * Unescapes the raw body and then formats it as HTML only once per wrapper. Replacing the
         * wrapper through updateEntry or setEntries is what forces a rebuild.
         */
        public String getMessageBodyFormattedAsHtml() {
            if (this.mHtmlBody == null) {
                String body = MessageBodyEscapingHelper.unescape(this.mMessage.getBody());
                this.mHtmlBody = MessageHtmlFormater.formatAsHtml(body);
            }
            return this.mHtmlBody;
        }
    }
}
