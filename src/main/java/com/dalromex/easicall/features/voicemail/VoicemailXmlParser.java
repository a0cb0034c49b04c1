/*
 * Turns an XML voicemail listing into VoiceMessage objects that build up in this instance. parse
 * unescapes XML entities in the whole response, then builds a DOM with DOCTYPE declarations
 * refused. It then reads the document's first child node: each element child of that node becomes
 * one message, filled from its inner elements' text. getVoiceMessages returns the list itself, and
 * repeated parse calls on one instance append to it.
 */
package com.dalromex.easicall.features.voicemail;

import com.jalvatra.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Parser of XML for to get voice messages
 */

public class VoicemailXmlParser {

	/**
	 * Message state codes read from message_type. GET_NEW_UNHEARD is not a state but a filter
	 * value that means TYPE_NEW or TYPE_UNHEARD.
	 */
	public static final int TYPE_NEW = 0;
	public static final int TYPE_UNHEARD = 1;
	public static final int TYPE_OLD = 2;
	
	public static final int GET_NEW_UNHEARD = 4;
	
	private ArrayList <VoiceMessage> VoiceMessages = new ArrayList <VoiceMessage>();
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing parser. Fields default to
	 * empty strings and zero, and type 0 equals TYPE_NEW.
	 */
	public class VoiceMessage {
		public String from="";
		public String displayName="";
		public String date = "";
		public String id = "";
		public int duration = 0;
		public int type = 0;
	}
	
  /**
   * Returns true whenever a DOM was built, even one holding no messages, and false when building
   * failed. Setup exceptions are only printed.
   */
  public Boolean parse(final String response) {
	  // unescape symbols like &lt;
	  final String text = StringEscapeUtils.unescapeXml(response);
	  // get first dom
		final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so no external entities get resolved
		try {
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (final ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		DocumentBuilder dBuilder = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (final ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		// Create dom tree from string to need parse it
		InputStream first_InputStream = null;
		try {
			// The unescaped text is re-encoded as UTF-8 bytes for the DOM builder.
			first_InputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		Document dom = null;
		try {
			// A SAX or IO error leaves dom null, which leads to the false return below.
			dom = dBuilder.parse(first_InputStream);
		} catch (final SAXException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		if (dom != null) {
		// Each element child of the first top-level node becomes one VoiceMessage. Inner tags are matched
		// case-insensitively, unknown tags are skipped, and empty elements keep the defaults.
		final Node document = dom.getChildNodes().item(0);
		Log.d("Parent node to: " + document.getNodeName());

		// Only direct children of that first node are scanned; non-element nodes, such as
		// whitespace text, are skipped by the check below.
		final NodeList nList = document.getChildNodes();

		dom.getElementsByTagName("voicemail_message").getLength();
		
		Node field = null;
		for (int i = 0; i < nList.getLength(); i++) {
            if (nList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            final NodeList fields = nList.item(i).getChildNodes();
            
            final VoiceMessage aMessage = new VoiceMessage();
            for (int j = 0; j < fields.getLength(); j++) {
                
                field = fields.item(j);
                final String tag = field.getNodeName();
                		
               if ( field.getFirstChild() != null ) {
            		   if ( tag.equalsIgnoreCase("id") )	aMessage.id = new String( field.getFirstChild().getNodeValue());
                   else if ( tag.equalsIgnoreCase("caller_ani") ) aMessage.from = new String( field.getFirstChild().getNodeValue());
                   else if ( tag.equalsIgnoreCase("display_name") )	aMessage.displayName = new String( field.getFirstChild().getNodeValue());
                   else if ( tag.equalsIgnoreCase("message_type") )	aMessage.type = new Integer( field.getFirstChild().getNodeValue());
                   else if ( tag.equalsIgnoreCase("message_start") )	aMessage.date = new String( field.getFirstChild().getNodeValue());
                   else if ( tag.equalsIgnoreCase("duration") )	aMessage.duration = new Integer( field.getFirstChild().getNodeValue());
            }
            }
            // Added even when no tag matched, so an element with no known fields still gives a
            // message with the defaults.
            VoiceMessages.add(aMessage);
        }
		
		return true;
	} else {
		Log.d("Dom is null, exiting"); 
	}
		
		return false;
  }

  /**
   * Returns the live list rather than a copy, so callers' changes show up here.
   */
  public ArrayList <VoiceMessage> getVoiceMessages() {
    return VoiceMessages;
  }


}
