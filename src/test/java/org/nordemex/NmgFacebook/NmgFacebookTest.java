package org.nordemex.NmgFacebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessTokenSource;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.internal.AttributionIdentifiers;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** No Facebook server is reachable: the SDK's web dialogs get the network's host-lookup error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgFacebookTest.ShadowNmgFacebook.class)
public class NmgFacebookTest
{
	/** Records the engine callbacks. */
	@Implements(NmgFacebook.class)
	public static class ShadowNmgFacebook
	{
		/**
		 * Graph request callbacks can arrive off the main thread while waitFor reads the list,
		 * hence the synchronized list.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected static void DialogCallback(int errorID, long dialogObj, String errorJSON) { calls.add("dialog " + errorID + " " + dialogObj + " " + errorJSON); }

		@Implementation
		protected static void OpenGraphCallback(int errorID, long requestObj, String errorJSON) { calls.add("opengraph " + errorID + " " + requestObj); }

		@Implementation
		protected static void PermissionsRequestCallback(int errorID, long obj, String errorJSON) { calls.add("permissions " + errorID + " " + obj + " " + errorJSON); }

		@Implementation
		protected static void RequestCallback(int errorID, long requestObj, String errorJSON) { calls.add("request " + errorID + " " + requestObj + " " + errorJSON); }

		@Implementation
		protected static void RequestInviteCallback(int errorID, long inviteObj, String errorJSON) { calls.add("invite " + errorID + " " + inviteObj + " " + errorJSON); }
	}

	/** The Facebook app on a debug emulator: the protocol versions and the attribution ids it publishes. */
	public static class FacebookApp extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c;
			// "/versions" answers the protocol version query; every other path gets the
			// attribution row.
			if (uri.getPath().equals("/versions"))
			{
				c = new MatrixCursor(new String[] { "version" });
				c.addRow(new Object[] { 20130618 });
			}
			else
			{
				c = new MatrixCursor(new String[] { "aid", "androidid", "limit_tracking" });
				// "advertiser" is what GetAdvertiserId returns in invitesInstallAndAdvertiserId.
				c.addRow(new Object[] { "attribution", "advertiser", "false" });
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The description given to onReceivedError; it comes back as the value in the error JSON.
	 */
	private static final String NO_NETWORK = "net::ERR_NAME_NOT_RESOLVED";
	private static final String[] READ = { "public_profile" };

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private NmgFacebook m_facebook;

	@Before
	public void setUp()
	{
		ShadowNmgFacebook.calls.clear();
		// Granted before the activity starts, so every SDK call in a test runs with it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_facebook = new NmgFacebook();
	}

	@After
	public void tearDown() throws ReflectiveOperationException
	{
		m_facebook.ClearSession();
		m_facebook.Deinitialise();
		m_controller.pause().stop().destroy();
		// The SDK keeps the first application context it sees and the device ids it fetched; each
		// test has a new application.
		Field staticContext = Session.class.getDeclaredField("staticContext");
		staticContext.setAccessible(true);
		staticContext.set(null, null);
		Field identifiers = AttributionIdentifiers.class.getDeclaredField("recentlyFetchedIdentifiers");
		identifiers.setAccessible(true);
		identifiers.set(null, null);
	}

	/** A login this device kept from an earlier run, in the SDK's token cache. */
	private static void cachedLogin()
	{
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "token-from-an-earlier-login");
		// 3600000 ms is one hour, so the cached token is still valid and the session opens without
		// a login.
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000L));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putPermissions(token, List.of(READ));
		TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
	}

	private void initialiseLoggedIn()
	{
		cachedLogin();
		// "1234" is the app id; it shows up as client_id in the login URL.
		m_facebook.Initialise("1234", READ, false, m_controller.get(), null);
		idle();
		assertTrue(m_facebook.LoggedIn());
		// Drops the "dialog 0 0 " of the cached open, so a test only sees its own callbacks.
		ShadowNmgFacebook.calls.clear();
	}

	private static void installFacebookApp()
	{
		ShadowBuild.setBrand("generic");
		// The generic brand and the debuggable flag together stand for the debug emulator the
		// class comment names; the SDK only takes the package as the Facebook app with both set.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.Platform");
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(platform);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(platform, filter);
		FacebookApp app = Robolectric.setupContentProvider(FacebookApp.class, "com.facebook.katana.provider.PlatformProvider");
		// One provider instance answers both authorities; query tells them apart by path.
		ShadowContentResolver.registerProviderInternal("com.facebook.katana.provider.AttributionIdProvider", app);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String callStart) throws InterruptedException
	{
		// Callbacks come through background work and the main looper, so this polls both for up to
		// 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowNmgFacebook.calls.stream().noneMatch(c -> c.startsWith(callStart)))
		{
			assertTrue("no " + callStart + " in " + ShadowNmgFacebook.calls, System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	private static WebView find(View v)
	{
		if (v instanceof WebView)
		{
			return (WebView) v;
		}
		// Depth-first: the first WebView found wins; null if the tree has none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			WebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null)
			{
				return w;
			}
		}
		return null;
	}

	/** The web view of the SDK's dialog on screen. */
	private static WebView webDialog()
	{
		// Fails early if the latest dialog isn't the SDK's web dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The page of the dialog can't load: the host lookup fails, as it does without a network. */
	private static void noNetwork(WebView w)
	{
		shadowOf(w).getWebViewClient().onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, NO_NETWORK, shadowOf(w).getLastLoadedUrl());
		idle();
	}

	/** Runs the SDK's login activity the session started, and hands its result back. */
	private String runLoginActivity(boolean userCloses)
	{
		ShadowActivity.IntentForResult started = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		// The login activity is given this app as its caller, as if it had been started for result
		// by it.
		shadowOf(login.get()).setCallingPackage(m_controller.get().getPackageName());
		login.setup();
		WebView w = webDialog();
		String url = shadowOf(w).getLastLoadedUrl();
		if (userCloses)
		{
			// The back press closes the dialog, which the SDK reports as a cancel.
			ShadowDialog.getLatestDialog().onBackPressed();
			idle();
		}
		else
		{
			noNetwork(w);
		}
		assertTrue(login.get().isFinishing());
		// The login activity's result code and intent go back to the activity that started it.
		shadowOf(m_controller.get()).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		idle();
		return url;
	}

	/** The Facebook app takes the dialog the SDK started, completes it and returns. */
	private void facebookAppCompletes()
	{
		ShadowActivity.IntentForResult started = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", started.intent.getPackage());
		// The result carries the request's own extras back, as the app returns them.
		shadowOf(m_controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(started.intent.getExtras()));
		idle();
	}

	@Test
	public void loginRunsTheLoginActivityAndReportsItsResult()
	{
		m_facebook.Initialise("1234", READ, false, m_controller.get(), null);
		idle();
		assertFalse(m_facebook.LoggedIn());
		assertEquals(List.of(), ShadowNmgFacebook.calls);

		m_facebook.Login(7);
		idle();
		assertTrue(runLoginActivity(false).contains("client_id=1234"));
		// The failed login comes back as errorID 5, the shape GetErrorDictionary gives an
		// authorization error other than the missing-URL one.
		assertEquals(List.of("dialog 5 7 {\"\\\"FBErrorCategoryPermissions\\\"\":\"" + NO_NETWORK + "\"}"), ShadowNmgFacebook.calls);
		assertFalse(m_facebook.LoggedIn());
	}

	@Test
	public void initialiseOpensTheCachedSessionOrRestoresTheSavedOne()
	{
		cachedLogin();
		Bundle saved = new Bundle();
		m_facebook.Initialise("1234", READ, false, m_controller.get(), saved);
		idle();
		assertTrue(m_facebook.LoggedIn());
		assertEquals("token-from-an-earlier-login", m_facebook.GetActiveSessionAccessToken());
		// Opening the cached session reports success with object 0 and an empty error.
		assertEquals(List.of("dialog 0 0 "), ShadowNmgFacebook.calls);

		// The activity's stop saves the session into the state Initialise was given; Initialise with it
		// restores that session, already open.
		m_controller.pause().stop();
		m_facebook.Deinitialise();
		// Deinitialise leaves no active session.
		assertNull(m_facebook.GetActiveSessionAccessToken());
		m_facebook.Initialise("1234", READ, false, m_controller.get(), saved);
		m_controller.restart().resume();
		idle();
		assertTrue(m_facebook.LoggedIn());
		assertEquals(List.of("dialog 0 0 "), ShadowNmgFacebook.calls);

		m_facebook.Logout();
		idle();
		assertFalse(m_facebook.LoggedIn());
		// Login's listener, still on the restored session, and the long-lived one the start attached.
		assertEquals(List.of("dialog 0 0 ", "dialog 3 0 ", "dialog 3 -1 "), ShadowNmgFacebook.calls);
		// Logout also removes the token from the cache.
		assertNull(new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).load().getString(TokenCachingStrategy.TOKEN_KEY));
	}

	@Test
	public void newPermissionsForReadAndForPublishReport()
	{
		initialiseLoggedIn();
		// The read request fails on the network (5); the publish one below is closed by the user
		// (3, "{}").
		m_facebook.RequestNewPermissions(new String[] { "user_friends" }, "FBSessionDefaultAudienceFriends", true, 9);
		assertTrue(runLoginActivity(false).contains("scope=user_friends"));

		m_facebook.RequestNewPermissions(new String[] { "publish_actions" }, "FBSessionDefaultAudienceOnlyMe", false, 10);
		String url = runLoginActivity(true);
		assertTrue(url, url.contains("scope=publish_actions") && url.contains("default_audience=only_me"));

		assertEquals(List.of("permissions 5 9 {\"\\\"FBErrorCategoryPermissions\\\"\":\"" + NO_NETWORK + "\"}", "permissions 3 10 {}"), ShadowNmgFacebook.calls);
		// Failed permission requests leave the session logged in.
		assertTrue(m_facebook.LoggedIn());
	}

	@Test
	public void shareUsesTheFacebookAppElseTheFeedDialog()
	{
		initialiseLoggedIn();
		Bundle params = new Bundle();
		params.putString("name", "Level 3");
		params.putString("link", "http://example.org/l3");

		// Without the Facebook app the share falls back to the feed web dialog; its network error
		// is reported as errorID 2.
		m_facebook.PresentShareDialog(params, 11);
		idle();
		WebView feed = webDialog();
		assertTrue(shadowOf(feed).getLastLoadedUrl().contains("dialog/feed"));
		noNetwork(feed);

		installFacebookApp();
		// With the app installed the share goes to it, and its completion is reported as 0.
		m_facebook.PresentShareDialog(params, 12);
		facebookAppCompletes();
		assertEquals(List.of("dialog 2 11 {\"\\\"error\\\"\":\"" + NO_NETWORK + "\"}", "dialog 0 12 "), ShadowNmgFacebook.calls);
	}

	@Test
	public void theFeedDialogOfACallFromTheEnginesThreadIsShown() throws InterruptedException
	{
		initialiseLoggedIn();
		Bundle params = new Bundle();
		params.putString("name", "Level 3");
		Thread engine = new Thread(() -> m_facebook.PresentShareDialog(params, 15));
		engine.start();
		engine.join();
		// The dialog is shown on the main thread, so it only appears once the main looper runs.
		idle();
		assertTrue(shadowOf(webDialog()).getLastLoadedUrl().contains("dialog/feed"));
	}

	@Test
	public void webAndOpenGraphDialogsReport()
	{
		initialiseLoggedIn();
		m_facebook.PresentDialog("apprequests", new Bundle(), 13);
		assertTrue(shadowOf(webDialog()).getLastLoadedUrl().contains("dialog/apprequests"));
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();

		// False until the Facebook app is installed.
		assertFalse(m_facebook.CanPresentOpenGraphShareDialog());
		installFacebookApp();
		assertTrue(m_facebook.CanPresentOpenGraphShareDialog());
		Bundle params = new Bundle();
		params.putString("nameSpace", "game");
		params.putString("action", "complete");
		params.putString("targetType", "level");
		params.putString("title", "Level 3");
		m_facebook.PresentOpenGraphShareDialog(params, 14);
		facebookAppCompletes();
		assertEquals(List.of("dialog 3 13 {}", "dialog 0 14 "), ShadowNmgFacebook.calls);
	}

	@Test
	public void graphRequestsReportTheNoNetworkError() throws InterruptedException
	{
		initialiseLoggedIn();
		// Graph requests run in the background; each failure is reported as errorID 1.
		m_facebook.Request("me", new Bundle(), "GET", 21, false);
		waitFor("request 1 21 {\"error\":");

		Bundle params = new Bundle();
		params.putString("fb:explicitly_shared", "true");
		m_facebook.PublishOpenGraphAction("game:complete", "me/game:complete", params, new Bundle(), "POST", "", 22);
		// The two calls differ only in the last argument, empty and "101"; both fail without a
		// network.
		m_facebook.PublishOpenGraphAction("game:complete", "me/game:complete", params, new Bundle(), "POST", "101", 23);
		waitFor("opengraph 1 22");
		waitFor("opengraph 1 23");
	}

	@Test
	public void errorDictionaryShapesEachKindOfError()
	{
		Application app = RuntimeEnvironment.getApplication();
		Bundle cancelled = NmgFacebook.GetErrorDictionary(app, null, new FacebookOperationCanceledException());
		Bundle noUrl = NmgFacebook.GetErrorDictionary(app, null, new FacebookAuthorizationException("Couldn't find the URL."));
		Bundle denied = NmgFacebook.GetErrorDictionary(app, null, new FacebookAuthorizationException("denied"));
		Bundle other = NmgFacebook.GetErrorDictionary(app, null, new IllegalStateException("broken"));
		Bundle request = NmgFacebook.GetErrorDictionary(app, new FacebookRequestError(190, "OAuthException", "expired"), null);
		Bundle none = NmgFacebook.GetErrorDictionary(app, null, null);

		// Cancel 3, missing URL 2, other authorization error 5, any other exception 2, request
		// error 1, no error 1.
		assertEquals(List.of(3, 2, 5, 2, 1, 1), List.of(cancelled.getInt("errorID"), noUrl.getInt("errorID"), denied.getInt("errorID"),
								other.getInt("errorID"), request.getInt("errorID"), none.getInt("errorID")));
		assertEquals(List.of("{}", "{\"com.facebook.sdk:InvalidOperationException\":\"NSURLError\"}", "{\"\\\"FBErrorCategoryPermissions\\\"\":\"denied\"}",
							 "{\"\\\"error\\\"\":\"broken\"}", "{\"error\":\"expired\"}", "{}"),
					 List.of(cancelled.getString("errorJSON"), noUrl.getString("errorJSON"), denied.getString("errorJSON"),
							 other.getString("errorJSON"), request.getString("errorJSON"), none.getString("errorJSON")));
	}

	@Test
	public void invitesInstallAndAdvertiserId() throws Exception
	{
		initialiseLoggedIn();
		m_facebook.RequestInvite("Join me", "Play level 3", new Bundle(), 31);
		WebView invite = webDialog();
		assertTrue(shadowOf(invite).getLastLoadedUrl().contains("dialog/apprequests"));
		assertTrue(shadowOf(invite).getLastLoadedUrl().contains("title=Join"));
		noNetwork(invite);
		assertEquals(List.of("invite 2 31 {\"\\\"error\\\"\":\"" + NO_NETWORK + "\"}"), ShadowNmgFacebook.calls);

		// On the main thread the SDK can't ask Google Play services, so the advertiser id comes from
		// the Facebook app's attribution provider.
		installFacebookApp();
		assertEquals("advertiser", m_facebook.GetAdvertiserId());

		// The install is published in the background; the SDK records the attempt.
		m_facebook.PublishInstall("1234");
		long end = System.currentTimeMillis() + 10000;
		// The key is the app id given to PublishInstall followed by "ping".
		while (RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.sdk.attributionTracking", 0).getLong("1234ping", 0) == 0)
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}

	}
}
