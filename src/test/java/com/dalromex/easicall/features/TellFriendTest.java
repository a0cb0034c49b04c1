/*
 * Opens tell-a-friend through the contacts tab's invite button, with only users shown, then
 * presses each sharing button. Each check confirms that the intent, post or page produced carries
 * unchanged the text getTellFriendText returns. The Facebook and Twitter buttons first raise a
 * dialog, which answerYes confirms. At the end a recommender is picked twice through the contact
 * picker's result; the server stores the login, and the row stops being clickable.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.DialerTabsActivity;
import com.dalromex.easicall.R;
import com.dalromex.easicall.contacts.ContactsActivityPopup;
import com.dalromex.easicall.dialer.TellFriendActivity;
import com.dalromex.easicall.dialer.Tweet;
import com.facebook.android.Facebook;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tell a friend, from the contacts tab's invite button when no contact uses the service: the
 * server's text, SMS, e-mail, Facebook and Twitter, and who recommended the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TellFriendTest {

	private final AppLauncher mLauncher = new AppLauncher();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void invitesBySmsMailFacebookAndTwitterAndSetsTheRecommender() throws Exception {
		TellFriendActivity tell = open();
		String invite = TellFriendActivity.getTellFriendText(tell);
		TextView dollars = (TextView) tell.findViewById(R.id.tell_url_get_dolars);
		// The server's text fills this line some time after the screen opens.
		AppLauncher.waitFor("the server's text", () -> dollars.getText().toString().startsWith("Invite your friends"));

		AppLauncher.press(tell.findViewById(R.id.tell_sms));
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(invite, sms.getStringExtra("sms_body"));

		AppLauncher.press(tell.findViewById(R.id.tell_mail));
		// The mail intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The invite is URI-encoded as the body parameter of the mail data.
		assertTrue(mail.getData().toString().endsWith("&body=" + android.net.Uri.encode(invite)));

		AppLauncher.press(tell.findViewById(R.id.tell_facebook));
		answerYes();
		assertEquals(invite, Facebook.getPostsForTests().get(0).getString("description"));
		assertEquals(tell.getString(R.string.facebook_post_on_wall_done), ShadowToast.getTextOfLatestToast());

		AppLauncher.press(tell.findViewById(R.id.tell_twitter));
		answerYes();
		Intent tweet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Tweet.class.getName(), tweet.getComponent().getClassName());
		// Building the Tweet activity starts a page whose "text" query parameter is the invite.
		org.robolectric.Robolectric.buildActivity(Tweet.class, tweet).setup();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(page.getData().getQueryParameter("text").equals(invite));

		// The account must exist so that the server can resolve the picked number to its login.
		mLauncher.web().addAccount("48600100999", "4800999", "pass-999");
		pickRecommender(tell, "48600100999");
		AppLauncher.waitFor("the recommender set", () -> "4800999".equals(mLauncher.web().findByLogin("4800888").recommender));
		// A second pick after the recommender is set; the row then becomes not clickable.
		pickRecommender(tell, "48600100999");
		View row = tell.findViewById(R.id.tell_who_invites);
		AppLauncher.waitFor("the row to go off once the recommender is known", () -> !row.isClickable());
	}

	private TellFriendActivity open() {
		DialerTabsActivity tabs = mLauncher.registered("48600100888", "4800888", "pass-888");
		tabs.getTabHost().setCurrentTabByTag("contacts");
		AppLauncher.idle();
		Activity contacts = tabs.getCurrentActivity();
		// With only users shown and none among the contacts, the invite button appears.
		AppLauncher.press(contacts.findViewById(R.id.contacts_filter_vippie));
		View invite = contacts.findViewById(R.id.contacts_invite);
		AppLauncher.waitFor("the invite button", () -> invite.getVisibility() == View.VISIBLE);
		AppLauncher.press(invite);
		AppLauncher.waitFor("tell a friend", () -> mLauncher.top() instanceof TellFriendActivity);
		return (TellFriendActivity) mLauncher.top();
	}

	private static void answerYes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle();
	}

	/** Taps who invited, and picks the number as the contact picker hands it back. */
	private static void pickRecommender(TellFriendActivity tell, String number) {
		AppLauncher.press(tell.findViewById(R.id.tell_who_invites));
		// The press starts the contact picker for a result, which is then fed straight back.
		ShadowActivity.IntentForResult pick = shadowOf(tell).getNextStartedActivityForResult();
		assertEquals(ContactsActivityPopup.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(tell).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("uri", SipUri.create(number, "", "Friend", "")));
		// The screen stays open after each pick.
		assertFalse(tell.isFinishing());
	}
}
