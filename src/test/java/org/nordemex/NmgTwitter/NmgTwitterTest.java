package org.nordemex.NmgTwitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import stubs.TwitterServer;
import twitter4j.TwitterObjectFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgTwitterTest.ShadowNmgTwitter.class)
public class NmgTwitterTest
{
	/** Records the engine callbacks; the engine accepts the tokens it is given. */
	@Implements(NmgTwitter.class)
	public static class ShadowNmgTwitter
	{
		/**
		 * Synchronized because callbacks may add entries off the test thread while waitFor reads
		 * the list.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected static void IsSupportedCallback(boolean isSupported) { calls.add("supported " + isSupported); }

		@Implementation
		protected static boolean RequestAccountAccessCallback(int state, int statusCode, String accountName, String token, String tokenSecret)
		{
			calls.add("access " + state + " " + statusCode + " " + accountName + " " + (token != null && tokenSecret != null));
			return true;
		}

		@Implementation
		protected static void TweetCallback(int state) { calls.add("tweet " + state); }

		@Implementation
		protected static void GetUserIsFollowingAccountCallback(int state, int statusCode, boolean following, String screenName)
		{
			calls.add("following " + state + " " + statusCode + " " + following + " " + screenName);
		}

		@Implementation
		protected static void FollowCallback(int state, int statusCode, String screenName) { calls.add("follow " + state + " " + statusCode + " " + screenName); }
	}

	/**
	 * The share screen that installTwitterApp registers and that Tweet must target.
	 */
	private static final ComponentName COMPOSER = new ComponentName("com.twitter.android", "com.twitter.android.Composer");

	private TwitterServer m_server;
	private ActivityController<NmgAppStartUpActivity> m_controller;
	private NmgTwitter m_twitter;

	@Before
	public void setUp() throws Exception
	{
		// The list is static and shared across tests, so each test starts from empty.
		ShadowNmgTwitter.calls.clear();
		m_server = TwitterServer.start();
		m_server.addAccount("player");
		// setup() takes the activity through create, start and resume.
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_twitter = new NmgTwitter();
	}

	@After
	public void tearDown()
	{
		// Deinitialise comes before the activity is destroyed, so nothing pending outlives its
		// host.
		m_twitter.Deinitialise();
		m_controller.pause().stop().destroy();
	}

	/** The official client with its share screen, as installed on the device. */
	private static void installTwitterApp()
	{
		IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(COMPOSER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(COMPOSER, filter);
	}

	private static void waitFor(String call) throws InterruptedException
	{
		// Waits up to 10 s, idling the main looper each round so callbacks posted there can run.
		long end = System.currentTimeMillis() + 10000;
		while (!ShadowNmgTwitter.calls.contains(call))
		{
			assertTrue("no " + call + " in " + ShadowNmgTwitter.calls, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Tokens issued by the stub server, so the user stream and later calls authenticate as
	 * "player".
	 */
	private String[] signedIn()
	{
		String[] tokens = m_server.issueAccessToken("player");
		m_twitter.CreateUserStreamWithAccessTokens(tokens[0], tokens[1], false);
		return tokens;
	}

	@Test
	public void initialiseFindsTheTwitterAppUntilDeinitialise()
	{
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");
		assertFalse(m_twitter.GetSupported());

		installTwitterApp();
		// Support is checked again when the activity resumes, not at install.
		m_controller.pause().stop().restart().resume();
		assertTrue(m_twitter.GetSupported());
		assertEquals(List.of("supported true"), ShadowNmgTwitter.calls);

		m_twitter.Deinitialise();
		assertFalse(m_twitter.GetSupported());
		m_controller.pause().stop().restart().resume();
		// After Deinitialise, a resume neither checks support nor reports it again.
		assertEquals(List.of("supported true"), ShadowNmgTwitter.calls);
	}

	@Test
	public void savedTokensOfTheDeviceAccountAreUsed()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player", "com.twitter.android.auth.login"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");

		// With a token and secret given, access is reported at once as state 5, status 200, and no
		// browser opens.
		assertTrue(m_twitter.RequestAccountAccess("player", "token", "token-secret"));
		assertEquals(List.of("access 5 200 player true"), ShadowNmgTwitter.calls);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(m_controller.get()).getNextStartedActivity());
	}

	@Test
	public void withoutSavedTokensTheOAuthFlowRunsThroughTheBrowser() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("player", "com.twitter.android.auth.login"));
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");

