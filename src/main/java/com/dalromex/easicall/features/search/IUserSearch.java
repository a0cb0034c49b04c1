/*
 * Callbacks from UserSearch for parsed results, a failed request, and a throttled redraw signal.
 */
package com.dalromex.easicall.features.search;

import java.util.ArrayList;

public interface IUserSearch
{
	void onUsersFound(ArrayList<FoundUser> usersList);	
	void onError();
	void onUpdateView();
}
