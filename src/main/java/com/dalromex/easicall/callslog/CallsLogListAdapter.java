/*
 * Feeds call log entries to a list view: setEntries or setEntriesExt replaces the array and
 * triggers a redraw, and getView binds one entry to a recycled row. Each row's display name is the
 * key for the contact lookup behind the shown name, for the avatar and for the presence icon. The
 * avatar tries a server thumbnail file first, then the contact photo, then a default icon.
 * Subclasses handle the button click and may replace getView, reusing the protected ViewHolder and
 * the icon, date and duration helpers.
 */
package com.dalromex.easicall.callslog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.util.DateAndTimeFormater;
import com.dalromex.easicall.util.IImageRepository;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Date;

public abstract class CallsLogListAdapter extends BaseAdapter {
	
	/**
	 * Built from the constructor's context; subclasses inflate their own rows with it.
	 */
	protected final LayoutInflater mLayoutInflater;
	
	IImageRepository.IImageRepositoryCallback<Contact> mImageReadyCallback = new IImageRepository.IImageRepositoryCallback<Contact>() {
		
		@Override
		public void onImageReady(Contact contact, Bitmap image) {
		}
	};

	/**
	 * Null until setEntries runs; getCount then reports zero, but getItem and getItemId index the
	 * array directly and need a position below getCount.
	 */
	protected CallsLogEntry [] mEntries;
	private final boolean mShowButton, mShowDuration;
	private final Context mContext;
	/**
	 * Total time of the last collection passed to setEntriesExt; stays zero if only setEntries is
	 * used.
	 */
	private long mTotalTime;
	
