/*
 * Callback that receives an integer progress value for an item identified by a Long.
 */
package com.dalromex.easicall.features.attachment;

public interface IOnProgressChangeListener {
	void onProgressChanged(Long identity, int progress);
}
