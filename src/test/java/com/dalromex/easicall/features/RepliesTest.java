/*
 * Drives each web-service client of the app against the launcher's web server and checks how it
 * reads both normal and malformed replies. Every callback adds to one blocking queue. next() takes
 * the answers in order, waiting up to 40 seconds for each, so an assertion reads the answer to the
 * request just before it. Each failNext call comes right before the request whose reply it shapes.
 */
package com.dalromex.easicall.features;

import static org.junit.Assert.assertEquals;

import com.dalromex.easicall.AppLauncher;
import com.dalromex.easicall.features.profile.MyProfileManager;
import com.dalromex.easicall.features.profile.UserProfile;
import com.dalromex.easicall.features.rates.RateEntries;
import com.dalromex.easicall.features.rates.RatesProvider;
import com.dalromex.easicall.features.recomend.IRecomendationProvider;
import com.dalromex.easicall.features.recomend.RecomendationProvider;
import com.dalromex.easicall.features.resources.ResourceGeter;
import com.dalromex.easicall.features.search.FoundUser;
import com.dalromex.easicall.features.search.IUserSearch;
import com.dalromex.easicall.features.search.UserSearch;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.WebServer;

/**
 * How the app reads the replies of the rates, search, recommendation, text and profile services,
 * the odd ones included.
 */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

	private final AppLauncher mLauncher = new AppLauncher();
	/**
	 * A blocking queue lets next() wait for answers that the callbacks deliver later.
	 */
	private final BlockingQueue<Object> mAnswers = new LinkedBlockingQueue<Object>();

	@After
	public void tearDown() {
		mLauncher.stop();
	}

	@Test
	public void eachServicesReplyIsReadByItsRules() throws Exception {
		// The login and password of this account are used again by the profile calls at the end.
		mLauncher.signedUp("48600100333", "4800333", "pass-333");
		WebServer web = mLauncher.web();

		RatesProvider rates = new RatesProvider(RuntimeEnvironment.getApplication());
		rates.setRatesProvider(mAnswers::add);
		// The second call-rate row has no "r". The expected "1 0" shows that the first row is kept
		// and that the SMS rates after it are dropped.
		web.failNext("rates.ashx", "{\"cr\":[{\"d\":\"Poland\",\"r\":\"0.03\"},{\"d\":\"Poland mobile\"}],\"sr\":[{\"d\":\"Poland\",\"r\":\"1\"}]}");
		rates.provideCountryRates("48");
		RateEntries entries = (RateEntries) next();
		// A row without its rate ends the reading: the SMS rates after it are not read.
		assertEquals("1 0", entries.getCallRatesList().size() + " " + entries.getSmsRatesList().size());
		// With no "cr" key at all, the call list is empty and the SMS rate is still read, giving
		// "0 1".
		web.failNext("rates.ashx", "{\"sr\":[{\"d\":\"Poland\",\"r\":\"0.07\"}]}");
		rates.provideCountryRates("48");
		entries = (RateEntries) next();
		assertEquals("0 1", entries.getCallRatesList().size() + " " + entries.getSmsRatesList().size());

		UserSearch search = new UserSearch(new IUserSearch() {
			public void onUsersFound(ArrayList<FoundUser> users) {
				mAnswers.add(users);
			}

			public void onError() {
				mAnswers.add("error");
			}

			public void onUpdateView() {
			}
		});
		// The array holds a user whose "fn" is the text NULL, a bare number, and an object with
		// only "fn". The expected result is two users: NULL becomes an empty first name, the
		// number is skipped, and the missing login becomes -1.
		web.failNext("search.ashx", "[{\"l\":4800661,\"fe\":\"0\",\"fn\":\"NULL\",\"ln\":\"Kowal\"},7,{\"fn\":\"Jan\"}]");
		search.search("kowal");
		@SuppressWarnings("unchecked")
		ArrayList<FoundUser> users = (ArrayList<FoundUser>) next();
		assertEquals("2: 4800661 '' Kowal, -1 Jan", users.size() + ": " + users.get(0).getLogin() + " '" + users.get(0).getFirstName()
				+ "' " + users.get(0).getLastName() + ", " + users.get(1).getLogin() + " " + users.get(1).getFirstName());
		// An object where an array belongs yields an empty list, not onError.
		web.failNext("search.ashx", "{\"l\":1}");
		search.search("kowal");
		assertEquals(Collections.emptyList(), next());
		search.destroy();

		RecomendationProvider reco = new RecomendationProvider();
		reco.setRecomendationProvider(new IRecomendationProvider() {
			public void onWhoRecomendsResponse(String type, String value) {
				mAnswers.add(type + " " + value);
			}

			public void onRecomenderSetResponse(String code) {
				mAnswers.add("set " + code);
			}

			public void onRecomenderAlreadySet(String value) {
				mAnswers.add("already " + value);
			}
		});
		// Three calls are made here, but only two reco.ashx requests are logged below, so one of
		// these calls never reaches the server. The first answer taken is "set 404".
		reco.setRecomenderFromPhonenumber("486001");
		reco.setRecomenderFromPhonenumber("48600100999");
		assertEquals("set 404", next());
		// Reply 426 is reported as a recommender already set, echoing the number that was asked
		// for.
		web.failNext("reco.ashx", "426");
		reco.setRecomenderFromPhonenumber("48600100999");
		assertEquals("already 48600100999", next());
		assertEquals(2, Collections.frequency(web.getRequestLog(), "reco.ashx"));

		ResourceGeter texts = new ResourceGeter();
		texts.setResourceProvider(mAnswers::add);
		// An unknown key gives an empty string, not an error.
		texts.provideStringResource("none", "en-US");
		assertEquals("", next());
		web.failNext("res.ashx", "Invite and earn");
		texts.provideStringResource("tf", "en-US");
		assertEquals("Invite and earn", next());

		// Only "fn" and "ln" are present in this URL-encoded body.
		web.failNext("profile.ashx", URLEncoder.encode("{\"fn\":\"Anna\",\"ln\":\"Nowak\"}", "UTF-8"));
		UserProfile profile = new UserProfile(new MyProfileManager().getProfile("4800333", "pass-333"));
		// A profile missing any of its keys is read as empty.
		assertEquals("", profile.getFirtsName() + profile.getLastname());
		// A body other than the expected answer makes setProfile return 0.
		web.failNext("pd.ashx", "busy");
		assertEquals(0, new MyProfileManager().setProfile("Anna", "Nowak", "NULL"));
	}

	/**
	 * Throwing here makes a missing callback fail with "no answer", instead of failing later with
	 * a cast or null error.
	 */
	private Object next() throws InterruptedException {
		Object answer = mAnswers.poll(40, TimeUnit.SECONDS);
		if (answer == null) {
			throw new AssertionError("no answer");
		}
		return answer;
	}
}
