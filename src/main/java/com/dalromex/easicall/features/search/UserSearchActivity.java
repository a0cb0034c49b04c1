/*
 * Screen where the user types a query and sees the matching users in a list. The button starts a
 * UserSearch when the text is not empty. The search callbacks can arrive on other threads, so each
 * one posts its work through mHandler. onDestroy shuts down the searcher.
 */
package com.dalromex.easicall.features.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.util.StringUtils;

import java.util.ArrayList;

public class UserSearchActivity extends VippieActivity
{
	private EditText mSearchText;
	private TextView mSearchMsg;
	private ImageButton mSearchBtn;
	private UserSearch mSearcher;
	private SearchListAdapter mSearchListAdapter;
	private ListView mSearchList;
	
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.search_activity);
		
		setupUI();
		setupSearcher();
		
		setupListeners();
	}
	
	private void setupListeners()
	{
		mSearchBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Text is sent exactly as typed, including surrounding spaces; an empty field
				// starts no search.
				String word = mSearchText.getText().toString(); 
				if (!StringUtils.isNullOrEmpty(word))
				{
					mSearcher.search(word);
				}
			}
		});
	}
	
	private void setupSearcher()
	{
		IUserSearch userSearchCallback = new IUserSearch()
		{
			
			@Override
			public void onUsersFound(final ArrayList<FoundUser> foundUserList)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The list built on the search thread is handed to the adapter as is,
						// through post, and is not copied.
						mSearchListAdapter.setEntries(foundUserList);
						mSearchListAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast tost = Toast.makeText(mContext, "Error occured", Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}
			
			@Override
			public void onUpdateView()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Only redraws the rows, which makes getView pick up thumbnails that are
						// now on disk.
						mSearchListAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		
		mSearcher = new UserSearch(userSearchCallback);

	}
	
	/**
	 * Created while the activity is constructed on the main thread, so the Runnables posted to it
	 * run on the UI thread.
	 */
	Handler mHandler = new Handler(){};
	private void setupUI()
	{
		mSearchText = (EditText) findViewById(R.id.search_text);
		mSearchMsg = (TextView) findViewById(R.id.search_msg);
		mSearchList = (ListView)findViewById(R.id.search_results_list);
		mSearchBtn = (ImageButton)findViewById(R.id.search_btn);
		
		// The adapter only inflates rows and reads resources, so the application context is enough
		// here.
		mSearchListAdapter = new SearchListAdapter(getApplicationContext());
		mSearchList.setAdapter(mSearchListAdapter);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops the searcher's handler looper, so queued downloads and view refreshes are dropped.
		mSearcher.destroy();
	}

}
