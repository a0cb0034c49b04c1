/*
 * Builds and fills one contact-list row, and decides whether the contact matches the list's filter
 * text. getView recycles the row through a ViewHolder and fills in the name, the number with its
 * short type label, the avatar, the SIP presence and the free-actions button. The filter methods
 * store the pattern and the word offsets in the name where it matched, and they may change the
 * contact's current phone. The next getView then uses that state to highlight the match in the
 * name and number. The free-actions button opens a popup whose buttons start an audio call, a
 * video call or a message to a SIP URI built from the contact's login.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.service.xmpp.XmppPresence;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.ui.UIHelper;
import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.LinkedList;
import java.util.List;

/**
 * List entry class for regular contacts.
 */
public class RegularContactEntry extends ContactEntry {
	/**
	 * Static cache of the highlight colour and the short phone-type labels, loaded from the given
	 * context's resources by initializeResourcesIfNeeded; getView calls it before any label or
	 * colour is read.
	 */
	private static class RegularContactEntryResources {
		private static boolean initialized = false;
		
		private static int mSelectionBgColor;
		/** Short labels for phone types displayed before phone numbers. */
		private static String mPhoneTypeSipUri;
		private static String mPhoneTypeMobile;
		private static String mPhoneTypeHome;
		private static String mPhoneTypeWork;
		private static String mPhoneTypeOther;
		
		private static void initializeResourcesIfNeeded(Context context) {
			if(!initialized) {
                mSelectionBgColor = context.getResources().getColor(R.color.contact_list_text_sel);
				mPhoneTypeSipUri = context.getString(R.string.phone_type_sip_uri_short);
				mPhoneTypeMobile = context.getString(R.string.phone_type_mobile_short);
				mPhoneTypeHome = context.getString(R.string.phone_type_home_short);
				mPhoneTypeWork = context.getString(R.string.phone_type_work_short);
				mPhoneTypeOther = context.getString(R.string.phone_type_other_short);
			}
		}
			
		
	}
	
	/**
	 * Caches the child views of an inflated row in the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
        public ImageView avatar;
        public ImageView status;
        public ImageView imIcon;
        public TextView name;
        public TextView number;
        public TextView presence;
        public ImageView button;
        public ImageView vippie_actions;
        public LinearLayout vippie_actions_area;
        public ImageView hasvippie;
	}
	
	/** Presence text that is treated as no presence text. */
	public static final String EMPTY_PRESENCE_TEXT = "?";
	
	/** Contact data shown by this entry. */
	private Contact mContact;
	/** Pattern displayed in the filter edit box. It's used for pattern
	 * highlighting on contact name and number. */
	private String mFilterPattern;
	/** List with marks indicating highligted parts of contact name. */
	public final List<Integer> mMarkers = new LinkedList<Integer>();
	/** Defines if contact list item is shown as part of contact list or as part of picked contact.*/
	private boolean mShowVippieActions = true;
	
	
	/**
	 * Handler for list click and context menu.
	 */
	private IRegularContactEntryHandler mContactHandler;
	/**
	 * The handler supplies icons, avatars and presence support for the contact, and
	 * getClickHandler and getContextMenuHandler return it too.
	 */
	public RegularContactEntry(Contact contact, IRegularContactEntryHandler contactHandler) {
		super();
		mContact = contact;
		mContactHandler = contactHandler;
	}
	/**
	 * Creates the list row view of the entry.
	 * 
     * @param context - context that contact entry objects gets some resources from.
     * 
     * @param convertView - not null if there is object that is so far reused, but is not needed
     * and can be used by the class
     * 
     * @param currentNumberIndex<br>
     *            Value passed to ContactNumbers to select the number
     *            displayed for the contact.
     */
	@Override
	public View getView(Context context, LayoutInflater inflater,
			View convertView, int currentNumberIndex) {
		
   	    // initialize all resources needed in class
		RegularContactEntryResources.initializeResourcesIfNeeded(context);
		// A recycled convertView already carries its ViewHolder as its tag; only a fresh inflate
		// has to look the child views up. Every setter below rewrites its view fully, because a
		// recycled row still shows another contact's data.
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_list_row, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.contacts_row_icon_type);
			holder.status = (ImageView) convertView.findViewById(R.id.contacts_row_status_icon);
			holder.name = (TextView) convertView.findViewById(R.id.contacts_row_name);
			holder.number = (TextView) convertView.findViewById(R.id.contacts_row_number);
			holder.imIcon = (ImageView) convertView.findViewById(R.id.contacts_row_im_icon);
			holder.presence = (TextView) convertView.findViewById(R.id.contacts_row_presence);
            holder.vippie_actions = (ImageView) convertView.findViewById(R.id.contacts_actions);
            holder.vippie_actions_area = (LinearLayout) convertView.findViewById(R.id.contacts_actions_clicable);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		setName(context, holder.name);
		
