/*
 * Reads a JSON string whose "phones" array holds objects with "id", "n", "l" and "os" fields. For
 * each one it fetches the application's contact with that id, sets its SIP URI from the integer
 * "l" parsed as a SIP URI, and saves the contact.
 */
package com.dalromex.easicall.contacts;

import com.dalromex.easicall.VippieApplication;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VippieContactsRepository {
	
	
	CopyOnWriteArrayList<VippieContact> repo;
	
	public void onNewToAdd(String str)
	{
		try {
			JSONObject json = new JSONObject(str);
			JSONArray contactsArray = json.getJSONArray("phones");
			
			
			for(int i=0; i < contactsArray.length(); i++) {
			
			int id = contactsArray.getJSONObject(i).getInt("id");
			Long number = contactsArray.getJSONObject(i).getLong("n");
			int login = contactsArray.getJSONObject(i).getInt("l");
			String os = contactsArray.getJSONObject(i).getString("os");
			
			Log.d("VippieContactsRepository: " + id + " " + number + " " + login + " " + os);
			
			
			
			Contact contact = VippieApplication.getContactsRepository().
					fetch(id, true); 
			
			
			contact.setSipUri(SipUri.parse(String.valueOf(login)));
			
			VippieApplication.getContactsRepository().saveContact(contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public class VippieContact
	{
		String phone_number;
    	String vippie_number;
    	int mark;
    	String os;
	}
	
	
	

}
