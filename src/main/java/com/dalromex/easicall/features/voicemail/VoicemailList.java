/*
 * Shows one filtered slice of the shared MainVoicemailActivity.VoiceMessagesList, chosen by the
 * "type" intent extra: either old messages, or new and unheard messages together
 * (GET_NEW_UNHEARD). When the new/unheard slice opens, each TYPE_NEW message is set to
 * TYPE_UNHEARD on the SIP link manager and in the shared list. Tapping a row, or its call button
 * in the adapter, goes through callToVoicemail. That method dials the voicemail number with the
 * message id appended and marks the message TYPE_OLD in the shared list.
 */
package com.dalromex.easicall.features.voicemail;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.widget.buttons.DialpadButton;
import com.dalromex.easicall.features.voicemail.VoicemailXmlParser.VoiceMessage;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class VoicemailList extends ListActivity {
	private TextView mTopLabel;
	private VoicemailListAdapter mVoicemailListAdapter;
	private Context mContext;
	private TextView mEmptyText;
	
	/**
	 * This filtered list is used both by the adapter and by onListItemClick. The adapter sorts
	 * this same list in place, so click positions match the displayed order.
	 */
	private ArrayList<VoicemailXmlParser.VoiceMessage> list = new ArrayList<VoicemailXmlParser.VoiceMessage>(); 

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicemail_list);
        mContext = (Context) this;
        mTopLabel = (TextView) findViewById(R.id.voicemail_list_label);
        mEmptyText = (TextView) findViewById(R.id.voicemail_list_empty_msg);
        DialpadButton.setVippieLikeFont(mContext, mEmptyText);

        // A missing extra defaults to TYPE_OLD. Any other value, such as TYPE_NEW (0), leaves the
        // label and empty text unchanged and filters by exact type.
        final int type = getIntent().getIntExtra("type", VoicemailXmlParser.TYPE_OLD);

		setTopLabelByType(type);
		setEmptyMsgByType(type);
        // The filter runs once here, so later additions to the shared list do not appear until the
        // activity is created again.
        list = getVoicemailByType( MainVoicemailActivity.VoiceMessagesList,type);
        mVoicemailListAdapter = new VoicemailListAdapter(this,R.layout.voicemail_list_row,list);
        setListAdapter(mVoicemailListAdapter);
        
        //set new as unheared
        if (type == VoicemailXmlParser.GET_NEW_UNHEARD){
        	setNewVoicemailsAsUnheared(list);
        } 
        
    }
    
	private void setEmptyMsgByType(final int type) {
		switch (type) {
		case VoicemailXmlParser.TYPE_OLD:
			mEmptyText.setText(mContext.getString(R.string.voicemail_old_none));
			break;
		case VoicemailXmlParser.GET_NEW_UNHEARD:
			mEmptyText.setText(mContext.getString(R.string.voicemail_new_none));
			break;
		default:
			break;
		}
	}


	private void setTopLabelByType(final int type) {
        switch (type) {
        case VoicemailXmlParser.TYPE_OLD:
        	mTopLabel.setText(R.string.voicemail_old_messages);
        	break;
        case VoicemailXmlParser.GET_NEW_UNHEARD:
        	mTopLabel.setText(R.string.voicemail_new_unheard_messages);
        	break;
		default:
			break;
		}
	}

	/**
     * set new untheared voicemails as unheared
     * after open list of untheared - all this voicemail will be like this which was readed
     * @param list
     */
    private void setNewVoicemailsAsUnheared(final ArrayList<VoicemailXmlParser.VoiceMessage> list) {
    	ISiplinkManager slmgr = VippieApplication.getSipManager().getSiplinkManager();
    	for (final VoicemailXmlParser.VoiceMessage vm : list) {
			// Only TYPE_NEW entries change; TYPE_UNHEARD entries in the same list are left as they
			// are.
			if ( vm.type == VoicemailXmlParser.TYPE_NEW){
		    	try {
		    		// Integer.parseInt requires message ids to be decimal integers. A
		    		// SiplinkException is only logged, and the shared list is still updated below.
		    		slmgr.setVoicemailMessageType(Integer.parseInt(vm.id), VoicemailXmlParser.TYPE_UNHEARD);
		    	} catch (final ISiplinkManager.SiplinkException e) {
		    		Log.e("VoicemailList error setting as unheared");
		    	}
		    	//set in mainVoicemail variable
		    	MainVoicemailActivity.setVoicemailType(vm.id,VoicemailXmlParser.TYPE_UNHEARD);
			}
		}
	}

	/** Handle item-click event */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The position indexes the sorted, filtered list, which is the order the adapter shows.
        final String msgId = list.get(position).id;
        
        // call to voicemail
        VoicemailList.callToVoicemail(mContext,msgId);
    }
    
    
    /**
     * Builds a SIP URI from VOICEMAIL_NUMBER plus the message id, so id "7" dials "950msg7", and
     * starts an audio-only call. The shared entry is marked TYPE_OLD once makeCall returns.
     */
    public static void callToVoicemail(final Context context, final String msgId) {
    	
    //  call to voicemail
        final SipUri suri = SipUri.parse(Voicemail.VOICEMAIL_NUMBER + msgId,context.getString(R.string.call_voicemail_displayname));
        VippieApplication.makeCall(context, suri, Settings.VideoCallMode.AUDIO);
		// Recycled only after makeCall has been given the URI.
		suri.recycle();
    	
		//set flag as heared
        MainVoicemailActivity.setVoicemailType(msgId, VoicemailXmlParser.TYPE_OLD);    	
	}

	/**
	 * GET_NEW_UNHEARD matches two types, while every other value must equal VoiceMessage.type
	 * exactly. Source order is kept. A new list is always returned, empty if nothing matches.
	 */
	public ArrayList<VoiceMessage> getVoicemailByType(final ArrayList<VoiceMessage> src, final int type) {
    	ArrayList<VoiceMessage> temp_list = new ArrayList<VoiceMessage>();
  
    	
		if(type == VoicemailXmlParser.GET_NEW_UNHEARD){
			temp_list = getVoicemailNewOrUnheard(src);
		} else {
			for (int i=0; i < src.size(); i++) {
				if (src.get(i).type == type)
					temp_list.add(src.get(i));
			}
		}
		return temp_list;
	}

	public ArrayList<VoiceMessage> getVoicemailNewOrUnheard( final ArrayList<VoiceMessage> src) {
		final ArrayList<VoiceMessage> temp_list = new ArrayList<VoiceMessage>();
		for (int i=0; i < src.size(); i++) {
			if (src.get(i).type == VoicemailXmlParser.TYPE_NEW || 
					src.get(i).type == VoicemailXmlParser.TYPE_UNHEARD )
				temp_list.add(src.get(i));
		}
		return temp_list;
		
	}

	/**
	 * Collects each entry of the shared list whose displayName equals the argument exactly,
	 * case-sensitive. The argument must be non-null.
	 */
	public static ArrayList<VoiceMessage> getVoicemailByDisplayName(final String displayName) {
    	final ArrayList<VoiceMessage> temp_list = new ArrayList<VoiceMessage>();
    	
    	for (int i=0; i < MainVoicemailActivity.VoiceMessagesList.size(); i++) {
			if ( displayName.equals(MainVoicemailActivity.VoiceMessagesList.get(i).displayName) )
				temp_list.add(MainVoicemailActivity.VoiceMessagesList.get(i));
		}
		return temp_list;
		
	}

}