		setNumberAndVippie(context, holder.number, currentNumberIndex, holder.vippie_actions, holder.vippie_actions_area, holder.avatar);
		setImIcon(holder.imIcon);
		setSipPresence(holder.status, holder.presence);
		
		return convertView;
	}
	
    /**
     * In pick mode the button becomes INVISIBLE rather than GONE, so it still takes its space and
     * the row layout does not shift.
     */
    private void setupVippieActionsVisibility(ImageView vippie_actions) {
    	if(mShowVippieActions) {
    		vippie_actions.setVisibility(View.VISIBLE);
    	} else {
    		vippie_actions.setVisibility(View.INVISIBLE);
    	}
	}
	/**
	 * Falls back to the handler's resource icon when avatars are not allowed for this contact or
	 * when the handler has no bitmap for it.
	 */
	private void setAvatarIcon(ImageView avatarIcon) {
		// check if avatar icon should be displayed
		boolean avatarDisplayAllowed = mContactHandler.isAvatarSupported(mContact);
		// if avatar icon should be displayed check if there is some icon to display
		if(avatarDisplayAllowed) {
			Bitmap avatar = mContactHandler.getAvatarBitmap(mContact);
			if(avatar != null) {
				avatarIcon.setImageBitmap(avatar);
				return;
			}
		}
		// at this point of code, avatar icon should not be displayed
		// or there was no icon to display
		int resId = mContactHandler.getIconForContact(mContact);
		avatarIcon.setImageResource(resId);
	}
	/**
	 * Presence is looked up only when the handler's isAvatarSupported returns true for the contact
	 * and a matching number and SIP URI can be found. Both flags start false, so any missing step
	 * leaves the icon and the text GONE, and a recycled row loses its old presence.
	 */
	private void setSipPresence(ImageView sipPresenceIcon,
			TextView sipPresenceText) {
		boolean presenceSupported = mContactHandler.isAvatarSupported(mContact);
		boolean presenceStatusAvailable = false;
		boolean presenceTextAvailable = false;
		if(presenceSupported) {
			ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();	
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			
			// Picks the contact's phone that the synchronization manager recognises; the number is
			// normalised with prepareNumber before its login is looked up.
			String number = cmgr.phoneForVippieNumber(mContact.getPhones());
			if (number != null) {
				
				number = SipContactsSynchronizationManager.prepareNumber(number);
				String login = cmgr.getVippieLoginForNumber(number);
				SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login),"","");	
			
				if (sipUri != null) 
				{
					ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
				 		
					Log.d("Regualr Contact entry: sipuri: " + sipUri.toString() + "presence status: " + info.getPresenceStatus() );
					int iconRes = info.getSipPresenceIconResource();
					sipPresenceIcon.setImageResource(iconRes);
					presenceStatusAvailable = true;
		
					String presenceText = info.getPresenceText();
					// A blank text or the single placeholder EMPTY_PRESENCE_TEXT counts as having
					// no presence text.
					if(!StringUtils.isNullOrEmptyWhenTrimmed(presenceText) && !presenceText.equals(EMPTY_PRESENCE_TEXT) ) {
						sipPresenceText.setText(presenceText);
						presenceTextAvailable = true;
					}
				}
			}
		}
		
		sipPresenceIcon.setVisibility(presenceStatusAvailable? View.VISIBLE : View.GONE);
		sipPresenceText.setVisibility(presenceTextAvailable? View.VISIBLE : View.GONE);
	}
	
	private void setXmppPresenceIcon(ImageView sipPresenceIcon) {
	}

	/**
	 * Falls back to the default name string from resources when the application has no display
	 * name. Each marker is the start offset of a name word that matched the filter, and the span
	 * covers as many characters as the pattern has. For example, the name "anna kowalska" with
	 * pattern "5" has marker 5, so only "k" is highlighted.
	 */
	private void setName(Context context, TextView textView) {
        String displayName = VippieApplication.getDisplayName(mContact, context.getResources().getString(R.string.contact_name_default));
        SpannableString name = new SpannableString(displayName );
        if (mFilterPattern != null) {
        	// The filter should be highlighted only if a contact matches it.

            int n = mFilterPattern.length();
            if (mMarkers != null) {
                for (Integer marker : mMarkers) {
                    name.setSpan(new BackgroundColorSpan(
                    		RegularContactEntryResources.mSelectionBgColor),
                            marker, marker + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        textView.setText(name);
	}

	/**
	 * Builds the shown text as the short type label followed by the URI string, and stays empty
	 * when the contact has no numbers for this index.
	 */
	private void setNumber(TextView textView, int currentNumberIndex) {
        Uri uri;
        String number = "";
        int n = 0;
        SpannableString name = null;
        
        if (ContactNumbers.getNumbersCount(mContact, currentNumberIndex) > 0) {
        	int type = ContactNumbers.getCurrentNumberType(mContact, currentNumberIndex);
        	// get short tag for type
        	String typeStr = getTagForPhoneType(type);
        	// add numer of chars for type
        	n += typeStr.length();
        	// prepare uri
        	uri = ContactNumbers.getCurrentUri(mContact, currentNumberIndex);
        	// add prepared uri to string
            number += typeStr + uri.getUriString();
        }
        if (mFilterPattern != null) {

            name = new SpannableString(number);
            int marker = number.indexOf(mFilterPattern);
            // Highlights only when the pattern starts right after the label, or one character
            // later when that character is '+'. For example, with a 2-character label and the URI
            // "+48123", the pattern "48" is found at 3 = n + 1 with '+' at 2, so characters 3 to 5
            // are highlighted. An occurrence inside the label is not highlighted.
            if (marker == n || marker == n + 1 && name.charAt(n) == '+') {
                name.setSpan(
                		new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor),
                        marker, marker + mFilterPattern.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
        if (name == null)
        	name = new SpannableString( number);
        textView.setText(name);
	}
	/**
	 * Does the same number formatting and highlighting as setNumber, but the label type excludes
	 * SIP. It also sets up the free-actions button and the avatar, depending on whether the
	 * contact has a number the SIP synchronization manager maps to a login.
	 */
	private void setNumberAndVippie(Context context, TextView textView, int currentNumberIndex,
			ImageView vippie_actions, LinearLayout vippie_actions_area, ImageView avatar) {
		Uri uri;
        String number = "";
        int n = 0;
        SpannableString name = null;
        
        if (ContactNumbers.getNumbersCount(mContact, currentNumberIndex) > 0) {
        	int type = ContactNumbers.getCurrentNumberTypeWithoutSip(mContact, currentNumberIndex);
        	// get short tag for type
        	String typeStr = getTagForPhoneType(type);
        	// add numer of chars for type
        	n += typeStr.length();
        	// prepare uri
        	uri = ContactNumbers.getCurrentUri(mContact, currentNumberIndex);
        	// add prepared uri to string
        	if(uri!=null)
                number += typeStr + uri.getUriString();
        }
        int type = ContactNumbers.getCurrentNumberType(mContact, currentNumberIndex);
        getTagForPhoneType(type);
        // A non-null result is the contact's login, and it decides the whole branch below.
        String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(mContact.getPhones()); 
        
        if(login!=null)
        {
        	// setup vippie actions icon visibility
        	setupVippieActionsVisibility(vippie_actions);
     
     		// The target URI combines the login, the server chosen for that login and the
     		// normalised displayed number. That number includes the type label text.
     		SipUri toUri = SipUri.create(login, SipServersManager.getServerForLogin(login), 
     				SipContactsSynchronizationManager.prepareNumber(number), "");
     		// prepare onClickListeners for ImageView and his container (LinearLayout)
     		setupVippieActionsListeners(context, vippie_actions, vippie_actions_area, toUri);
        
     		// A thumbnail is looked for only when the avatars manager does not return the literal
     		// string "null" for this login. If decodeFile cannot read the file it returns null,
     		// and the handler's avatar is used instead.
     		if(!"null".equals(VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(login)))
     		{	
     			Bitmap av = BitmapFactory.decodeFile("/sdcard/Vippie/avatars/"+login+"_thumbnail.jpg");	
 				if(av!=null)
 					avatar.setImageBitmap(av);
 				else
 					setAvatarIcon(avatar);
 			}
 			else
 				setAvatarIcon(avatar);
        	
        } else 
        {    
        	// Clearing the listeners keeps a recycled row from opening the popup with another
        	// contact's URI.
        	deleteVippieActionsListeners(vippie_actions, vippie_actions_area);
        	vippie_actions.setVisibility(View.GONE);
        	
        	// set avatar icon
        	setAvatarIcon(avatar);
        }   
        if (mFilterPattern != null) {

            name = new SpannableString(number);
            int marker = number.indexOf(mFilterPattern);
            if (marker == n || marker == n + 1 && name.charAt(n) == '+') {
                name.setSpan(
                		new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor),
                        marker, marker + mFilterPattern.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
        if (name == null)
        	name = new SpannableString( number);
        textView.setText(name);		
	}
	/**
	 * Both the icon and its larger container open the popup. The container does it through
	 * performClick, and only when actions are not hidden for picking.
	 */
	private void setupVippieActionsListeners(final Context context, final ImageView vippie_actions,
			LinearLayout vippie_actions_area, final SipUri toUri) {
		
		vippie_actions.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showFreeActions(context, vippie_actions, toUri);
			}
		});
		vippie_actions_area.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(mShowVippieActions)
					vippie_actions.performClick();
			}
		});
	}
	private void deleteVippieActionsListeners(ImageView vippie_actions, LinearLayout vippie_actions_area) {
		
		vippie_actions.setOnClickListener(null);
		vippie_actions_area.setOnClickListener(null);
	}
	/**
	 * Inflates the actions layout into a non-focusable popup and places it relative to the
	 * button's centre on screen. Each button in the popup dismisses it first.
	 */
	protected void showFreeActions(Context context, ImageView vippie_actions, final SipUri uri) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.contact_actions, null);
		
		final PopupWindow pw = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setContactActionsPopupListeners(context, pw, layout, uri);

		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setAnimationStyle(R.style.contacts_actions_animation);
		
		// PopupWindow needs a background drawable for touches outside it to be delivered and
		// handled.
		pw.setBackgroundDrawable(new BitmapDrawable());
		//detect touches outside of the popup
        pw.setOutsideTouchable(true);
        
        // This final call leaves the popup non-focusable and overrides the earlier
        // setFocusable(true), so the list under it keeps its focus.
        pw.setFocusable(false);

        pw.setTouchInterceptor(new View.OnTouchListener() {
        	
        	public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                        pw.dismiss();
                }            
                // Returning false lets the popup keep processing the touch after an outside touch
                // has dismissed it.
                return false;
        }
      });   
        

		// The global visible rect gives the button's position in screen coordinates, which
		// showAtLocation with NO_GRAVITY expects.
		Rect rect = new Rect();
		vippie_actions.getGlobalVisibleRect(rect);
		int x=rect.centerX();
		int y=rect.centerY();
		Log.d("Contacts: clicked at x,y: " + x + " , " + y);
				
		int offsetX = UIHelper.getDpAsPx(context, 68);
		int offsetY = UIHelper.getDpAsPx(context, 67);
		
		// The dp offsets are converted to pixels for this screen and shift the popup's top-left
		// corner up and left of the button's centre.
		pw.showAtLocation(vippie_actions, Gravity.NO_GRAVITY, x-offsetX, y-offsetY);
		Log.d("Regular contact Entry: popup width: " + pw.getWidth() + " and height: " + pw.getHeight() + "offset x,y" + x +"," + y);

	}
	
	/**
	 * Each action dismisses the popup before acting: audio call, video call, or a message to the
	 * same URI.
	 */
	private void setContactActionsPopupListeners(final Context context, final PopupWindow pw, View layout, final SipUri uri) {
		ImageView freeCall = (ImageView)layout.findViewById(R.id.contact_actions_call);
		ImageView freeVid = (ImageView)layout.findViewById(R.id.contact_actions_video);
		ImageView freeSms = (ImageView)layout.findViewById(R.id.contact_actions_sms);
		ImageView dismiss = (ImageView)layout.findViewById(R.id.contact_actions_cancel);
		freeCall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("Contacts: free call clicked");
				pw.dismiss();
				
				VippieApplication.makeCall(context, uri, Settings.VideoCallMode.AUDIO);

			}
		});
		freeVid.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				Log.d("Contacts: free vid clicked");
				pw.dismiss();
				VippieApplication.makeCall(context, uri, Settings.VideoCallMode.VIDEO);
				
			}
		});
		freeSms.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				Log.d("Contacts: free sms clicked");
				pw.dismiss();
				VippieApplication.sendMessageWithLogin(context, uri);
				
			}
		});
		dismiss.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				Log.d("Contacts: free actions popup dismissed");
				pw.dismiss();
				
			}
		});
	}

	/**
	 * An icon id of zero or less from the handler means the contact has no button, so it is hidden
	 * instead of being given a click listener.
	 */
	private void setButtonIconName(ImageView button) {
		Contact contact = mContact;
		int iconId = mContactHandler.getIconButtonIconForContact(contact);
		if(iconId <= 0) {
			button.setVisibility(View.GONE);
		} else {
			button.setImageResource(iconId);
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					mContactHandler.onContactButtonClick(mContact);
				}
			});
		}
	}


	/**
	 * Always hides the IM icon and returns false, whatever the contact has.
	 */
	private boolean setImIcon(ImageView view) {
		// the IM icon is never shown
		boolean visible = false;
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return false;
	}
	
	/**
	 * Uses the first phone of XMPP type. It returns false when the contact is null or has no such
	 * phone, and true once it has set an icon from that address's presence.
	 */
	private boolean setImIconForContact(Contact contact, ImageView view) {
		boolean hasIcon = true;
		if(contact != null){
			Uri uri = null;
			for(Contact.Phone phone : contact.getPhones()){
				if( phone.getType() == Contact.Phone.TYPE_XMPP ){
					uri = phone.getUri();
					break;
				}
			}
			if( uri == null )
				return false;
			
			XmppPresence presence = VippieApplication.getXmppManager().getContactsRepository().getPresence(uri.getUriString());
			Log.v(String.format("RegularContactEntry: %s xmpp presence: %s", uri, presence));
			int iconId = getImIconForXmppPresence(presence.getPresence());
			view.setImageResource(iconId);
		} else
			hasIcon = false;
		return hasIcon;
	}
	
	/**
	 * Presence values 2 and 4 share the online icon, 5 gets the do-not-disturb icon and any other
	 * value gets the away icon.
	 */
	private int getImIconForXmppPresence(int presence){
		switch(presence){
		case 2:
		case 4:
			return R.drawable.ic_xmpp_online;
		case 5:
			return R.drawable.ic_xmpp_dnd;
		default:
			return R.drawable.ic_xmpp_away;
		}
	}
	
	/**
	 * Maps the type constant to a cached short label; any value other than 1 to 4 gets the "other"
	 * label. The labels are null until initializeResourcesIfNeeded has run.
	 */
	private String getTagForPhoneType(int type) {
		String ret;
		switch(type) {
		case 1:
			ret = RegularContactEntryResources.mPhoneTypeSipUri;
			break;
		case 2:
			ret = RegularContactEntryResources.mPhoneTypeHome;
			break;
		case 3:
			ret = RegularContactEntryResources.mPhoneTypeMobile;
			break;
		case 4:
			ret = RegularContactEntryResources.mPhoneTypeWork;
			break;
		default:
			ret = RegularContactEntryResources.mPhoneTypeOther;
			break;
		}
		return ret;
	}
        
    public String getDisplayName() {
    	return mContact.getDisplayName();
    }
    
	/**
	 * A null or whitespace-only filter counts as no filter. Then every contact matches, the
	 * markers are cleared and the current phone goes back to index 0. Otherwise compare decides
	 * the match and records markers and the current phone.
	 */
	@Override
	public boolean setFilter(String filterValue) {
        boolean isFound;
        
        if (filterValue != null && filterValue.trim().equals("")) {
            filterValue = null;
        }

        mFilterPattern = filterValue;
        
        if (filterValue == null) {
            isFound = true;
        	mMarkers.clear();
        	/*
        	 * we reset the current contact number to its default value
        	 * to avoid displaying the previously matched phone
        	 * number of the contact
        	 */
        	mContact.setCurrentPhone(0);
        } else {
            isFound = compare(filterValue);
        }
        return isFound;
	}
	
	/**
	 * Unlike the one-argument form, this passes a null pattern on to compare, which then matches
	 * on the Vippie-number condition alone.
	 */
	@Override
	public boolean setFilter(String filterValue, boolean onlyVippieType) {
        boolean isFound;
        
        if (filterValue != null && filterValue.trim().equals("")) {
            filterValue = null;
        }

        mFilterPattern = filterValue;
      
        isFound = compare(filterValue, onlyVippieType);
        
        return isFound;
	}

    /**
     * Matches the lowercased pattern against the start of each whitespace-separated word of the
     * display name and records every matching word's start offset. Then it makes the first phone
     * whose URI string starts with the pattern, or with "+" and the pattern, the contact's current
     * phone. A match in either the name or a phone is enough to return true.
     */
    private boolean compare(String pattern) { 
    	boolean found = false;
    	char[] patternCharArray = pattern.toLowerCase().toCharArray();
    	
    	mMarkers.clear();
    	
    	String displayName = getDisplayName();
        if (displayName != null) {
        	final char[] nameCharArray = displayName.toLowerCase().toCharArray();
        	int n = nameCharArray.length;
        	int k = 0;
        	// The inner loops skip a run of whitespace and then take a run of other characters, so
        	// begin and end bound one word. Trailing whitespace gives an empty word, and
        	// compareName rejects it unless the pattern is empty.
        	while (k < n) {
        		while (k < n && isWhite(nameCharArray[k])) {
        			k++;
        		}
        		int begin = k;
        		while (k < n && !isWhite(nameCharArray[k])) {
        			k++;
        		}
        		int end = k;
        		if (compareName(nameCharArray, begin, end, patternCharArray)) {
        			found = true;
        			mMarkers.add(begin);
        		}
        	}
        }

        int index = 0;
        // The phone check uses the pattern as typed, not lowercased, and stops at the first phone
        // that matches.
        for(Contact.Phone number : mContact.getPhones()){
        	if(number.getUri().getUriString().startsWith(pattern)){
        		found = true;
        		mContact.setCurrentPhone(index);
        		break;
        	}
        	else if(number.getUri().getUriString().startsWith("+" + pattern)){
                found = true;
        		mContact.setCurrentPhone(index);
        		break;
        	}
    		index++;
        }
            
    	return found;
	}
    
    /**
     * Works like compare(String), except that when onlyVippieType is true every name or phone
     * match also needs the contact to have a number the synchronization manager maps to a login.
     * When onlyVippieType is false, that lookup is never made.
     */
    private boolean compare(String pattern, boolean onlyVippieType) { 
    	boolean found = false;
    	boolean hasVippieNumber = false;
    	
    	// When onlyVippieType is false, hasVippieNumber stays false, and the !onlyVippieType half
    	// of each condition lets matches through.
    	if(onlyVippieType)
    		if(VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(mContact.getPhones()) != null)
    			hasVippieNumber = true;
    		else
    			hasVippieNumber = false;
    	
    	if(pattern != null){
        	char[] patternCharArray = pattern.toLowerCase().toCharArray();
        	
        	mMarkers.clear();
        	
        	String displayName = getDisplayName();
            if (displayName != null) {
            	final char[] nameCharArray = displayName.toLowerCase().toCharArray();
            	int n = nameCharArray.length;
            	int k = 0;
            	while (k < n) {
            		while (k < n && isWhite(nameCharArray[k])) {
            			k++;
            		}
            		int begin = k;
            		while (k < n && !isWhite(nameCharArray[k])) {
            			k++;
            		}
            		int end = k;
            		if (compareName(nameCharArray, begin, end, patternCharArray) && ( (hasVippieNumber && onlyVippieType) || !onlyVippieType ) ) {
            			found = true;
            			mMarkers.add(begin);
            		}
            	}
            }
            
            int index = 0;
            for(Contact.Phone number : mContact.getPhones()){
            	if(number.getUri().getUriString().startsWith(pattern) && ( (hasVippieNumber && onlyVippieType) || !onlyVippieType ) ){
            		found = true;
            		mContact.setCurrentPhone(index);
            		break;
            	}
            	else if(number.getUri().getUriString().startsWith("+" + pattern) && ( (hasVippieNumber && onlyVippieType) || !onlyVippieType ) ){
                    found = true;
            		mContact.setCurrentPhone(index);
            		break;
            	}
        		index++;
            }
    	}else {
    		if(hasVippieNumber || !onlyVippieType)
    			found = true;
    		else
    			found = false;
    	}
    		
    	return found;
	}

	/**
	 * Checks whether the pattern is a prefix of name[begin, end). A pattern character matches the
	 * same character, or for a digit 2 to 9 any letter in its phone-keypad group; '0' also matches
	 * '+'. For example, pattern "52" matches the word "jack", because 'j' is in group 5 and 'a' is
	 * in group 2. A pattern longer than the word never matches.
	 */
	private static boolean compareName(char[] name, int begin, int end, char[] pattern) {
        int n = pattern.length;
        if (end - begin < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            char p = pattern[i];
            if (p == name[begin + i]) {
                continue;
            }
            // Each case that finds a keypad match continues to the next character. Any other
            // character, or a failed group test, breaks out of the switch and fails the whole
            // match.
            switch (p) {
                case '2':
                    if (name[begin + i] == 'a'
                            || name[begin + i] == 'b'
                            || name[begin + i] == 'c')
                        continue;
                    break;
                case '3':
                    if (name[begin + i] == 'd' || name[begin + i] == 'e'
                        || name[begin + i] == 'f')
                        continue;
                    break;
                case '4':
                    if (name[begin + i] == 'g' || name[begin + i] == 'h'
                        || name[begin + i] == 'i')
                        continue;
                    break;
                case '5':
                    if (name[begin + i] == 'j' || name[begin + i] == 'k'
                        || name[begin + i] == 'l')
                        continue;
                    break;
                case '6':
                    if (name[begin + i] == 'm' || name[begin + i] == 'n'
                        || name[begin + i] == 'o')
                        continue;
                    break;
                case '7':
                    if (name[begin + i] == 'p' || name[begin + i] == 'q'
                        || name[begin + i] == 'r' || name[begin + i] == 's')
                        continue;
                    break;
                case '8':
                    if (name[begin + i] == 't' || name[begin + i] == 'u'
                        || name[begin + i] == 'v')
                        continue;
                    break;
                case '9':
                    if (name[begin + i] == 'w' || name[begin + i] == 'x'
                        || name[begin + i] == 'y' || name[begin + i] == 'z')
                        continue;
                    break;
                // Allow matching digit 0 to '+'. 
                case '0':
                    if (name[begin + i] == '+')
                        continue;
                    break;
            }
            return false;
        }
        return true;
    }
	
    /**
     * Only space, newline and tab separate name words, so other separators such as '-' stay inside
     * a word.
     */
    private static boolean isWhite(char c) {
        switch (c) {
            case ' ':
            case '\n':
            case '\t':
                return true;
        }
        return false;
    }

	@Override
	public IContactEntryClickHandler getClickHandler() {
		return mContactHandler;
	}

	@Override
	public IContactEntryContextMenuHandler getContextMenuHandler() {
		return mContactHandler;
	}
	
	public static ContactEntry create(Contact c, IRegularContactEntryHandler h) {
		return new RegularContactEntry(c, h);
	}

	public Contact getContact() {
		return mContact;
	}

	public void setContact(Contact contact) {
		mContact = contact;
	}

	@Override
	public String getSipUri() {
		return mContact.getSipUri().getUriString();
	}
    
    /**
     * Puts the entry in pick mode: the actions button is drawn invisible and the area click is
     * ignored. The method always returns false.
     */
    public boolean setViewForPick(){
    	mShowVippieActions = false;
    	return false;
    }

}
