/*
 * Feeds a list view with one row per message thread, showing an avatar, a presence icon, the
 * contact name with its message count, a short preview of the last message and its date. Threads
 * come from a VectorMerger filled through setEntries. getView reads a thread by position and fills
 * a recycled row through a ViewHolder, calling the avatar, presence, name, preview and date
 * helpers in turn. SIP threads look up the contact and its thumbnail, while XMPP threads get the
 * default avatar. An image-ready callback must be set before SIP avatars load, and destroy
 * releases the data, context, inflater and callback.
 */
package com.dalromex.easicall.messages.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.messages.EmotIconsImageGetter;
import com.dalromex.easicall.messages.MessageBodyEscapingHelper;
import com.dalromex.easicall.messages.MessageHtmlFormater;
import com.dalromex.easicall.messages.SpecialMessage;
import com.dalromex.easicall.messages.VectorMerger;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.util.DateAndTimeFormater;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.IOUtils;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

public class MessagesThreadsListAdapter extends BaseAdapter {
	
	/**
	 * Maximum number of body characters kept in a row preview before an ellipsis is appended.
	 */
	private static final int THUMBNAIL_LENGTH = 32;
    
    /**
     * Holds the threads for every list type; getCount and getItem index into it, and destroy sets
     * it to null.
     */
    private VectorMerger<MessagesThread> mMessagesThreads = new VectorMerger<MessagesThread>();
    private LayoutInflater mLayoutInflater;
    
    private Context mContext;
    private Html.ImageGetter mImageGetter;
    /**
     * Passed to the contacts repository when fetching a photo; while it is null, every SIP row
     * gets the default avatar.
     */
    private IImageRepository.IImageRepositoryCallback<Contact> mImageReadyCallback;
    
    public MessagesThreadsListAdapter(Context context) {    	
    	mContext = context;
    	mLayoutInflater = LayoutInflater.from(context);
    	// Emoticon getter sized by a dimension resource, used when the last message preview is
    	// parsed as HTML.
    	mImageGetter = new EmotIconsImageGetter(context, R.dimen.emot_icons_message_threads_icon_size);
    }
    
    //
    // BaseAdapter methods
    //

	@Override
	public int getCount() {
		// The null check covers calls made after destroy, which then report an empty list.
		return mMessagesThreads != null ? mMessagesThreads.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessagesThreads != null ? mMessagesThreads.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the thread list changes.
		return position;
	}
	
