/*
 * Models one resource-list entry: a uri plus the display names collected for it, serialized as an
 * XML entry element. Identity is the uri alone, so two contacts are equal and hash alike whenever
 * their uris match, whatever names they hold.
 */
package com.dalromex.easicall.rlmi;

import com.dalromex.easicall.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;

/**
 * RLMI contact identified by its uri, holding a set of display names.
 */
public class RlmiContact {
	
	private final HashSet<String> mDisplayNames = new HashSet<String>(); 
	
	private String mUri;
	
	
	/**
	 * A null uri is rejected here because equals, hashCode and serialize all dereference it.
	 */
	public RlmiContact(String uri) {
		super();
		if(uri == null) {
			throw new NullPointerException();
		}
		this.mUri = uri;
	}

	public String getUri() {
		return mUri;
	}
	
	public int getDisplayNamesCount() {
		return mDisplayNames.size();
	}
	
	/**
	 * Iterates the contact's own set, so removing through this iterator changes the contact.
	 */
	public Iterator<String> getDisplayNamesIterator() {
		return mDisplayNames.iterator();
	}
	
	/**
	 * Blank or whitespace-only names are dropped, and the set keeps one copy of each name.
	 */
	public void addDisplayName(String displayName) {
		if(StringUtils.isNullOrEmptyWhenTrimmed(displayName)
				||
			mDisplayNames.contains(displayName)//check for speed
			) {
			return;
		}
		mDisplayNames.add(displayName);
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof RlmiContact)) {
			return false;
		}
        if (o == this) {
        	return true;
        }
        RlmiContact r = (RlmiContact) o;
        return this.mUri.equals(r.mUri);
	}

	@Override
	public int hashCode() {
		return this.mUri.hashCode();
	}
	
	/**
	 * The uri is written unchanged into the attribute. With no names, the uri also serves as the
	 * single display name; otherwise each name is escaped and written in set order, which is
	 * undefined. Example: uri sip:1@h with name A&B gives <entry
	 * uri="sip:1@h"><display-name>A&amp;B</display-name></entry>.
	 */
	public String serialize() {
		StringBuffer sb = new StringBuffer(64);

		sb.append("<entry uri=\"").append(this.mUri).append("\">");
		
		int displayNamesCount = this.getDisplayNamesCount();
		if(displayNamesCount == 0) {
			sb.append("<display-name>").append(this.mUri).append("</display-name>");
		} else {
			Iterator<String> iterator = this.getDisplayNamesIterator();
			while(iterator.hasNext()) {
				sb.append("<display-name>").append(escapeXml(iterator.next())).append("</display-name>");
			}
		}

		sb.append("</entry>");
		return sb.toString();
	}
	
	/**
	 * & is replaced first so the ampersands of entities added afterwards are not escaped again;
	 * "<a>" becomes "&lt;a&gt;".
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
}
