/*
 * Defines the list-row contract: producing or reusing a row view for a position, supplying click
 * and context-menu handlers, exposing the display name and SIP URI, and matching a filter string
 * with an optional SIP flag.
 */
package com.dalromex.easicall.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Contact entry defines common contact entry.
 */
public abstract class ContactEntry {
    public abstract View getView(Context context, LayoutInflater inf, View convertView, int position);
    public abstract IContactEntryClickHandler getClickHandler();
    public abstract boolean setViewForPick();
    public abstract IContactEntryContextMenuHandler getContextMenuHandler();
    public abstract String getDisplayName();
    public abstract String getSipUri();
    public abstract boolean setFilter(String filter);
    public abstract boolean setFilter(String filter, boolean sip);
}
