package com.dalromex.easicall.sip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieDatabase;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.http.IResultSetter;
import com.dalromex.easicall.http.ThreadWithResult;
import com.dalromex.easicall.settings.SettingsEditor;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class SipContactsSynchronizationManager
 * 
 * Description: Class for manage and synchronize server and phone contacts
 */
public class SipContactsSynchronizationManager  implements ContactsRepository.ContactsChangeListener,ISipManager.SipManagerListener {
	/**
	 * Handler messages
	 */
	public final static int MSG_CHECK = 0;
	public final static int MSG_VERIFY = 1;

	/**
	 * This is the debounce window for change checks: 3000 ms, or 3 s.
	 */
	public static final int CHECK_DELAY = 3000;
	/**
	 * 1000*60*3 = 180000 ms, which is 3 minutes after scheduling.
	 */
	public static final int VERIFY_DELAY = 1000*60*3;

	/**
	 * LIST parameters
	 */
	private static final String LIST_FULL_UPDATE = "full";
	private static final String LIST_PART_UPDATE = "update";
	private static final String LIST_PART_REMOVE = "remove";
	private static final String LIST_GOOGLE_SYNC = "google";
	private static final String LIST_FACEBOOK_SYNC = "facebook";
	private static final String LIST_VERIFY = "verify";

	/**
	 * Vippie contacts web service address
	 */
	private static final String WS_PROFILE_LINK = "https://sip.service.example/contacts.ashx";

	/**
	 * Handlers messages errors
	 */
	private static final int VERIFY_POST_ERROR = 0;

	/**
	 * Local contacts storage file name
	 */
	public static final String contactsFile = "vconlist";

	/**
	 * These fields are public and not final, so the accepted range can be changed at runtime for
	 * every caller.
	 */
	public static int MAX_NUMBER_LENGTH = 15;
	public static int MIN_NUMBER_LENGTH = 7;

	/**
	 * JSON Objects fetched from phone contacts
	 */
	private JSONArray mContacts;
	private boolean mFullUpdateResult;
	private final Object mSyncLock = new Object();