    /**
     * Caches a row's child views on the row tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder { 	
        public ImageView icon;
        public TextView address;   	
        public TextView thumbnail;
        public TextView date;
        public ImageView statusIcon;
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {	
		ViewHolder viewHolder;
		MessagesThread messagesThread = (MessagesThread)getItem(position);
		
		// A row is inflated only when the list has no view to recycle; otherwise the cached holder
		// is read back from the tag.
		if (view == null) {
            view = mLayoutInflater.inflate(R.layout.messages_threads_list_row, null);
			viewHolder = new ViewHolder();
			
			viewHolder.icon = (ImageView)view.findViewById(R.id.messages_threads_list_row_icon);			
			viewHolder.statusIcon = (ImageView)view.findViewById(R.id.contacts_row_status_icon);
			viewHolder.address = (TextView)view.findViewById(R.id.messages_threads_list_row_address);
			viewHolder.thumbnail = (TextView)view.findViewById(R.id.messages_threads_list_row_thumbnail);
			viewHolder.date = (TextView)view.findViewById(R.id.messages_threads_list_row_date);
			view.setTag(viewHolder);
	    } else {
	        viewHolder = (ViewHolder)view.getTag();
	    }
	    
	    setAvatarIcon(viewHolder.icon, messagesThread);
	    setStatusIcon(viewHolder.statusIcon, messagesThread);	    
	    
	    viewHolder.address.setText(getAddress(messagesThread));
	    formatAddress(viewHolder, messagesThread);
	    
	    // An attachment type of -1 marks a plain text message, which gets a body preview; any
	    // other type gets an attachment label instead.
	    if (messagesThread.getLastMessage().getAttachmentType() != -1) {
	    	handleAttachmentMessage(viewHolder, messagesThread);
	    } else {
	    	setLastMessageBody(viewHolder.thumbnail, messagesThread);
	    }

	    // The date view may be missing from the layout; INVISIBLE rather than GONE keeps its space
	    // when no date can be formatted.
	    if (viewHolder.date != null) {
	    	String date = getDate(messagesThread);
	    	if (date != null) {
	    		viewHolder.date.setText(date);
	    		viewHolder.date.setVisibility(View.VISIBLE);
	    	} else {
	    		viewHolder.date.setVisibility(View.INVISIBLE);
	    	}
	    }
	    
		return view;
	}
	
	private void setLastMessageBody(TextView messageBody, MessagesThread messagesThread) {
		String body = getTumbnail(messagesThread);
		// The truncated body is unescaped and turned into HTML, then parsed with the emoticon
		// getter so emoticon markup shows as inline images.
		String formattedMessage = MessageHtmlFormater.formatAsHtml(MessageBodyEscapingHelper.unescape(body));
    	messageBody.setText(Html.fromHtml(formattedMessage, mImageGetter, null));
	}
	
	private void handleAttachmentMessage(ViewHolder viewHolder, MessagesThread messagesThread) {
		// Only types 0 to 2 have labels; any other value clears the thumbnail text.
		switch(messagesThread.getLastMessage().getAttachmentType()) {
		case 0: // image
			viewHolder.thumbnail.setText(mContext.getString(R.string.image_attachment));
			break;
		case 1: // video
			viewHolder.thumbnail.setText(mContext.getString(R.string.video_attachment));
			break;
		case 2: // audio
			viewHolder.thumbnail.setText(mContext.getString(R.string.audio_attachment));
			break;
		default:
			viewHolder.thumbnail.setText("");
			break;
		}
	}
	
	/**
	 * XMPP threads get the default icon. SIP threads try the stored thumbnail file first, then the
	 * contacts repository photo, then the default icon.
	 */
	private void setAvatarIcon(ImageView icon, MessagesThread messagesThread) {
		Bitmap image = null;
		
		switch(messagesThread.getType()) {
		case 1: // XMPP message
			setDefaultAvatar(icon);
			break;
		case 0: // SIP message
			// Without an image-ready callback no lookup is attempted, and the default avatar is
			// used.
			if(mImageReadyCallback != null) {
				Object tag = messagesThread.getTag();
				Contact contact;
				// A contact cached on the thread tag is used directly; otherwise it is fetched
				// from the repository by the thread address.
				if (tag instanceof Contact) {
					contact = (Contact)tag;
				}else{
					contact = VippieApplication.getContactsRepository().fetch(messagesThread.getAddress(), true);
				}
				
				if (contact != null) {
					// A non-null result names the thumbnail file; when it is null, only the
					// repository photo is tried.
					String vippiePhoneNumber = VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(contact.getPhones());
					if(vippiePhoneNumber != null){
						// For the number 123, the file read is 123_thumbnail.jpg in the avatars
						// directory.
						String path = "/sdcard/Vippie/avatars/";
						path += vippiePhoneNumber;

						String thumbnailFilename = VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(vippiePhoneNumber);
						// A thumbnail name equal to the text "null" skips the file read.
						if(!"null".equals(thumbnailFilename)){
							path += "_thumbnail.jpg";

							// Reading
							InputStream iStream = null;
							try {
								iStream = new BufferedInputStream(new FileInputStream(path));
								if(iStream != null) {
									image = BitmapFactory.decodeStream(iStream);
								}
								if (image != null) {
									icon.setImageBitmap(image);
									// This break leaves the switch once the finally block has
									// closed the stream, so the repository photo is not fetched.
									break;
								}
							} catch (FileNotFoundException e) {
								// A missing file is only logged, and control goes on to the
								// repository photo.
								Log.e("MessagesThreadsListAdapter: error reading file from path: " + path, e);
							} finally {
								IOUtils.closeQuietly(iStream);
							}
						}
					}
					// Reached when there is no service number, no thumbnail, or the file failed to
					// decode; a null result gives the default avatar.
					image = VippieApplication.getContactsRepository().getContactPhoto(contact, mImageReadyCallback);
				}
				if (image != null) {
					icon.setImageBitmap(image);
				} else {
					setDefaultAvatar(icon);
				}
			} else {
				setDefaultAvatar(icon);
			}
			break;
		}
	}
	
	private void setDefaultAvatar(ImageView icon) {
		icon.setImageResource(R.drawable.ic_list_contact);
	}
	
	private void setStatusIcon(ImageView statusIcon, MessagesThread thread) {
		// Passing no presence TextView means only the status icon is updated.
		setSipPresence(statusIcon, null, thread);
	}
	
    private void setSipPresence(ImageView statusIcon, TextView presence, MessagesThread thread) {
    	boolean statusIconVisible = false, presenceTextVisible = false;
    	
    	ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
    	SipContactsSynchronizationManager contactsSynchronizationManager = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
    	
    	String address = thread.getAddress();
    	if(address != null) {
			// The thread address is mapped to a service login, and the server for that login
			// completes the SIP URI used for the presence lookup.
			address = contactsSynchronizationManager.getVippieLoginForNumber(address);
			SipUri sipUri = SipUri.create(address, 
					SipServersManager.getServerForLogin(address), "", "");

			if (sipUri != null) {
				ISipPresenceManager.PresenceInfo presenceInfo = presenceManager.getPresenceInfo(sipUri);

				Log.d("Messages threads list entry: sipuri: " + sipUri.toString() + "presence status: " + presenceInfo.getPresenceStatus());
				int resourceId = presenceInfo.getSipPresenceIconResource();
				statusIcon.setImageResource(resourceId);
				statusIconVisible = true;
				
				String text = presenceInfo.getPresenceText();
				// Text is shown only when a TextView was given and the text is neither blank nor a
				// lone question mark.
				if (presence != null && !StringUtils.isNullOrEmptyWhenTrimmed(text) && !text.equals("?")) {
					presence.setText(text);
					presenceTextVisible = true;
				}
			}	
    	}
    	
    	// Visibility is set on every call, so a recycled row never keeps the icon from an earlier
    	// thread; without an address or a URI the icon is GONE.
    	statusIcon.setVisibility(statusIconVisible ? View.VISIBLE: View.GONE);
    	if (presence != null) {
    		presence.setVisibility(presenceTextVisible ? View.VISIBLE : View.GONE);
    	}
    }

