/*
 * Maps a list of FoundUser entries to rows that show the country, the full name and an avatar
 * thumbnail. The owner sets the list with setEntries and then calls notifyDataSetChanged itself.
 * getView recycles rows through a ViewHolder kept in the view tag. It reads each avatar
 * synchronously from a thumbnail file named after the login, and falls back to a default icon.
 */
package com.dalromex.easicall.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter
{
	/**
	 * May be null until setEntries is called; getCount treats null as an empty list.
	 */
	private ArrayList<FoundUser> mEntries;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public SearchListAdapter(Context context)
	{
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void setEntries(ArrayList<FoundUser> entries)
	{
		// Keeps the caller's list reference, so changes the caller makes later show up after
		// notifyDataSetChanged.
		mEntries = entries;
	}

	@Override
	public int getCount()
	{
		return (mEntries != null ? mEntries.size() : 0);
	}

	@Override
	public Object getItem(int position)
	{
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Child views are looked up only for a freshly inflated row; a recycled row already
		// carries its ViewHolder in the tag.
		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.search_list_row, null);
			holder = new ViewHolder();
			holder.country = (TextView) convertView.findViewById(R.id.search_row_country);
			holder.name = (TextView) convertView.findViewById(R.id.search_row_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.search_row_avatar);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		FoundUser entry = mEntries.get(position);
		holder.country.setText(entry.getCountry());
		
		String firstLastName = entry.getFirstName() + " " + entry.getLastName();
		holder.name.setText(firstLastName);
		
		// Without an avatar file the image is reset, because a recycled row may still show the
		// picture of the user it held before.
		if (entry.isFileExist())
		{
			String login = String.valueOf(entry.getLogin());
			loadAvatarIfFound(login, holder.avatar);
		}
		else
		{
			resetAvatarToDefault(holder.avatar);
		}
		
		return convertView;
	}
	
	private void loadAvatarIfFound(String login, ImageView avatar)
	{
		// I wonder if there any situation when login can be null
		if (!StringUtils.isNullOrEmpty(login))
		{
			loadAvatar(login, avatar);
		}
	}
	
	private void loadAvatar(String login, ImageView avatar)
	{
		try
		{
			// The path comes from the login; for example, login 42 reads
			// /sdcard/Vippie/avatars/temp/42_thumbnail.jpg.
			String iconPath = "/sdcard/Vippie/avatars/temp/" + login + "_thumbnail.jpg";
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(iconPath));
			Bitmap av = null;
			if (stream != null)
			{
				av = BitmapFactory.decodeStream(stream);
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// If decoding returns null, the ImageView keeps whatever image it already had.
			if (av != null)
			{
				avatar.setImageBitmap(av);
			}
		}
		catch (FileNotFoundException e)
		{
			// A thumbnail that is not on disk yet shows the default icon; a later refresh can load
			// it.
			resetAvatarToDefault(avatar);
			e.printStackTrace();
		}
	}
	
	protected void resetAvatarToDefault(ImageView avatar)
	{
		avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_list_contact));
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	private static class ViewHolder
	{
		private TextView country;
		private TextView name;
		private ImageView avatar;
	}
}
