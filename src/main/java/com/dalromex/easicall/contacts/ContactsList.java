/*
 * Builds a contacts screen from the contacts_list layout: a message line, an invite or add-contact
 * button and a list fed by a ContactsListAdapter that knows regular and XMPP entries. Row clicks
 * go to the clicked entry's own click handler. setFilter narrows the adapter, then shows the
 * button only when nothing matches, labelling it as an invite when the vippie filter is on.
 * Pressing the button passes the current filter text on as a phone number, or opens the
 * tell-a-friend screen. Detaching from the window drops the listeners and the adapter, after which
 * the null-guarded methods do nothing.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.TellFriendActivity;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

public class ContactsList extends LinearLayout {

	private Context mContext;
	private TextView mInvite;
	private TextView mMessage;
	private ListView mList;
	private ContactsListAdapter mListAdapter;

	
	public ContactsList(Context context) {
		super(context);
		init(context);
	}

	public ContactsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Log.v("ContactsView.init()");

		mContext = context;
		// Inflating with this as root attaches the layout's children to this LinearLayout, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.contacts_list, this);
		mMessage = (TextView) findViewById(R.id.contacts_message);
		mInvite = (TextView) findViewById(R.id.contacts_invite);
		mList = (ListView) findViewById(R.id.contacts_list_contacts);

		mInvite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// The text typed as a filter doubles as the number to add; it is null when no
				// filter is set.
				addContact(mListAdapter.getFilter());
			}
		});

		mListAdapter = new ContactsListAdapter(VippieApplication.getContext());
		// Both entry classes are registered before setAdapter below, because the registered list
		// fixes the view type count the ListView reads when it receives the adapter.
		mListAdapter.registerContactEntryClass(RegularContactEntry.class);
		mListAdapter.registerContactEntryClass(XmppContactEntry.class);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactEntry entry = (ContactEntry) mListAdapter.getItem(position);
				// Dispatch goes through the entry, so regular and XMPP rows each react through
				// their own handler.
				entry.getClickHandler().onContactEntryClick(entry);
			}
		});

		mList.setAdapter(mListAdapter);		
	}
		
	public void addContactToPhoneBook(String number) {
		// A null number gives an empty tel: URI instead of the text tel:null.
		Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + (number == null ? "" : number)));
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		getContext().startActivity(intent);
	}

	public void addContact(String number) {
		// With the vippie filter on and no matches there is nobody to add, so the tell-a-friend
		// screen opens; any other case opens the phone book with the number.
		if (mListAdapter.isVippieFiltered() && mListAdapter.getCount() == 0) {
			startTellAFriendActivity();
		}
		else {
			addContactToPhoneBook(number);
		}
	}

	private void startTellAFriendActivity() {
		Intent intent = new Intent(mContext, TellFriendActivity.class);		
		mContext.startActivity(intent);
	}
	
	public void setContacts(ContactEntry[] contacts) {
		if (mListAdapter != null)
			mListAdapter.setContacts(contacts);	
	}
		
	public void sendVisitor(IContactEntryVisitor visitor) {
		if (mListAdapter != null)
			mListAdapter.sendVisitor(visitor);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {		
		mList.setOnScrollListener(onScrollListener);
	}

	public void setFilter(String filter) {
		if(mListAdapter != null) {
			mListAdapter.setFilter(filter);		
			// The button appears only for an empty result, for example a filter "xyz" matching
			// nobody, and its label then follows the vippie filter state.
			if(mListAdapter.getCount() == 0)
				mInvite.setVisibility(View.VISIBLE);
			else
				mInvite.setVisibility(View.GONE);
			setAddContactBtnText(mListAdapter.isVippieFiltered());
		}
	}
	
	protected void setAddContactBtnText(boolean isVippieFilter) {
		
		if (isVippieFilter) 
			mInvite.setText(R.string.menu_invite_to_vippie);
		else 
			mInvite.setText(R.string.menu_add_contact);
	}

	public void setMessage(String message) {
		// Null hides the line and also clears its text.
		if (null == message)
			mMessage.setVisibility(View.GONE);
		else
			mMessage.setVisibility(View.VISIBLE);

		mMessage.setText(message);
	}

	public void setMessage(int messageId) {
		// Zero means no message: the line is hidden and its text cleared instead of resolving
		// resource 0.
		if (0 == messageId)
			mMessage.setVisibility(View.GONE);
		else 
			mMessage.setVisibility(View.VISIBLE);

		mMessage.setText(0 == messageId ? null : getResources().getText(messageId));
	}

	public ListAdapter getListAdapter() {
		return mListAdapter;
	}

	public ListView getList() {
		return mList;
	}

	public void notifyDataSetChanged() {
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
	}

	public void setNumberTypesFilter(int numberTypesFilter) {
		mListAdapter.setNumberTypesFilter(numberTypesFilter);
	}

	public void setVippieFilter(boolean mVippieFilter) {
		if (mListAdapter != null)
			mListAdapter.setVippieFilter(mVippieFilter);
	}	
	
	@Override
	protected void onDetachedFromWindow() {
		// Listeners are cleared and the adapter destroyed so the view lets go of the list and the
		// adapter's context. The nulled fields turn setContacts, sendVisitor, setFilter,
		// notifyDataSetChanged and setVippieFilter into no-ops afterwards.
		super.onDetachedFromWindow();
		mInvite.setOnClickListener(null);
		mList.setOnItemClickListener(null);
		mList.setOnScrollListener(null);
		mList = null;
		mListAdapter.destroy();	
		mListAdapter = null;
	}
	
	public void setContactsViewForPick() {
		mListAdapter.setContactsViewForPick();
	}

	public interface OnContactClickListener {
		
		/**
		 * Notify listener about contact click event.
		 * 
		 * @param contact Object representing selected contact
		 */
		void onContactClick(Contact contact);
		
		/**
		 * Notify listeners about contact button click event 
		 * (represents contact-related action)
		 * 
		 * @param contact Object representing selected contact
		 */
		void onButtonContactClick(Contact contact);
		
		/**
		 * Return resource ID for contact icon
		 * 
		 * @param contact Contact to return icon for
		 * 
		 * @return Returns contact icon resource ID
		 */
		int getIconForContact(Contact contact);
		
		/**
		 * Return resource ID for contact button icon
		 * 
		 * @param contact Contact to return button icon for
		 * 
		 * @return Returns contact button icon resource ID
		 */
		int getIconButtonIconForContact(Contact contact);
		
	}

	/**
	 * Visitor passed to sendVisitor; returning true from onEntryVisited stops the walk over the
	 * remaining entries.
	 */
	public interface IContactEntryVisitor {
		boolean onEntryVisited(ContactEntry entry);
	}

}
