/*
 * Builds the invite-friends screen. onCreate binds the views and starts two server requests: a
 * localized text fetched under the key "tf", shown by flipping a ViewSwitcher, and a query for who
 * recommended this user. It then fills texts that carry the app name and wires the share buttons
 * for SMS, email, Facebook and Twitter. Server replies come through provider callbacks, and all
 * view changes are posted through mHandler. Tapping the who-invites area opens a contact picker.
 * The picked number is sent as the recommender, and the set reply starts a new query; a non-empty
 * answer shows the name and turns the area off.
 */
package com.dalromex.easicall.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactsActivity;
import com.dalromex.easicall.contacts.ContactsActivityPopup;
import com.dalromex.easicall.facebook.FacebookUtility;
import com.dalromex.easicall.features.recomend.IRecomendationProvider;
import com.dalromex.easicall.features.recomend.RecomendationProvider;
import com.dalromex.easicall.features.resources.IResourceProvider;
import com.dalromex.easicall.features.resources.ResourceGeter;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

public class TellFriendActivity extends VippieActivity
{

	private TextView mInviteAndCall;
	private TextView mInvitedBy;
	private ImageButton mInviteSms;
	private ImageButton mInviteEmail;
	private ImageButton mInviteFacebook;
	private ImageButton mInviteTwitter;
	private TextView mUrlDolars;
	private ViewSwitcher mUrlDolarsSwitcher;
	private LinearLayout mWhoInvites;
	private ImageView mWhoInvitesIcon;
	private TextView mWhoInvitesText;

	private Context mContext;

	/**
	 * Request code sent with the contact picker and matched in onActivityResult.
	 */
	private static final int PICK_RECOMMENDER_NUMBER = 1;

	/**
	 * One instance serves both the recommender query and the later set, so the callback installed
	 * in getRecomenderData also receives the set reply.
	 */
	private RecomendationProvider mRecomendationProvider = new RecomendationProvider();

