/*
 * Lets a handler build and act on the context menu for a given contact entry, which it receives
 * with each callback.
 */
package com.dalromex.easicall.contacts;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public interface IContactEntryContextMenuHandler {
	void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item);
}