	public CallsLogListAdapter(Context context, boolean showButton, boolean showDuration) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mShowButton = showButton;
		mShowDuration = showDuration;
	}
	
	@Override
	public int getCount() {
		return (mEntries != null) ? mEntries.length : 0;
	}

	@Override
	public Object getItem(int pos) {
		return mEntries[pos];
	}

	@Override
	public long getItemId(int pos) {
		return mEntries[pos].getId();
	}

	public abstract void onItemButtonClick(CallsLogEntry entry);
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CallsLogEntry entry = mEntries[position];
		ViewHolder holder;
		
		if (convertView == null) {
			// Child views are found once and cached in a ViewHolder stored as the tag, so recycled
			// rows skip findViewById.
			convertView = mLayoutInflater.inflate(R.layout.callslog_list_row, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.calllog_row_icon);
                        holder.avatar = (ImageView) convertView.findViewById(R.id.calls_log_row_avatar);
                        holder.statusIcon = (ImageView) convertView.findViewById(R.id.calls_log_row_status_icon);
			holder.name = (TextView) convertView.findViewById(R.id.calllog_row_name);
			holder.numberOrDuration = (TextView) convertView.findViewById(R.id.calllog_row_number);
			holder.date_day = (TextView) convertView.findViewById(R.id.calllog_row_date_day);
			holder.date_time = (TextView) convertView.findViewById(R.id.calllog_row_date_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Despite its name this holds the entry's display name, which drives every lookup below;
		// it must be non-null, since equals is called on it.
		String number = entry.getDisplayname();
		
                
                
		String name;
		// The voicemail entry shows its display name as the title and hides the second line;
		// INVISIBLE keeps the space, so rows stay aligned.
		if (number.equals(mContext.getText(R.string.call_voicemail_displayname))) {
			name = number;
			holder.numberOrDuration.setVisibility(View.INVISIBLE);
		} else {
			holder.numberOrDuration.setVisibility(View.VISIBLE);
			
			Contact contact = VippieApplication.getContactsRepository().fetch(number, true);
			name = VippieApplication.getDisplayName(contact, mContext.getString(R.string.contact_name_default));
			// The second line shows either the formatted duration or the display name, chosen by
			// the constructor's showDuration flag.
			if (mShowDuration) {
				holder.numberOrDuration.setText(getDuration(entry));
			} else {
				holder.numberOrDuration.setText(number);
			}
		}
                
                // Avatar from Vippie
                if(number != null){
                    setAvatar(holder.avatar, number);
                    setSipPresence(holder.statusIcon, null, number);
                }
                
		int groupCount = entry.getGroupCount();
		// Grouped entries get a count suffix, so "Home" with a group of 3 shows "Home (3)".
		if (groupCount > 1) {
			name += " (" + groupCount + ")";
		}
		holder.name.setText(name);

		holder.icon.setImageResource(getItemIcon(entry));
		
                // The null checks let layouts without these views use this method, since
                // findViewById returns null when an id is missing.
                if (holder.date_time != null) {
                    String time = getDateOrTime(entry);
                    // A null from the formatter hides the time view but keeps its space.
                    if(time != null){
                        holder.date_time.setText(time);
                        holder.date_time.setVisibility(View.VISIBLE);
                    }else{
                        holder.date_time.setVisibility(View.INVISIBLE);
                    }
                    
                    
                }
		
                if (holder.date_day != null) {
                    // The day view is hidden on every bind.
                    holder.date_day.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

    /**
     * Caches a row's child views so rebinding skips lookups; fields the layout lacks stay null.
     */
    protected class ViewHolder {
        public ImageView avatar;
        public ImageView statusIcon;
    	public ImageView button;
    	public ImageView icon;
    	public TextView name;
    	public TextView numberOrDuration;
    	public TextView date_day;
    	public TextView date_time;
    }
    
    private void setAvatar(ImageView avatar, String strNumber) {
    	// The login found for the number decides both the server thumbnail name and the file path
    	// read below.
    	String login =  VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(strNumber);
        String filename =  VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(login);
        
        // contact has not avatar in Vippie server
        if("null".equals(filename)){
            setNativeAvatarIcon(avatar, strNumber);
            return;
        }
        
        // The path is built from the login, not from filename; decodeFile returns null when the
        // file is absent or can't be decoded, which also falls back to the native avatar.
        Bitmap avatarBmp = BitmapFactory.decodeFile("/sdcard/Vippie/avatars/"+login+"_thumbnail.jpg");
        
        if(avatarBmp != null){
            avatar.setImageBitmap(avatarBmp);
        }else{
            setNativeAvatarIcon(avatar, strNumber);
        }       
    }
    
    /**
     * Uses the photo of the contact matching the number, or else the drawable from
     * getDefaultAvatar, which subclasses can override.
     */
    private void setNativeAvatarIcon(ImageView avatarIcon, String strNumber){
    	Contact contact = getContactForNumber(strNumber);
    	Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(contact, mImageReadyCallback);

        if (bitmap != null) {
        	avatarIcon.setImageBitmap(bitmap);
        } else {
        	int defaultIcon = getDefaultAvatar();
        	avatarIcon.setImageResource(defaultIcon);
        }
    }
    
    /**
     * The icon is shown only when the number maps to a non-empty login and a SIP URI is built with
     * that login's server; otherwise it is GONE and takes no space. getView passes a null text
     * view, so only the icon is set there.
     */
    private void setSipPresence(ImageView statusIcon, TextView presence, String strNumber){
        boolean presenceStatusAvailable = false;
        boolean presenceTextAvailable = false;
        ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
        SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
        
        if(strNumber != null){
            String login = cmgr.getVippieLoginForNumber(strNumber);
            if (!StringUtils.isNullOrEmpty(login)) {
                SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
                if (sipUri != null) {
                    ISipPresenceManager.PresenceInfo info_for_sip_conv = mgr.getPresenceInfo(sipUri);
                    Log.d("Calls log list adapter entry: sipuri: " +sipUri.toString() + "presence status: " +info_for_sip_conv.getPresenceStatus());
                    int resourceId = info_for_sip_conv.getSipPresenceIconResource();
                    statusIcon.setImageResource(resourceId);

                    presenceStatusAvailable = true;
                    
                    String presenceText = info_for_sip_conv.getPresenceText();
                    // Text is shown only when it is not blank and not "?".
                    if (presence != null && !StringUtils.isNullOrEmptyWhenTrimmed(presenceText) && (!presenceText.equals("?"))) {
                        presence.setText(presenceText);
                        presenceTextAvailable =true;
                    }
                }
            }
        }
        
        statusIcon.setVisibility(presenceStatusAvailable?View.VISIBLE:View.GONE);
        
        if(presence != null)
            presence.setVisibility(presenceTextAvailable?View.VISIBLE:View.GONE);
    }
    
    public int getDefaultAvatar(){
    	return R.drawable.ic_list_contact;
    }
    
    /**
     * A null number returns null without querying the repository.
     */
    private Contact getContactForNumber(String number){
    	Contact contact = null;
		ContactsRepository repo = VippieApplication.getContactsRepository();
		
		if (number != null) {
			contact = repo.fetch(number, true);
		}
		
		return contact;
    }

	public void setEntries(CallsLogEntry [] entries) {
		mEntries = entries;
		// Notifying makes the list call getCount and getView again for the new array.
		notifyDataSetChanged();
	}
	
	public void setEntriesExt(CallsLogEntryCollection entries) {
		// The total is stored first, so it is already set when observers are notified.
		mTotalTime = entries.getTotalTime();
		setEntries(entries.getEntries());
	}
	
	public CallsLogEntry getCallsLogEntry(int position) {
		return (mEntries != null) ? mEntries[position] : null;
	}

	/**
	 * Codes 0 to 3 select the incoming, outgoing, missed and failed-outgoing drawables; any other
	 * code returns 0.
	 */
	protected int getItemIcon(CallsLogEntry entry) {
		int drawable = 0;
		switch (entry.getType()) {
		case 0:
			drawable = R.drawable.ic_list_incoming_call;
			break;
		case 1:
			drawable = R.drawable.ic_list_outgoing_call;
			break;
		case 2:
			drawable = R.drawable.ic_list_incoming_missed;
			break;
		case 3:
			drawable = R.drawable.ic_list_outgoing_failed;
			break;
		default:
			
		}
		return drawable;
	}
	
	protected String getDateDay(CallsLogEntry entry) {
		Date date = entry.getDate();
		return DateAndTimeFormater.formatDateDayAsListRow(mContext, date);
	}
	
	protected String getDateTime(CallsLogEntry entry) {
		Date date = entry.getDate();
		return DateAndTimeFormater.formatDateTimeAsListRow(date);
	}
	
        private String getDateOrTime(CallsLogEntry entry){
                Date date = entry.getDate();
		return DateAndTimeFormater.formatDateAsDateOrTime(date);
        }
        
	protected String getDuration(CallsLogEntry entry) {
		return DateAndTimeFormater.formatTimeAsListRow(entry.getDuration());
	}
	
	public long getTotalTime() {
		return mTotalTime;
	}
	
	/**
	 * Pairs an entry array with a total time, so setEntriesExt updates both together.
	 */
	public static class CallsLogEntryCollection {
		private CallsLogEntry[] mEntries;
		private long mTotalTime;
		
		public CallsLogEntryCollection(CallsLogEntry[] entries, long totalTime) {
			mEntries = entries;
			mTotalTime = totalTime;
		}
		
		public CallsLogEntry[] getEntries() {
			return mEntries;
		}
		
		public long getTotalTime() {
			return mTotalTime;
		}
	}
}
