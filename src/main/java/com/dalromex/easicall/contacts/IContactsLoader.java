/*
 * Fills the given list with contact entries for a country code.
 */
package com.dalromex.easicall.contacts;

import java.util.List;

public interface IContactsLoader {
	void loadContacts(List<ContactEntry> entries, int countryCode);
}