		// Without saved tokens the browser is started later, so the test polls for the started
		// activity.
		assertTrue(m_twitter.RequestAccountAccess("player", null, null));
		ShadowActivity activity = shadowOf(m_controller.get());
		long end = System.currentTimeMillis() + 10000;
		Intent browser;
		while ((browser = activity.getNextStartedActivity()) == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The user signs in on the authorize page; it sends the browser to the callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString() + "&screen_name=player").openConnection();
		// Redirects are not followed so the callback URL can be read from the Location header.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
		// The callback must use the app's scheme so it resolves to the host activity.
		assertEquals("org.nordemex.nmgappstartup", callback.getData().getScheme());
		assertEquals(NmgAppStartUpActivity.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);

		m_controller.newIntent(callback);
		waitFor("access 5 200 player true");
	}

	@Test
	public void tweetGoesToTheTwitterAppAndTheUserStreamReportsIt() throws Exception
	{
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");
		// Without the app, Tweet fails at once and reports state 2.
		assertFalse(m_twitter.Tweet("no app", null, null));
		assertEquals(List.of("tweet 2"), ShadowNmgTwitter.calls);

		installTwitterApp();
		m_controller.pause().stop().restart().resume();
		signedIn();
		assertTrue(m_twitter.Tweet("Level done", "http://example.org/l", null));
		ShadowActivity.IntentForResult post = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		// The result has to come back under this same request code for the module to claim it.
		assertEquals(6367, post.requestCode);
		assertEquals(COMPOSER, post.intent.getComponent());
		// The text and the URL are joined with one space.
		assertEquals("Level done http://example.org/l", post.intent.getStringExtra(Intent.EXTRA_TEXT));

		// The app posts it and returns; the account's user stream reports the new status.
		m_server.post("player", post.intent.getStringExtra(Intent.EXTRA_TEXT));
		// True means the module took the result as its own.
		assertTrue(NmgActivityEventsBroadcast.onActivityResult(m_controller.get(), 6367, Activity.RESULT_OK, null));
		waitFor("tweet 5");
		assertEquals(List.of("tweet 2", "supported true", "tweet 5"), ShadowNmgTwitter.calls);
	}

	/** A post was requested and the user left the share screen without posting. */
	private void postLeftUnsent()
	{
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");
		installTwitterApp();
		m_controller.pause().stop().restart().resume();
		signedIn();
		assertTrue(m_twitter.Tweet("Level done", null, null));
		// A canceled result reports nothing at once, and the post check keeps running.
		assertTrue(NmgActivityEventsBroadcast.onActivityResult(m_controller.get(), 6367, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void aFollowedAccountsStatusIsNotTheUsersPost() throws Exception
	{
		m_server.addAccount("studio");
		postLeftUnsent();
		// The user stream also delivers the statuses of the accounts the user follows.
		NmgTwitter.s_userStreamListener.onStatus(TwitterObjectFactory.createStatus("{\"id\":90,\"text\":\"News\",\"user\":{\"id\":2,\"screen_name\":\"studio\"}}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("supported true"), ShadowNmgTwitter.calls);

		m_server.post("player", "Level done");
		// A later status by the user still ends the check with state 5.
		waitFor("tweet 5");
	}

	@Test
	public void deinitialiseEndsThePendingPostCheck()
	{
		postLeftUnsent();
		// Deinitialise before the check's last try, which would otherwise come after the host activity is gone.
		m_twitter.Deinitialise();
		// Deinitialise ends the pending check and reports state 3.
		assertEquals(List.of("supported true", "tweet 3"), ShadowNmgTwitter.calls);
	}

	@Test
	public void followAndTheFollowingQueryAnswerFromTheServer()
	{
		m_server.addAccount("studio");
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");
		signedIn();

		assertFalse(m_twitter.GetUserIsFollowingAccount("studio"));
		assertTrue(m_twitter.Follow("studio"));
		assertTrue(m_twitter.GetUserIsFollowingAccount("studio"));
		// Following again answers 403, which the code takes as already followed.
		assertTrue(m_twitter.Follow("studio"));
		assertEquals(List.of("following 5 200 false studio", "follow 5 200 studio", "following 5 200 true studio", "follow 5 403 studio"),
					 ShadowNmgTwitter.calls);
	}

	@Test
	public void followErrorsAreReported()
	{
		m_twitter.Initialise(m_controller.get(), "consumer", "consumer-secret");
		// Tokens the server does not know: Follow reports state 4 with status 401.
		m_twitter.CreateUserStreamWithAccessTokens("revoked", "revoked-secret", false);
		assertFalse(m_twitter.Follow("studio"));

		signedIn();
		assertFalse(m_twitter.Follow("nobody"));
		assertFalse(m_twitter.GetUserIsFollowingAccount("nobody"));
		// An unknown account gives status 404 with state 2, for both Follow and the following
		// query.
		assertEquals(List.of("follow 4 401 studio", "follow 2 404 nobody", "following 2 404 false nobody"), ShadowNmgTwitter.calls);
	}
}