    /**
     * Both branches set the style because rows are reused; otherwise a name made bold for an
     * unread thread would stay bold.
     */
    private void formatAddress(ViewHolder viewHolder, MessagesThread messagesThread) {
		Typeface face = viewHolder.address.getTypeface();
    	if (messagesThread.containsUnreadMessages()) {
    		viewHolder.address.setTypeface(face, Typeface.BOLD);
    	} else {
    	    viewHolder.address.setTypeface(face, Typeface.NORMAL);
    	}
    }
    
    private String getAddress(MessagesThread messagesThread) {
    	String address = null;
    	switch (messagesThread.getType()) {
		case 1: // XMPP message
			address = getXmppContactName(messagesThread);
			break;
		case 0: // SIP message
			address = getContactName(messagesThread);
			// The user's own login is shown with the localized label for the user.
			if (address.equals(VippieApplication.getSettings().getUserName())) {
				address = mContext.getString(R.string.messages_me);
			}
			break;
		default:
			address = messagesThread.getAddress();
			if (address.equals(VippieApplication.getSettings().getUserName())) {
				address = mContext.getString(R.string.messages_me);
			}
			break;
		}
    	// For a thread named alice with 5 messages, the row shows "alice (5)".
    	return address + " (" + messagesThread.getMessagesCount() + ")";
    }
    
    private String getContactName(MessagesThread messagesThread) {
    	String displayName = null;
    	Object tag = messagesThread.getTag();
    	if (tag instanceof Contact) {
    		Log.d("Messages list adapter, mContact: " + messagesThread.getAddress());
    		Contact mContact = (Contact)tag;
    		// Only a contact on the tag is resolved to a display name; otherwise the raw address
    		// is shown.
    		displayName = VippieApplication.getDisplayName(mContact, messagesThread.getAddress());
    	} else {
    		displayName = messagesThread.getAddress();
    	}
		return displayName;
    }
    
    private String getXmppContactName(MessagesThread messagesThread) {
    	String nickname = messagesThread.getAddress();
		return nickname;
    }
    
    private String getTumbnail(MessagesThread messagesThread) {
    	Message message = messagesThread.getLastMessage();
    	String body = message.getBody();
    	String thumbnail = null;
    	
    	// A null body yields a null preview.
    	if(body == null)
    		return null;
    	
    	if (SpecialMessage.isSpecialMessage(body)) { // special messages are not supported in the list
    		thumbnail = mContext.getString(R.string.messages_unsupported_operation);
    		return thumbnail;
    	}
    	
		// For a 40-character body, the preview is the first 32 characters plus "...", 35 in all; a
		// body of 32 characters or fewer is kept whole.
		if (body.length() > THUMBNAIL_LENGTH) {
			body = body.substring(0, THUMBNAIL_LENGTH);
			thumbnail = body + "...";
		} else {
			thumbnail = body;
		}
		
		return thumbnail;
    }
    
    private String getDate(MessagesThread messagesThread) {
    	Message message = messagesThread.getLastMessage();
    	Date date = message.getDate();

    	// The formatter picks between a date and a time; a null result hides the date view in
    	// getView.
    	String dateFormated = DateAndTimeFormater.formatDateAsDateOrTime(date);    	 
   	 	return dateFormated;
    }
   
    public void setEntries(int listType, Vector<MessagesThread> messagesThreads) {
    	// Hands the vector to the merger under its list type, then notifies the list so that
    	// visible rows are rebuilt through getView.
    	mMessagesThreads.set(listType, messagesThreads);
    	notifyDataSetChanged();
    }
    
    public int size() {
    	return mMessagesThreads.size();
    }
    
    public void removeAllEntries() {
    	// Clears the merger without notifying the list.
    	mMessagesThreads.clear();
    }

    public void setImageReadyCallback(IImageRepository.IImageRepositoryCallback<Contact> callback) {
    	mImageReadyCallback = callback;
    }
  
    public void destroy() {
    	// After this call, getCount returns 0 and getItem returns null.
    	mMessagesThreads = null;
    	mContext = null;
    	mLayoutInflater = null;
    	mImageReadyCallback = null;
    }
}
