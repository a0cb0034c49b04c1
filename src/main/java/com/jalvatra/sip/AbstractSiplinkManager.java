/*
 * Sends SIPLINK text commands through the SIP messages manager and turns SIPLINK replies into
 * events for registered listeners. Outgoing requests are single "SIPLINK_COMMAND : ..." lines
 * passed to sendMessage, which needs open() to have supplied an ISipManager and tags each message
 * with the id from setMessagId. Incoming text goes through parse, which maps the second
 * ':'-separated field to a numeric type, and onSiplinkMessage then dispatches on that type.
 * Account state, rate and call cost go to listeners, SMS lists are SAX-parsed from XML, and
 * contact add or delete payloads go to the contacts synchronization manager. An SMS whose body
 * itself contains a SIPLINK_COMMAND is parsed and dispatched again instead of being delivered as a
 * message.
 */
package com.jalvatra.sip;

import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.jalvatra.util.Log;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractSiplinkManager implements ISiplinkManager {
    /**
     * Listeners are notified in registration order, and registerListener skips ones already
     * present by equals, so each listener gets one callback per event.
     */
    private List<SiplinkManagerListener> mListeners = new LinkedList<SiplinkManagerListener>();
    /**
     * Keywords below are compared with the second ':'-separated field after trim and lowercasing
     * in parse, so they must stay lowercase.
     */
    private static final String RATE = "rate";
    private static final String CALL_COST = "last call cost";
    private static final String ACCOUNT_STATE = "account state";
    private static final String GET_VOICEMAIL_MESSAGES = "voicemail messages";
    private static final String GET_SMS_MESSAGES = "sms messages";
    /**
     * Element names inside the XML payload of an SMS-list reply, matched against localName by
     * SmsContentHandler.
     */
    private static final String TAG_DELIVERY_TIME = "delivery_time";
    private static final String TAG_DISPLAYNAME = "display_name";
    private static final String TAG_FROM_NUMBER = "from_number";
    private static final String TAG_ID_TAG = "id_sms";
    private static final String TAG_SMS_TEXT = "sms_text";
    private static final String TAG_TO_NUMBER = "to_number";
    /**
     * Sent as the message id of every outgoing command; stays null until setMessagId is called.
     */
    private String mMessageId = null;
    private ISipManager mSipManager;

    /**
     * Immutable result for one sms_message element, built by SmsContentHandler when that element
     * ends.
     */
    public static class SmsMessage {
        public final SipUri mFrom;
        public final String mID;
        public final SipUri mTo;
        public final Date mDate;
        public final String mBody;

        SmsMessage(SipUri from, String id, SipUri to, Date date, String body) {
            mFrom = from;
            mID = id;
            mTo = to;
            mDate = date;
            mBody = body;
        }

        @Override
        public String toString() {
            return "form: " + mFrom + " to: " + mTo + " date: " + mDate + "\n" + mBody;
        }
    }

    /**
     * SAX handler that records which element is open in mTag, lets characters store text into the
     * matching field, and builds an SmsMessage when sms_message closes. Per-message state persists
     * between callbacks, so one instance should serve one parse only.
     */
    public static class SmsContentHandler extends DefaultHandler {
        // ===========================================================
        // Fields
        // ===========================================================

        private static final int SMS_MESSAGES = 1;
        private static final int SMS_MESSAGE = 2;
        private static final int FROM_NUMBER = 3;
        private static final int ID_TAG = 4;
        private static final int TO_NUMBER = 5;
        private static final int DELIVERY_TIME = 6;
        private static final int SMS_TEXT = 7;
        private static final int SMS_DISPLAYNAME = 8;
        /**
         * Field the next characters() call belongs to; 0 means the text is ignored.
         */
        private int mTag;
        /**
         * Pattern uses a 12-hour clock with an AM/PM marker; characters() sets the zone to UTC
         * before every parse.
         */
        DateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        private String mFrom;
        private String mTo;
        private String mBody;
        private String mId;
        private Date mDate;
        private String mDisplayname;

        // ===========================================================
        // Methods
        // ===========================================================
        @Override
        public void startDocument() {
            mTag = 0;
        }

        @Override
        public void endDocument() {
            mTag = 0;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes atts) {
            // The root element creates the list that getMessages returns; until it is seen
            // getMessages returns null.
            if (localName.equals("sms_messages")) {
                mTag = SMS_MESSAGES;
                mMessages = new LinkedList<SmsMessage>();
            } else if (localName.equals("sms_message")) {
                // Clears from, to, date, body and display name left over from the previous
                // message.
                mTag = SMS_MESSAGE;
                mFrom = null;
                mTo = null;
                mDate = null;
                mBody = null;
                mDisplayname = null;
            } else if (localName.equals(TAG_FROM_NUMBER)) {
                mTag = FROM_NUMBER;
            } else if (localName.equals(TAG_TO_NUMBER)) {
                mTag = TO_NUMBER;
            } else if (localName.equals(TAG_ID_TAG)) {
                mTag = ID_TAG;
            } else if (localName.equals(TAG_DELIVERY_TIME)) {
                mTag = DELIVERY_TIME;
            } else if (localName.equals(TAG_SMS_TEXT)) {
                mTag = SMS_TEXT;
            } else if (localName.equals(TAG_DISPLAYNAME)) {
                mTag = SMS_DISPLAYNAME;
            } else {
                // Unknown elements reset mTag so their text is dropped.
                mTag = 0;
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // Resetting on every end tag means whitespace between elements reaches characters()
            // with mTag 0 and is ignored, which matters for the appending SMS_TEXT case.
            mTag = 0;
            SipUri.parse(mFrom);
            if (localName.equals("sms_message")) {
                // The sender is built from the raw number plus display name, while the recipient
                // is parsed; a missing body becomes an empty string.
                SmsMessage msg = new SmsMessage(new SipUri(mFrom, "", mDisplayname, ""), mId,
                        SipUri.parse(mTo), mDate, mBody == null ? "" : mBody);
                mMessages.add(msg);
                Log.v("SIPLINK_COMMAND SMS parsed: " + msg);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text node over several calls; only SMS_TEXT accumulates chunks,
            // the other fields keep the latest chunk.
            switch (mTag) {
            case FROM_NUMBER:
                mFrom = new String(ch, start, length);
                break;
            case TO_NUMBER:
                mTo = new String(ch, start, length);
                break;
            case ID_TAG:
                mId = new String(ch, start, length);
                break;
            case DELIVERY_TIME:
                try {
                    // On a ParseException the error is only logged and mDate keeps its value,
                    // which is null if no date was parsed since the sms_message start.
                    mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mDate = mDateFormat.parse(new String(ch, start, length));
                } catch (ParseException e) {
                    Log.e(e);
                }
                break;
            case SMS_TEXT:
                if (mBody == null) {
                    mBody = new String(ch, start, length);
                } else {
                    mBody += new String(ch, start, length);
                }
                break;
            case SMS_DISPLAYNAME:
                mDisplayname = new String(ch, start, length);
                break;
            }
        }

        private List<SmsMessage> mMessages = null;

        public List<SmsMessage> getMessages() {
            return mMessages;
        }
    }

    protected AbstractSiplinkManager() {
    }

    @Override
    public void registerListener(SiplinkManagerListener listener) {
        // Duplicate registration is ignored, so unregisterListener only needs to remove one entry.
        if (mListeners.contains(listener) == false) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(SiplinkManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Until open() or after close(), sendMessage hits a null manager and reports it as
     * SiplinkException.
     */
    protected void open(ISipManager sipManager) {
        mSipManager = sipManager;
    }

    protected void close() {
        mSipManager = null;
    }

    protected ISipManager getSipManager() {
        return mSipManager;
    }

    protected void setMessagId(String messageId) {
        mMessageId = messageId;
    }

    protected String getMessagId() {
        return mMessageId;
    }

    @Override
    public void checkRate(String prefix) throws SiplinkException {
        // The prefix is sent twice separated by ';', e.g. prefix "44" gives "SIPLINK_COMMAND :
        // Check rate : 44;44\r\n".
        String command = String.format("SIPLINK_COMMAND : Check rate : %s;%s\r\n", prefix, prefix);
        sendMessage(command);
    }

    @Override
    public void getSmsMessages() throws SiplinkException {
        String command = "SIPLINK_COMMAND : Get SMS messages\r\n";
        sendMessage(command);
    }

    @Override
    public void getVoicemailMessages() throws SiplinkException {
        String command = "SIPLINK_COMMAND : Get VoiceMail messages\r\n";
        sendMessage(command);
    }

    @Override
    public void getAccountState() throws SiplinkException {
        Log.d("AbstractSiplinkManager force message to obtain account state");
        String command = "SIPLINK_COMMAND : Get account\r\n";
        sendMessage(command);
    }
    
    @Override
    public void setVoicemailMessageType(int id, int type) throws SiplinkException{
    	Log.d("AbstractSiplinkManager set voicemail message type, eg unheared");
        // For id 12 and type 1 the command becomes "SIPLINK_COMMAND : Set VoiceMail message type :
        // <id>12</id><message_type>1</message_type>\r\n".
        String commandFormat="SIPLINK_COMMAND : Set VoiceMail message type : <id>%d</id><message_type>%d</message_type>\r\n";
        String command = String.format(commandFormat, id, type);
        sendMessage(command);    	
    }

    /**
     * Example: "SIPLINK_COMMAND : Rate : 0.05" splits into three fields, the second trims and
     * lowercases to "rate", giving type 3 and info "0.05". With fewer than three fields info stays
     * null, and with fewer than two the type stays 0.
     */
    public static SiplinkMessage parse(String command) {
        // 0 = unknown command
        int type = 0;
        String info = null;

        String[] commandType = command.split(":");
        if (commandType.length > 1) {
            String strCommandType = commandType[1].trim().toLowerCase();
            Log.d("Abstract siplink manager commandtype: " + strCommandType);
            if (strCommandType.equals(ACCOUNT_STATE)) {
                type = 1;
            } else if (strCommandType.equals(CALL_COST)) {
                type = 2;
            } else if (strCommandType.equals(RATE)) {
                type = 3;
            } else if (strCommandType.equals(GET_VOICEMAIL_MESSAGES)) {
                type = 4;
            } else if (strCommandType.equals(GET_SMS_MESSAGES)) {
                type = 5;
            } else if (strCommandType.equals("contacts add")) {
                type = 6;
            } else if (strCommandType.equals("contacts del")) {
                type = 7;
            }
            
            Log.d("AbstractSiplinkManager: parsed as type: "+ type+" | add is 6 and del is 7 number of parts: "+commandType.length);
            
            if (commandType.length > 2) {
                info = "";
                // sms messages and contacts may contain ':' themselves, so the rest is joined back
                if (type != 5 && type != 6 && type != 7){
                    // Only the third field is used here, so any text after a further ':' is
                    // dropped for these types.
                    info = commandType[2].trim();
                    
                }else{
                    // E.g. "SIPLINK_COMMAND : contacts add : a:b" yields fields " a" and "b",
                    // joined back to " a:b" and trimmed to "a:b".
                    for (int i = 2; i < commandType.length; i++) {
                        info += commandType[i];
                        if (i < (commandType.length - 1)) {
                            info += ":";
                        }
                    }
                    info = info.trim();
                }
            }
        }
        return new SiplinkMessage(type, info);
    }

    /**
     * Any failure, including a missing manager or one that is not an AbstractSipMessagesManager,
     * is rethrown as SiplinkException. The recipient is always the fixed SipUri built here.
     */
    protected void sendMessage(String message) throws SiplinkException {
        try {
            AbstractSipMessagesManager messagesManager =
                    (AbstractSipMessagesManager) mSipManager.getMessagesManager();
            messagesManager.sendMessage(new ISipMessagesManager.Message("text/plain", new SipUri(
                    "jalvatra", ""), mMessageId, message), "");
        } catch (Exception ex) {
            throw new SiplinkException(ex);
        }
    }

    /**
     * Type 0 and any number not listed are ignored; type 4 only logs a warning.
     */
    protected void onSiplinkMessage(SiplinkMessage siplinkMessage) {
        switch (siplinkMessage.getType()) {
        case 1: {
            onAccountState(siplinkMessage.getInfo());
            break;
        }
        case 3: {
            onRate(siplinkMessage.getInfo());
            break;
        }
        case 2: {
            onCallCost(siplinkMessage.getInfo());
            break;
        }
        case 4: {
            Log.w("SIPLINK_COMMAND + voicemail messages NOT IMPLEMENTED!");
            break;
        }
        case 5: {
            // Null means the XML could not be parsed, and then nothing is dispatched.
            List<SmsMessage> messages = parseSMSMessages(siplinkMessage.getInfo());
            if (messages != null)
                onSmsMessages(messages);
            break;
        }
        case 6:{
        	Log.d("Abstract sipling manager got json contacts to add: "+siplinkMessage.getInfo());
            onContactsAdd(siplinkMessage.getInfo());        			
        	break;                		                		
        }
        case 7:{
        	Log.d("Abstract sipling manager got json contacts to del: "+siplinkMessage.getInfo());
            onContactsDel(siplinkMessage.getInfo());        			
        	break;                		                		
        }
        }
    }

    private void onContactsDel(String info) {
    	Log.d("AbstractSipLinkManager: onConstactsDel");
    	// Requires open() to have set the SIP manager.
    	SipContactsSynchronizationManager csm = mSipManager.getSipContactsSynchronizationManager();
    	csm.onNewToDelete(info);		
	}

	private void onContactsAdd(String info) {
    	Log.d("AbstractSipLinkManager: onConstactsAdd");
    	SipContactsSynchronizationManager csm = mSipManager.getSipContactsSynchronizationManager();
    	csm.onNewToAdd(info);		
	}

	protected void onAccountState(String accountState) {
        for (SiplinkManagerListener l : mListeners) {
            l.onAccountState(this, accountState);
        }
    }

    protected void onRate(String rate) {
        // The rate text is converted once and the same RateInfo is shared by all listeners.
        RateInfo info = RateInfo.buildRateInfo(rate);
        for (SiplinkManagerListener l : mListeners) {
            l.onRate(this, info);
        }
    }

    protected void onCallCost(String callCost) {
        for (SiplinkManagerListener l : mListeners) {
            l.onCallCost(this, callCost);
        }
    }

    protected void onSmsMessages(List<SmsMessage> messages) {
        AbstractSipMessagesManager mm = (AbstractSipMessagesManager) mSipManager.getMessagesManager();
        for (SmsMessage msg : messages) {
            // Bodies carrying a SIPLINK command are re-run through parse and onSiplinkMessage; all
            // others are delivered as ordinary incoming messages with a null content type and the
            // parsed date.
            if (msg.mBody.contains("SIPLINK_COMMAND") == false) {
                mm.onNewMessage(new ISipMessagesManager.Message(null, msg.mFrom, msg.mID, msg.mBody,
                        msg.mDate));
            } else {
            	Log.d("AbstractSiplinkManager: SiplinkMessage covered in offline sms found");
                SiplinkMessage siplinkMessage = parse(msg.mBody);
                onSiplinkMessage(siplinkMessage);
            }
        }
    }

    private List<SmsMessage> parseSMSMessages(String data) {
        List<SmsMessage> messages = null;
        try {
            // A new factory, parser and handler per call keep parse state from leaking between
            // replies.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities are not resolved, the parser may not support switching them off
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.w("AbstractSiplinkManager: cannot disable external entities: " + e);
            }
            SmsContentHandler contentHandler = new SmsContentHandler();
            xr.setContentHandler(contentHandler);
            // The payload is encoded to UTF-8 bytes; null data throws here and ends up in the
            // catch.
            xr.parse(new InputSource(new ByteArrayInputStream(data.getBytes("UTF-8"))));
            messages = contentHandler.getMessages();
        } catch (Exception e) {
            // Messages are assigned only after a successful parse, so any exception makes the
            // method return null.
            Log.e(e);
        }
        return messages;
    }
}
