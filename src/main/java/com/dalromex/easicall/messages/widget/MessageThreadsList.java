/*
 * A ListView that creates its own MessagesThreadsListAdapter in both constructors and passes its
 * entry calls through to that adapter. When the list detaches from the window the adapter is
 * destroyed, and the list does not create a new one if it is attached again.
 */
package com.dalromex.easicall.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dalromex.easicall.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.MessagesThread;

import java.util.Vector;

/**
 * List of message threads over its own MessagesThreadsListAdapter; the adapter is destroyed when
 * the list leaves the window.
 */
public class MessageThreadsList extends ListView {

	private MessagesThreadsListAdapter mAdapter;

	public MessageThreadsList(Context context) {
		super(context);
		init(context);
	}

	public MessageThreadsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mAdapter = new MessagesThreadsListAdapter(context);
		setAdapter(mAdapter);
	}

	/**
	 * Replaces the threads of one message type; null removes them.
	 */
	public void setEntries(int type, Vector<MessagesThread> threads) {
		mAdapter.setEntries(type, threads);
	}

	public MessagesThread getItem(int position) {
		return (MessagesThread) mAdapter.getItem(position);
	}

	public int size() {
		return mAdapter.size();
	}

	public void removeAllEntries() {
		mAdapter.removeAllEntries();
		// Here the list refreshes itself; setEntries passes straight to the adapter without a
		// refresh call of its own.
		mAdapter.notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	public void setImageReadyCallback(IImageRepository.IImageRepositoryCallback<Contact> callback) {
		mAdapter.setImageReadyCallback(callback);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass has detached. The destroyed adapter stays set on the list
		// afterwards.
		mAdapter.destroy();
	}
}