	/**
	 * Handler for verify and check changes action in queue
	 */
	private Handler mHandler = new Handler(){
		// The Handler is bound to the Looper of the thread that built this object. Both the check
		// and verifyContacts start on that thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CHECK:
				doCheckForChanges();
				break;
			case MSG_VERIFY:
				verifyContacts();
				break;
			default:
				break;
			}
		};
	};
	
	private final CopyOnWriteArraySet<IOnSyncContactsListener> mListeners = new
			CopyOnWriteArraySet<IOnSyncContactsListener>();
	private Context mContext;
	
	/***************************** Local VippieDatabase system information ***********************************/
	/**
	 * Indexes used for cursor and database when fetching from local vippie numbers database
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_VIPPIE_ID = 1;
	private static final int INDEX_PHONE_NUMBER = 2;
	private static final int INDEX_VIPPIE_NUMBER = 3;
	private static final int INDEX_OS = 4;
	private static final int INDEX_MARK = 5;

	/**
	 * Local database vippie numbers columns
	 */
	private static final String[] localProjection = new String[] {
		"id",				//0
		"vippie_id",			//1
		"phone_number",	    //2 
		"vippie_number",		//3
		"vippie_os",					//4
		"vippie_mark"					//5	
	};
	
	/**
	 * Handler to database 
	 */
	private SQLiteDatabase mDb;
	
	
	/***************** Listeners managment for contact changed and contacts sync manager inited ***************************/
	
	public void addContactListener(IOnSyncContactsListener listener) {
		mListeners.add(listener);
	}
	
	public void removeContactListener(IOnSyncContactsListener listener) {
		mListeners.remove(listener);
	}
	/**
	 * Notify all listeners after contacts inserted int or deleted from Vippie contacts database
	 */
	public void notifyContactChanged(String login) {
		// Because the set is copy-on-write, listeners can be added or removed during notification
		// from any thread. Adding the same listener twice has no effect.
		for(IOnSyncContactsListener l : mListeners)
			l.onSynchronizedContactsChanged(login);
	}
	/**
	 * Notify all listeners after init or successful full update
	 */
	public void notifyContactsSyncManagerInited(){
		for(IOnSyncContactsListener l : mListeners){
			l.onSipContactsSyncInited();
		}
	}

	/**
	 * Constructor
	 * @param context
	 */
	public SipContactsSynchronizationManager(Context context) {
		mContext = context;
		mDb = VippieDatabase.getDatabase();		
	}

	/**
	 * Open method for class (Register contact changed listener)
	 */
	public void open() {
		Log.d("Sip contacts synchronisation: open() registering contacts listener");
		VippieApplication.getContactsRepository().registerListener(this);		
	}	

	/**
	 * Load stored contacts list and compare it with phone book, or do full update if it can't be read
	 */
	private synchronized void init() {
		// readJsonFromFile returns "error" when the file is missing or cannot be read. That case,
		// like unparsable JSON, falls back to clearing the table and doing a full update.
		String json = readJsonFromFile();
		if (json.equals("error")) {
			// Rows are cleared before the full update. The numbers it sends then read an empty
			// table, so each one goes out with os "" and mark 0 instead of stale values.
			mDb.delete("vippie_numbers", null, null);
			Log.d("SipContactsSync: error reading contacs file, clear all vippie numebrs and do full update!");
			handleContactsFullUpdate();
		}else{
			try {
				mContacts = new JSONArray(json);
				checkForChanges(mContacts);
			} catch (JSONException e) {
				Log.d("SipContactsSync: error reading contacs file, clear all vippie numebrs and do full update!",e);
				mDb.delete("vippie_numbers", null, null);
				handleContactsFullUpdate();
			}
		}
		// These two steps run right away, even though the full update started above is still
		// running on its own thread.
		scheduleVerifyIfNeeded();
		// Listeners may be told twice: once here, and again from the result setter if the
		// background full update succeeds.
		notifyContactsSyncManagerInited();
	}

	/**
	 * Schedule verify in contacts if needed
	 */
	public void scheduleVerifyIfNeeded(){
		if (!wasVerifyDoneToday()) {
			//add the verify contacts to queue
			mHandler.removeMessages(MSG_VERIFY);
			mHandler.sendEmptyMessageDelayed(MSG_VERIFY, VERIFY_DELAY);
			Log.d("SipContactsSync: verify scheduled");
		}
		else Log.d("SipContactsSync: verify not needed");
	}

	/**
	 * Is verify done today? Checking is disabled, so verify is always scheduled.
	 * @return
	 */
	private boolean wasVerifyDoneToday() {
		return false;
	}

	/**
	 * Compare two dates and check if date1 is from day after date2
	 * @param date1
	 * @param date2
	 * @return
	 */
	public boolean isDayAfter(Date date1, Date date2) {
		Calendar calsnd1 = Calendar.getInstance();
		Calendar calsnd2 = Calendar.getInstance();
		calsnd1.setTime(date1);
		calsnd2.setTime(date2);
		boolean is = false;
		if(calsnd1.get(Calendar.YEAR) > calsnd2.get(Calendar.YEAR))
			is = true;
		else if(calsnd1.get(Calendar.YEAR) == calsnd2.get(Calendar.YEAR))
			if(calsnd1.get(Calendar.DAY_OF_YEAR) > calsnd2.get(Calendar.DAY_OF_YEAR))
				is = true;
		return is;
	}

	/**
	 * Verify is cell for contact is valid
	 * @param number
	 * @return
	 */
	public boolean verifyNumber(String number ) {
		// Lengths are checked on the prepared number. Both bounds are inclusive, so 7 to 15
		// characters pass, and any "*" or "#" fails.
		if (number.contains("*") ||
				number.contains("#") ||
				number.length() < MIN_NUMBER_LENGTH ||
				number.length() > MAX_NUMBER_LENGTH){			
			Log.e("SipConstactsSyncMgr: number removed in verify " + number);
			return false;
		}		
		else return true;
	}

	/**
	 * Prepare cell number for comparing
	 * @param number
	 * @return
	 */
	public static String prepareNumber(String number) {
		String userCountryCode = VippieApplication.getSettings().getCoutryCode();
		return PhoneNumberVippie.prepareNumber(number, userCountryCode);
	}

	/**
	 * Update all contacts on server and marking it in local storage
	 * @return
	 */
	public synchronized boolean requestFullUpdate() {
		Log.e("I'm doing full update!");
		synchronized (mSyncLock) {
		JSONArray temp = getJsonFromPhone();
		if (temp != null){
			int response = request(temp.toString(), LIST_FULL_UPDATE);
			Log.d("Full update sent contacts " + temp.length());
			if (response == 200) {
				// The snapshot and file are replaced only after a 200 reply. On any other status,
				// the previous snapshot is kept.
				mContacts = temp;
				saveJsonToFile(mContacts.toString());
				return true;
			}else {
				Log.d("Server response after full update: " + response);
			}
		}
		}
		return false;
	}

	/**
	 * Get vippie contacts list
	 * @return
	 */
	public JSONArray getJsonFromPhone() {
		ContactsRepository contacts = VippieApplication.getContactsRepository();
		Contact[] temp = contacts.fetch();
		return getJsonFromContacts(temp);
	}
	
	/**
	 * Create a JSONArray of phones id and numbers
	 * @param contact
	 * @return
	 */
	public JSONArray getJsonFromContacts(Contact[] contact) {
		JSONArray jRootItem = new JSONArray();

		for (Contact c : contact) {
			JSONObject newObject = createJsonFromContact(c);
			if(newObject != null)
				jRootItem.put(newObject);
		}

		return jRootItem;
	}
	
	/**
	 * Sync part of content through JSONArray
	 * @param object
	 * @return
	 */
	public int requestPartUpdate(JSONArray object) {
		int response = request(object.toString(), LIST_PART_UPDATE);
		Log.d("Server response after part update: " + response + "| Sip server registration status: "
				+ SipManager.getInstance().isRegistered());
		return response;
	}

	/**
	 * Delete content from server through JSONArray
	 * @param object
	 * @return
	 */
	public int requestPartDelete(JSONArray object) {
		int response = request(object.toString(), LIST_PART_REMOVE);
		Log.d("Server response after part delete: "+ response + "| Sip server registration status: "
				+ SipManager.getInstance().isRegistered());
		return response;
	}
	
	/**
	 * Common method for sending request to server
	 * @param contactList
	 * @param method
	 * @return
	 */
	public static int request(String contactList, String method) {
		try {
			Settings settings = VippieApplication.getSettings();	
			
			// The capacity of 4 matches the four fields posted with every request.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("l",settings.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("p",settings.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("cl",contactList));
			nameValuePairs.add(new BasicNameValuePair("sm",method));
			FastPostHttp http = new FastPostHttp();
			try {
				// The server's reply body is itself the status, parsed as an integer. For example,
				// a body of "200" gives 200.
				return Integer.parseInt(http.request(nameValuePairs, WS_PROFILE_LINK));
			} catch (Exception e) {
				Log.e(e);
			}			
		} catch (Exception e) {
			Log.e("SipContactsSynchronizationManager request error: " + e);
		}
		// Every failure path ends here: settings errors, HTTP errors and a body that does not
		// parse as an integer. Callers must treat 0 as "no answer", never as a server status.
		return 0;
	}

	/**
	 * Create a JSONObject from a contact of phone book
	 * @param c
	 * @return
	 */
	private JSONObject createJsonFromContact(Contact c) {
		String name = c.getDisplayName();
		JSONObject jContact = new JSONObject();
		try {
			jContact.put("id", c.getId());
			jContact.put("name", name);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONArray jNumbers = new JSONArray();

		List<Contact.Phone> phones = c.getPhones();
		for (Contact.Phone phone_entry : phones) {
			String phone = phone_entry.getUri().getUriString();
			if(phone != null) {
				phone = prepareNumber(phone);
				if (verifyNumber(phone)) {
					JSONObject jNumber = new JSONObject();
					try {
						// The number is sent as a JSON long, so the prepared string must parse as
						// one. If it does not, the exception is caught and the entry is still
						// appended without a number.
						jNumber.put("number", Long.parseLong(phone));
						String os = getPlatformForNumber(phone);
						int mark = getMarkForNumber(phone);
						jNumber.put("os", os);
						jNumber.put("mark", mark);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					jNumbers.put(jNumber);
				}
			}
		}

		if (jNumbers.length() > 0 ) {
			try {
				jContact.put("numbers", jNumbers);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else jContact = null;
		return jContact;
	}

	/**
	 * Verify contacts in phone book with vippie contacts in vippie contacts database
	 * then compare values in vippie database and phone book and if some of them is not
	 * compatible do full update.
	 */
	public void verifyContacts() {		
		int acc = 0;
		int anc = 0;
		int vcc = 0;
		int vnc = 0;
		int vuc = 0;
		if (mContacts != null){
			// If no snapshot is loaded, all counts stay 0 and zeros are still posted to the
			// server.
			acc = mContacts.length();
			anc = calculateAnc();
			vcc = calculateVcc();
			vnc = calculateVnc();
			// vuc is always posted as 0.
			vuc = 0;
			Log.e("SipContactsSynch: verify: acc = " + acc + " anc = " + anc + "vcc = " + vcc
					+ "vnc = " + vnc + 
					"vippie numbers: " + getVippieNumbersCount());
		}
		int response = postVerify(acc, anc, vcc, vnc, vuc);

		// Status 0 means no usable answer came back, either because the request failed or because
		// the body was not a number. So only a real non-200 reply from the server triggers a full
		// update.
		if (response != 200 && response != 0)	handleContactsFullUpdate();

		// The verify date is saved after any real reply, including one that triggered a full
		// update. After a failure (0) it is not saved.
		if (response != 0) saveVerifyDate();	
	}

	/**
	 * Save date of last verify contacts
	 */
	private void saveVerifyDate() {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		settingsEditor.get("last_contacts_verify").setValue(date.toLocaleString());
		settingsEditor.commit();
	}

	/**
	 * Post verify results to server and return server response code
	 * @param acc
	 * @param anc
	 * @param vcc
	 * @param vnc
	 * @param vuc
	 * @return
	 */
	private int postVerify(int acc, int anc, int vcc, int vnc, int vuc) {
		// VERIFY_POST_ERROR is 0, the same value request returns on failure. A JSON error here is
		// therefore handled like a lost request: no full update and no saved date.
		int message = VERIFY_POST_ERROR;
		JSONObject data = new JSONObject();
		try {			
			data.put("acc", String.valueOf(acc));
			data.put("anc", String.valueOf(anc));
			data.put("vcc", String.valueOf(vcc));
			data.put("vnc", String.valueOf(vnc));
			data.put("vuc", String.valueOf(vuc));
			message = request(data.toString(), LIST_VERIFY);
			Log.d("SipContactsSync after verify response: " + message);

		} catch (JSONException e) {
			Log.e("SipContactsSync: problem posting verify contacts", e);
		} 
		return message;
	}

	/**
	 * Calculating anc - all numbers of phone book contacts
	 * @return
	 */
	private int calculateAnc() {
		int anc = 0;
		try {
			for (int i=0; i< mContacts.length(); i++) {
				JSONArray numbers = mContacts.getJSONObject(i).getJSONArray("numbers");
				anc += numbers.length();
			}
		} catch (Exception e) {
			Log.e("SipContactsSyncManager: problem calculating anc",e);
		}
		return anc;
	}

	/**
	 * Calculating vcc - all contacts of phone book that are registered in vippie database
	 * @return
	 */
	private int calculateVcc() {
		int vcc = 0;
		try {
			for (int i=0; i< mContacts.length(); i++) {
				JSONArray numbers = mContacts.getJSONObject(i).getJSONArray("numbers");
				for (int k=0; k < numbers.length(); k++) {
					String tempNumber = numbers.getJSONObject(k).getString("number");
					if (isVippieNumber(tempNumber)) {
						vcc++;
						k = numbers.length();	//skip duplicated vippie numbers which should not but may happen
					}
				}
			}
		} catch (Exception e) {
			Log.e("SipContactsSyncManager: problem calculating vcc",e);
		}
		return vcc;
	}

	/**
	 * Calculating vnc - all numbers of phone book contacts that have a vippie number
	 * @return
	 */
	private int calculateVnc() {
		int vcc = 0;
		try {
			for (int i=0; i< mContacts.length(); i++) {
				JSONArray numbers = mContacts.getJSONObject(i).getJSONArray("numbers");
				for (int k=0; k < numbers.length(); k++) {
					String tempNumber = numbers.getJSONObject(k).getString("number");
					if (isVippieNumber(tempNumber)) {
						// The whole contact's number count is added, not just its matching
						// numbers. For example, a contact with 3 numbers, one of them in the
						// table, adds 3.
						vcc += numbers.length();
						k = numbers.length();	//skip duplicated vippie numbers which should not but may happen
					}
				}
			}
		} catch (Exception e) {
			Log.e("SipContactsSyncManager: problem calculating vcc",e);
		}
		return vcc;
	}

	/**
	 * Method for adding MSG_CHECK to handler messages
	 */
	public void checkForChanges(){
		Message msg = mHandler.obtainMessage(MSG_CHECK);		
		Log.d("SipContactsSync: Removing all pending checks and asigning new one with delay of " + CHECK_DELAY);
		// Any pending check is dropped first, so each new contact-change event restarts the delay.
		// For example, ten changes within 3 s lead to a single check 3 s after the last one.
		mHandler.removeMessages(MSG_CHECK);
		mHandler.sendMessageDelayed(msg, CHECK_DELAY);
	}

	/**
	 * Check changes against stored contacts
	 */
	public void doCheckForChanges() {
		// mContacts stays null until init or a full update succeeds. Until then, change checks do
		// nothing.
		if (mContacts!=null) checkForChanges(mContacts);
	}
	
	/**
	 * Check differences between Contacts in client database and server database
	 * @param toCheck
	 * @return
	 */
	private synchronized boolean checkForChanges( JSONArray toCheck) {
		/**
		 * Work is done in separate thread as it fetches contacts, builds JSON
		 * and accesses database and server
		 */		
		
		Log.d("SipContactsSync doing check for changes ");

		// The lock on this method only covers building and starting the thread. The worker takes
		// the sync lock itself before comparing and replacing mContacts.
		Runnable runnable = new Runnable() {					
			public void run() {
				synchronized (mSyncLock) {
				// Compare against the latest snapshot, which an earlier worker or a full update may have replaced.
				JSONArray current = mContacts != null ? mContacts : toCheck;
				JSONArray toUpdate = new JSONArray(); 
				JSONArray toDelete = new JSONArray();
				ContactsRepository contacts = VippieApplication.getContactsRepository();					
				Contact[] temp = contacts.fetch();

				/**
				 * Check existing phone contacts for modifications and make array of modified 
				 * contacts
				 */						
				for (Contact c : temp) {
					Boolean needUpdate = false;
					JSONObject contact = getJsonContactById(c.getId(), current);
					if (contact == null) {
						JSONObject newObject = createJsonFromContact(c);
						if(newObject != null) 
							toUpdate.put(newObject);							
						continue;
					}
					try{
						/**
						 * Name difference - One contact
						 */
						if (!contact.getString("name").equals(c.getDisplayName()))
							needUpdate = true;																											
						else {
							/**
							 * Phones difference
							 */
							List<Contact.Phone> phones = c.getPhones();
							for (Contact.Phone phone_entry : phones) {
								String tempPhone = prepareNumber(phone_entry.getUri().getUriString());
								if (!needUpdate && verifyNumber(tempPhone)){
									JSONArray numbers = contact.getJSONArray("numbers");	
									/**
									 * Assume change
									 */
									needUpdate = true;											
									for (int j=0; j< numbers.length();j++){										
										/**
										 * number already stored - no update needed
										 */
										if (numbers.getJSONObject(j).getString("number").equals(tempPhone)) {
											needUpdate = false;
											break;
										}											
									}
								}
							}

						}
						/**
						 * Some changes was found
						 */
						if (needUpdate){
							JSONObject newObject = createJsonFromContact(c);
							if(newObject != null)
								toUpdate.put(newObject);								
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}	
				}
				
				
				try {
					Log.d("Json changes: \n " + toUpdate.toString(2));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				/**
				 * Now find Deleted Contacts on Phone and make array to send to server				
				 */
				checkForDeleted(current, contacts, toDelete);
				
				boolean repoNeedUpdate = false;
				/**
				 * Send updated contacts and delete contacts back
				 */
				if (toDelete.length() > 0) {
					Log.d("I'm doing part delete, " + toDelete.toString());
					int response = requestPartDelete(toDelete);
					if (response == 200) {
						// Local rows are removed only after the server accepts the delete. If it
						// does not, nothing changes locally and the same ids are found again on
						// the next check.
						deleteVippieContacts(toDelete);		
						repoNeedUpdate = true;	
						notifyContactChanged("");
					}
				}
				if ( toUpdate.length() > 0) {
					Log.d("I'm doing part update");
					int response =  requestPartUpdate(toUpdate);	
					if (response == 200) {			
						repoNeedUpdate = true;						
					}
				}				
				
				// The snapshot is rebuilt from the same fetch that was compared, so the saved file
				// matches what was checked. Os and mark values are re-read from the table at this
				// moment.
				if (repoNeedUpdate){
					// This happens if either request succeeded. If the delete succeeded but the
					// update failed, the new snapshot still holds the unsent changes, and the next
					// check will not see them as different.
					mContacts = getJsonFromContacts(temp);
					saveJsonToFile(mContacts.toString());
					Log.d("Repo Updated");
				}				
				}
			}
		};
		new Thread(runnable).start();		
		return true;
	}

	/**
	 * Check for deleted contacts and add his id to JSONArray toDelete
	 * @param toCheck
	 * @param contacts
	 */
	private void checkForDeleted(JSONArray toCheck, ContactsRepository contacts,
			JSONArray toDelete) {
		for(int j=0 ; j < toCheck.length(); j++){						
			try {
				// A null fetch means the phone book no longer has this id. The same id values are
				// later matched against the vippie_id column when local rows are removed.
				if (contacts.fetch(toCheck.getJSONObject(j).getLong("id"),true) == null) {
					toDelete.put(toCheck.getJSONObject(j).getLong("id"));						
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Delete vippie contact from database
	 * @param toDelete
	 */
	private void deleteVippieContacts(JSONArray toDelete) {
		for (int j=0 ;j< toDelete.length();j++) {
			try {
				Long id = toDelete.getLong(j);
				if (id != null) {
					int amount = removeVippieNumberById(id);
					Log.d("SipContactsSync: removed " + amount + " rows");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Get JSON object for contact with id from JSONArray contacts
	 * @param id - id of a contact in phone db
	 * @param contacts - contacts in which we are looking for 
	 * @return JSONObject with __id__
	 */
	private JSONObject getJsonContactById(long id, JSONArray contacts) {		
		for (int i=0; i < contacts.length(); i++) {
			try {
				if (contacts.getJSONObject(i).getLong("id") == id)
					return contacts.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Save JSON with stored contacts to internal memory
	 * @param json
	 * @return
	 */
	private Boolean saveJsonToFile(String json) {
		try {
			FileOutputStream fos = mContext.openFileOutput(contactsFile, Context.MODE_PRIVATE);
			try {
				fos.write(json.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Load JSON with contacts from internal memory
	 * @return
	 */
	private String readJsonFromFile() {
		String json;
		try {			
			FileInputStream fis = mContext.openFileInput(contactsFile);
			InputStreamReader isr = new InputStreamReader(fis);
			char[] inputBuffer = new char[fis.available()];
			isr.read(inputBuffer);						
			json = new String(inputBuffer);
			isr.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			json = "error";
		} catch (IOException e) {
			e.printStackTrace();
			json = "error";
		}
		return json;
	}

	/**
	 * Methods for add delete new vippie contact
	 * FIXME: Check should we be: private void 
	 * @param response
	 */
	public void onNewToAdd(String response) {
		try {
			// The reply must be an object with a "phones" array. Each entry needs id, n, l and os.
			// A missing key throws and stops the loop, but entries already applied remain.
			JSONArray contactsArray = new JSONObject(response).getJSONArray("phones");
			for ( int i=0; i< contactsArray.length() ; i++ ) {
				int id = contactsArray.getJSONObject(i).getInt("id");
				Long number = contactsArray.getJSONObject(i).getLong("n");
				int login = contactsArray.getJSONObject(i).getInt("l");
				String os = contactsArray.getJSONObject(i).getString("os");
				// An existing row for the number is updated in place and a new one is inserted
				// otherwise. Either way the mark is set to 1.
				if (isVippieNumber(String.valueOf(number)))
					updateVippieNumber(String.valueOf(number), String.valueOf(login), 1, id, os);
				else insertVippieNumber(String.valueOf(number), String.valueOf(login), 1, id, os);
				notifyContactChanged(String.valueOf(login));
			}
		} 
		catch (JSONException e) {
			Log.d("SipContactsSynchronization: error in adding new vippie contact");
			e.printStackTrace();
		}
	}

	/**
	 * Methods for delete vippie contact
	 * FIXME: Check should we be: private void
	 * @param response
	 */	
	public void onNewToDelete(String response) {
		try {
			JSONArray contactsArray = new JSONObject(response).getJSONArray("phones");
			for ( int i=0; i< contactsArray.length() ; i++ ) {
				// The value is discarded, but getInt still throws if "id" is missing. That aborts
				// the remaining entries and skips the notify below.
				contactsArray.getJSONObject(i).getInt("id");
				Long number = contactsArray.getJSONObject(i).getLong("n");
				removeVippieNumber(String.valueOf(number));
			}
			notifyContactChanged("");
		} 
		catch (JSONException e) {
			Log.d("SipContactsSynchronization: error in deleting vippie contact");
			e.printStackTrace();
		}		
	}

	/**
	 * Creates an HTTP client using MySSLSocketFactory for https connections
	 * @return
	 */
	public static HttpClient getNewHttpClient() {
		DefaultHttpClient ret;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty key store, so the factory is given no
			// certificates of its own.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			ret = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If any setup step throws, a default client without the custom registry is returned
			// instead.
			ret = new DefaultHttpClient();
		}
		return ret;
	}

	/**
	 * ContactsChangeListener implementation
	 */
	public void onContacsChanged() {
		checkForChanges();
	}

	/**
	 * Get phone number for vippie number in local vippie numbers database
	 * @param number
	 * @return phone number
	 */
	public String getNumberForVippie(String number) {
		String VippieNumber = "";
		// The argument is bound as a LIKE pattern, so "%" or "_" in it act as wildcards. The first
		// match wins, and "" is returned if none.
		Cursor cursor = mDb.query(true, "vippie_numbers", 
				new String []{ "phone_number" },
				"vippie_number LIKE ?",
				new String []{number},
				null, null, null, null); 
		if (cursor.moveToFirst()) {
			VippieNumber = cursor.getString(0);			
		}
		cursor.close();
		return VippieNumber; 
	}

	/**
	 * Check is number in local vippie numbers database 
	 * @param number
	 * @return true if number is Vippie, false otherwise
	 */
	public boolean isVippieNumber(String number) {
		boolean isVippie = true;
		Cursor cursor = mDb.query(true, "vippie_numbers", 
				new String []{ "vippie_number" },
				"phone_number LIKE ?",
				new String []{number},
				null, null, null, null); 
		if (cursor.moveToFirst()) {
			cursor.close();
		} else {
			cursor.close();
			isVippie = false;
		}
		return isVippie;
	}
	/**
	 * Get vippie login for number in local vippie numbers database 
	 * @param number
	 * @return vippie login, empty if not found
	 */
	public String getVippieLoginForNumber(String number){
		String vippieNumber = "";
		Cursor cursor = mDb.query(true, "vippie_numbers", 
				new String []{ "vippie_number", "phone_number"},
				"phone_number LIKE ?",
				new String []{number},
				null, null, null, null); 
		if (cursor.moveToFirst()) {
			vippieNumber = cursor.getString(0);
			cursor.close();
		} else {
			cursor.close();
			Log.v("Vippie number for number not found");
		}
		return vippieNumber;
	}

	/**
	 * Get mark of updates for number in local vippie numbers database 
	 * @param number
	 * @return mark (1 if updates available and 0 if fetched)
	 */
	public int getMarkForNumber(String number) {
		int mark = 0; 
		Cursor cursor = mDb.query(true, "vippie_numbers", 
				new String []{ "vippie_mark" },
				"phone_number LIKE ?",
				new String []{number},
				null, null, null, null); 
		if (cursor.moveToFirst()) {
			mark = cursor.getInt(0);
			cursor.close();
		} else {
			cursor.close();
			Log.v("Vippie mark for number not found");
		}
		return mark;
	}

	/**
	 * Get platform for number in local vippie numbers database 
	 * @param number 
	 * @return platform, empty if not found
	 */
	public String getPlatformForNumber(String number) {
		String platform= "";
		Cursor cursor = mDb.query(true, "vippie_numbers", 
				new String []{ "vippie_os"},
				"phone_number LIKE ?",
				new String []{number},
				null, null, null, null); 
		if (cursor.moveToFirst()) {
			platform = cursor.getString(0);
			cursor.close();
		} else {
			cursor.close();
			Log.d("Vippie platform for number not found");
		}
		return platform;
	}

	/**
	 * Check does vippie number equals blackberry platform
	 * @return
	 */
	public boolean isBlackBerryNumber(String number) {
		String os= "";
		Cursor cursor = mDb.query(true, "vippie_numbers", 
				new String []{ "vippie_os"},
				"phone_number LIKE ?",
				new String []{number},
				null, null, null, null); 
		if (cursor.moveToFirst()) {
			os = cursor.getString(0);
		}
		cursor.close();
		// Comparing from the constant side keeps a null os column from throwing.
		return "bb".equals(os);
	}

	/**
	 * Insert vippie number into local database
	 * @param number
	 * @param vippieLogin
	 * @param mark
	 */
	private void insertVippieNumber(String number, String vippieLogin, int mark, int vippie_id, String os) {
		ContentValues values = new ContentValues();
		values.put("phone_number", number);
		values.put("vippie_number", vippieLogin);
		values.put("vippie_mark",mark);
		values.put("vippie_id", vippie_id);
		values.put("vippie_os", os);
		mDb.insert("vippie_numbers", null, values);
	}

	/**
	 * Update vippie number in local database
	 * @param number
	 * @param vippieLogin
	 * @param mark
	 */
	private void updateVippieNumber(String number, String vippieLogin, int mark, int vippie_id, String os) {
		ContentValues values = new ContentValues();
		values.put("phone_number", number);
		values.put("vippie_number", vippieLogin);
		values.put("vippie_mark",mark);
		values.put("vippie_id", vippie_id);
		values.put("vippie_os", os);
		// The update matches phone_number with "=", while the lookups in this class use LIKE.
		mDb.update("vippie_numbers", values, 
				"phone_number = ?", new String[]{ number });
	}

	/**
	 * Remove vippie number from local database
	 * @param number
	 */
	public int removeVippieNumber(String number) {
		String whereClause = "phone_number LIKE ? ";
		String [] whereArgs = { number };
		return mDb.delete("vippie_numbers", whereClause, whereArgs);
	}

	/**
	 * Remove vippie number from local database from vippie id in vippieserver database
	 * @param id
	 */
	public int removeVippieNumberById(Long id) {
		String whereClause = "vippie_id LIKE ? ";
		// The id is bound as text and compared with LIKE against vippie_id.
		String [] whereArgs = { String.valueOf(id) };
		return mDb.delete("vippie_numbers", whereClause, whereArgs);
	}

	/**
	 * Check if phones contain a vippie number and return it
	 * @param list
	 * @return
	 */
	public String containsVippieNumber(List<Contact.Phone> list) {
		for (Contact.Phone phone : list) {
			Cursor cursor = mDb.query(true, "vippie_numbers", new String [] {
					"vippie_number", }, 
					"phone_number LIKE ?",
					new String [] {
					prepareNumber(phone.getUri().getUriString())	
					}, null, null, null, null);
			if (cursor.moveToFirst()) {
					String vippieNumber = cursor.getString(0);
					cursor.close();
					return vippieNumber;
			}
			else if (cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Get phones from list that are registered as Vippie
	 * @param list
	 * @return
	 */
	public List<Contact.Phone> getVippiePhones(List<Contact.Phone> list) {
		List<Contact.Phone> temp = new ArrayList<Contact.Phone>();
		for (Contact.Phone phone : list) {
			String number = prepareNumber(phone.getUri().getUriString());
			if (isVippieNumber(number)) temp.add(phone);
		}
		return temp;
	}

	/**
	 * Get count of vippie numbers in local database
	 * @return
	 */
	private int getVippieNumbersCount() {
		int vcc = 0;
		Cursor cursor = mDb.rawQuery("select count(*) from vippie_numbers",null);
		if (cursor.moveToFirst()) {
			vcc = cursor.getInt(0);
		}
		cursor.close();
		return vcc;
	}

	/**
	 * ISipManager.SipManagerListener implementation
	 */
	public void onOpen(ISipManager sipManager) {		
	}

	public void onReady(ISipManager sipManger) {		
	}

	public void onClose(ISipManager sipManager) {		
	}

	public void onRegistrationStarted(ISipManager sipManager) {		
	}

	public void onRegistrationResult(ISipManager sipManager, int status,int lastStatus, String[] regStateInfo) {
		if ( status == 200){
			// init runs only on a change into 200. Repeated successful re-registrations do not
			// reload the snapshot or start another full update.
			if (lastStatus != 200) {
				Log.d("SipContactsSync: sip registration status changed from " + lastStatus + " into "
						+ status + " so init()");
				init();
			} 
		}	
	}

	/**
	 * Find the first phone registered as vippie number and return its uri
	 * @param data
	 * @return
	 */
	public String phoneForVippieNumber(List<Contact.Phone> data) {
		Cursor cursor = null;
		for (Contact.Phone phone : data) {
			String number = prepareNumber(phone.getUri().getUriString());
			// Phones whose prepared number is null are skipped rather than queried.
			if (number == null) continue;

			/**
			 * Search for vippie number
			 */
			cursor = mDb.query(true,"vippie_numbers", new String[] {
					"vippie_number",},
						"phone_number LIKE ?", 
						new String[] {number}, 
						null, 
						null, 
						null, 
						null);			
			if (cursor.moveToFirst()) {
				/**
				 * Phone is vippie one, return its uri
				 */
				cursor.getString(0);
				cursor.close();			
				return phone.getUri().getUriString();
			}
			else if (cursor != null) cursor.close();
		}		
		return null;
	}

	/**
	 * Full update in new thread
	 */
	private void handleContactsFullUpdate() {
		IResultSetter resultSetter = new IResultSetter() {
			public void setResult(Boolean result) {
				// This runs on the update thread, so listeners are called from that thread, not
				// the Handler's.
				mFullUpdateResult = result;
				if(mFullUpdateResult)
					notifyContactsSyncManagerInited();				 
			}
		};
		
		Log.d("SipServersManager: thread start");
		FullContactsUpdateThread thread = new FullContactsUpdateThread();
		thread.setResultSetter(resultSetter);
		thread.start();
	}	
	private class FullContactsUpdateThread extends ThreadWithResult {
		@Override
		public void run() {
			Boolean result = requestFullUpdate();
			setter.setResult(result);
		}
	}



	/**
	 * SSL socket factory using its own TLS context with the default trust managers
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Null key managers, trust managers and random source make the context use the
			// platform defaults.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// The host name is checked against the parent factory's verifier after the layered
			// socket is created and before it is returned.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