	Handler mHandler = new Handler();	// useful in callbacks

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tell_friend);

		mInviteSms = (ImageButton) findViewById(R.id.tell_sms);
		mInviteEmail = (ImageButton) findViewById(R.id.tell_mail);
		mInviteFacebook = (ImageButton) findViewById(R.id.tell_facebook);
		mInviteTwitter = (ImageButton) findViewById(R.id.tell_twitter);
		mUrlDolars = (TextView) findViewById(R.id.tell_url_get_dolars);
		mUrlDolarsSwitcher = (ViewSwitcher) findViewById(R.id.tell_get_dolars_switcher);
		mInvitedBy = (TextView) findViewById(R.id.tell_invite_by_vippie);
		mInviteAndCall = (TextView) findViewById(R.id.tell_invite_and_call);
		mWhoInvites = (LinearLayout) findViewById(R.id.tell_who_invites);
		mWhoInvitesIcon = (ImageView) findViewById(R.id.tell_who_invites_icon);
		mWhoInvitesText = (TextView) findViewById(R.id.tell_who_invites_text);

		mContext = this;

		// disableWhoInvitesOnCLick only posts to mHandler, so even a fast reply runs after
		// onCreate returns, once setupButtonsListeners has added the click listener it is meant to
		// clear.
		getServerProvidedContent();
		setupCustomTexts();
		setupButtonsListeners();

	}//onCreate

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Cancelled picks are ignored here, but every result still reaches the superclass.
		if (resultCode == RESULT_OK)
		{

			switch (requestCode)
			{

				case PICK_RECOMMENDER_NUMBER:

					onRecomenderNumberPicked(data);

					break;

			}//switch
		}//if

		super.onActivityResult(requestCode, resultCode, data);
	}//onActivityResult

	private void onRecomenderNumberPicked(Intent data)
	{

		// The picker returns a com.jalvatra.util.Uri under "uri", not an android.net.Uri.
		Uri contactUri = data.getParcelableExtra("uri");
		// Null when the picker returned without a "uri" extra; only a warning is logged then.
		if (contactUri != null)
		{

			String phoneNumber = contactUri.getUriString();
			// Normalized with the same helper used for SIP contact sync before it is stored as the
			// recommender.
			phoneNumber = SipContactsSynchronizationManager.prepareNumber(phoneNumber);

			Log.d("Tell friend activity: number picked and prepared: " + phoneNumber);
			// The reply arrives in onRecomenderSetResponse, which queries again to refresh the
			// label.
			mRecomendationProvider.setRecomenderFromPhonenumber(phoneNumber);
		}//if
		else
		{

			Log.w("No contact in activity result!");
		}//else
	}//onRecomenderNumberPicked

	private void getServerProvidedContent()
	{

		getUrlDolarsText();
		getRecomenderData();

	}//getServerProvidedContent

	private void disableWhoInvitesOnCLick()
	{

		// Posted so it runs on mHandler's thread whether it is called from a server callback or
		// from the UI.
		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{

				mWhoInvites.setOnClickListener(null);
				mWhoInvites.setClickable(false);

				mWhoInvitesIcon.setVisibility(View.INVISIBLE);
			}//run
		});
	}//disableWhoInvitesOnCLick

	private void getRecomenderData()
	{

		IRecomendationProvider recProvider = new IRecomendationProvider()
		{

			@Override
			public void onWhoRecomendsResponse(String type, String value)
			{

				// An empty type or value means no recommender is known; nothing changes and the
				// area stays clickable so the user can pick one.
				if (!"".equals(type) && !"".equals(value))
				{

					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{

							String msg;

							// For "pn" the value is looked up as a phone number to get a display
							// name, which is added after the invited-by text.
							if ("pn".equals(type))
							{

								String name = VippieApplication.getDisplayName(value);	// first, find possible name
								msg = getString(R.string.tell_you_were_invited) + " " + name;
								mWhoInvitesText.setText(msg);

							}//if
							else if ("un".equals(type))
							{

							}//else if

							// Any non-empty answer, whatever its type, makes the who-invites area
							// no longer clickable.
							disableWhoInvitesOnCLick();

						}//run
					});

				}//if
			}//onWhoRecomendsResponse

			@Override
			public void onRecomenderSetResponse(String returnCode)
			{

				Log.d("TellFriendActivity: onRecomenderSetResponse: " + returnCode);

				// Each set reply triggers one new query, so the screen shows the recommender as
				// the server now stores it.
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{

						getRecomenderData();

					}//run
				});
			}//onRecomenderSetResponse

			@Override
			public void onRecomenderAlreadySet(String username)
			{

				disableWhoInvitesOnCLick();

			}//onRecomenderAlreadySet
		};//IRecomendationProvider recProvider

		mRecomendationProvider.setRecomendationProvider(recProvider);
		mRecomendationProvider.getRecomender();

	}//getRecomenderData

	private void getUrlDolarsText()
	{

		IResourceProvider resProvider = new IResourceProvider()
		{

			@Override
			public void onResource(final String resource)
			{

				// The Runnable reads resource after the callback returns, which is why the
				// parameter is final.
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{

						mUrlDolars.setText(resource);
						// Flips the switcher one step per delivered text, moving it from its first
						// child to the text view.
						mUrlDolarsSwitcher.showNext();

					}//run()
				});
			}//onResource
		};

		Context context = this.getApplicationContext();
		ResourceGeter rGet = new ResourceGeter();
		rGet.setResourceProvider(resProvider);

		// The device locale in string form, e.g. "en_US", is sent as "en-US".
		rGet.provideStringResource("tf", prepareLocaleString(context.getResources().getConfiguration().locale.toString()));

	}//getUrlDolarsText

	/**
	 * Replaces every underscore, not just the first, e.g. "ja_JP_JP" becomes "ja-JP-JP".
	 */
	public static String prepareLocaleString(String unpreparedLocale)
	{

		unpreparedLocale = unpreparedLocale.replace("_", "-");
		return unpreparedLocale;
	}//prepareLocaleString

	private void setupCustomTexts()
	{

		// The app name fills the placeholder in each format string.
		mInvitedBy.setText(String.format(getString(R.string.tell_invite_to_vippie), getString(R.string.app_name)));
		mInviteAndCall.setText(String.format(getString(R.string.tell_invite_and_call), getString(R.string.app_name)));

	}//setupCustomTexts

	private void setupButtonsListeners()
	{

		mInviteSms.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				tellBySms();

			}//onClick
		});

		mInviteEmail.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				tellByEmail();

			}//onClick
		});

		mInviteFacebook.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				tellByFacebook();

			}//onClick
		});

		mInviteTwitter.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				tellByTwitter();

			}//onClick
		});

		mWhoInvites.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(mContext, ContactsActivityPopup.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				// Opens the contact list in phone-number pick mode; the choice comes back to
				// onActivityResult under PICK_RECOMMENDER_NUMBER.
				ContactsActivity.setTypeFilter(intent, 1);
				ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, intent);

				TellFriendActivity.this.startActivityForResult(intent, PICK_RECOMMENDER_NUMBER);

			}//onClick
		});

		mUrlDolars.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

			}//onClick
		});

	}//setupButtonsListeners

	/** Tell by SMS */
	private void tellBySms()
	{

		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		String msg = getTellFriendText(mContext);

		// ACTION_VIEW with this MIME type and the "sms_body" extra opens a messaging app with the
		// text filled in.
		sendIntent.putExtra("sms_body", msg);
		sendIntent.setType("vnd.android-dir/mms-sms");

		try
		{

			startActivity(sendIntent);

		}//try
		catch (Exception e)
		{
		}//catch

	}//tellBySms

	/** Tell by email */
	private void tellByEmail()
	{

		String msg = getTellFriendText(mContext);

		// A mailto with no recipient. Subject and body are URI-encoded so spaces and "&" in the
		// texts don't split the query, e.g. "a & b" becomes "a%20%26%20b".
		String uriText = "mailto:" + "?subject=" + android.net.Uri.encode(getText(R.string.tell_friends_email_title).toString()) + "&body=" + android.net.Uri.encode(msg);
		android.net.Uri uri = android.net.Uri.parse(uriText);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setData(uri);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The chooser lists every app that handles ACTION_SENDTO for a mailto address.
		startActivity(Intent.createChooser(sendIntent, "Send email"));

	}//tellByEmail

	private void tellByFacebook()
	{

		FacebookUtility facebook = FacebookUtility.getInstance();
		// Posting is handed to the shared FacebookUtility instance, with this activity as the host
		// for its dialog.
		facebook.postOnWallDialogBox(this);

	}//tellByFacebook

	private void tellByTwitter()
	{

		twittSureDialog(this);
	}//tellByTwitter

	/**
	 * Asks for confirmation first. Yes starts the Tweet activity, and no just closes the dialog.
	 */
	public void twittSureDialog(Activity activity)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String msg = String.format(
				activity.getResources().getString(R.string.twitter_post_on_wall_question),
				activity.getResources().getString(R.string.app_name));

		builder.setMessage(msg);

		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int id)
			{

				// The new activity is started from this activity, while the Intent is built with
				// the passed activity's application context.
				TellFriendActivity.this.startActivity(new Intent(
						activity.getApplicationContext(), Tweet.class));

			}//onClick
		});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{

						dialog.cancel();
					}//onClick
				});

		AlertDialog alert = builder.create();
		alert.show();

	}//twittSureDialog

	/** Product of this activity exported for usage by different purposes */
	public static String getTellFriendText(Context context)
	{

		// Static so other screens can reuse the same invite text; the two extra strings fill
		// more_tell_text's placeholders in order, app name first.
		return String.format(context.getString(R.string.more_tell_text),
		                     context.getString(R.string.app_name),
		                     context.getString(R.string.dialer_get_vippie));
	}//getTellFriendText


}//class
