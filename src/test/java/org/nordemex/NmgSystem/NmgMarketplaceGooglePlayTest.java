package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Both shadows record the callbacks of their classes into one list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NmgMarketplaceGooglePlayTest.ShadowServices.class, NmgMarketplaceGooglePlayTest.ShadowApkExpansion.class })
public class NmgMarketplaceGooglePlayTest
{
	// Static so the shadows can reach it. start clears it before each test.
	static final List<String> calls = new ArrayList<>();

	/** Records the engine's callbacks (native: the engine's stand-in answers nothing). */
	@Implements(NmgMarketplaceGooglePlayServices.class)
	public static class ShadowServices
	{
		@Implementation
		protected void AdvertisingIdCallback(String advertisingId, boolean isLimitAdTrackingEnabled) { calls.add("adid " + advertisingId + " " + isLimitAdTrackingEnabled); }

		@Implementation
		protected void AuthenticateCallback(int authStatus, String user) { calls.add(authStatus + " " + user); }
	}

	@Implements(NmgMarketplaceGooglePlayApkExpansion.class)
	public static class ShadowApkExpansion
	{
		@Implementation
		protected void AuthenticateCallback(int authStatus, String responseJSON) { calls.add(authStatus + " " + responseJSON); }
	}

	private ActivityController<NmgAppStartUpActivity> m_activity;
	private Application m_app;
	private final NmgMarketplaceGooglePlayServices m_services = new NmgMarketplaceGooglePlayServices();

	@Before
	public void start()
	{
		calls.clear();
		// The async tasks run as they are started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		m_activity = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_app = m_activity.get().getApplication();
		// As the user (accounts) and the installed store (licence) grant them.
		shadowOf(m_app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS, "com.android.vending.CHECK_LICENSE");
	}

	@After
	public void stop()
	{
		m_services.Deinitialise();
		m_activity.pause().stop().destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initialiseReportsTheAdvertisingId()
	{
		m_services.Initialise(m_activity.get());
		idle();
		assertEquals(1, calls.size());
		// The advertising id is 36 hex digits and dashes, and limit-ad-tracking is false.
		assertTrue(calls.get(0), calls.get(0).matches("adid [0-9a-f-]{36} false"));
	}

	@Test
	public void signInGetsATokenForTheFirstGoogleAccount() throws Exception
	{
		m_services.Initialise(m_activity.get());
		idle();
		// Drops the advertising-id call, so the sign-in callbacks start at index 0.
		calls.clear();
		// No Google account on the device: nothing to sign in with.
		assertFalse(m_services.Authenticate(NmgMarketplaceGooglePlayServices.AUTH_CLIENT_GAME_SERVICES, null));

		shadowOf(AccountManager.get(m_app)).addAccount(new Account("player@example.com", "com.google"));
		assertArrayEquals(new String[] { "player@example.com" }, NmgMarketplaceGooglePlayServices.GetGoogleAccountIds(m_app));
		// The requested scope is "oauth2:" followed by the games scope and the extra scope,
		// separated by spaces. The token must be registered under exactly that string.
		String scope = "oauth2:https://www.googleapis.com/auth/games https://www.googleapis.com/auth/drive.appdata";
		GoogleAuthUtil.putToken("player@example.com", scope, "token-1");

		assertTrue(m_services.Authenticate(NmgMarketplaceGooglePlayServices.AUTH_CLIENT_GAME_SERVICES, new String[] { "https://www.googleapis.com/auth/drive.appdata" }));
		idle();
		// Each call is the status digit, a space, and then the JSON response.
		JSONObject response = new JSONObject(calls.get(0).substring(2));
		assertEquals("2", calls.get(0).substring(0, 1));
		assertEquals("token-1", response.getString("authToken"));
		assertEquals(scope, response.getString("authScope"));

		assertTrue(m_services.Invalidate());
		// Invalidate reports at once, without idle. It gives status 0 with an empty e-mail and
		// token, and keeps the scope.
		assertEquals("0 {\"authStatus\":0,\"authEmail\":\"\",\"authToken\":\"\",\"authScope\":\"" + scope + "\",\"message\":\"invalidated\"}", calls.get(1));
	}

	@Test
	public void aRequestWithNoScopeIsRefusedAndLaterOnesStillRun() throws Exception
	{
		m_services.Initialise(m_activity.get());
		idle();
		calls.clear();
		shadowOf(AccountManager.get(m_app)).addAccount(new Account("player@example.com", "com.google"));

		// Client 0 names no scope, so the request is refused and nothing is reported.
		assertFalse(m_services.Authenticate(0, null));
		// Signed out: the token request fails and says so.
		assertTrue(m_services.Authenticate(NmgMarketplaceGooglePlayServices.AUTH_CLIENT_GOOGLE_PLUS, null));
		idle();
		assertEquals(1, calls.size());
		// Exactly one call is recorded, because the refused request added none.
		assertTrue(calls.get(0), calls.get(0).startsWith("3 {\"authStatus\":3,\"authEmail\":\"player@example.com\",\"authToken\":\"\""));
	}

	@Test
	public void installReferrerIsStoredAndReturnedAsCampaignData() throws Exception
	{
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(m_app.getPackageName());
		referrer.putExtra("referrer", "utm_source=news");
		referrer.putExtra("utm_campaign", "spring");
		// The referrer broadcast reaches a receiver that starts the campaign service.
		m_app.sendBroadcast(referrer);
		idle();

		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(NmgMarketplaceGooglePlayCampaignReceiverService.class.getName(), started.getComponent().getClassName());
		// The service works on a thread named after itself. The test waits up to ten seconds for
		// that thread.
		Robolectric.buildService(NmgMarketplaceGooglePlayCampaignReceiverService.class, started).create().startCommand(0, 1);
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().equals("NmgMarketplaceGooglePlayCampaignReceiverService")) t.join(10000);
		}

		JSONObject data = new JSONObject(NmgMarketplaceGooglePlayServices.GetCampaignData(m_app)).getJSONObject("gpcm");
		assertEquals("utm_source=news", data.getString("referrer"));
		assertEquals("spring", data.getString("utm_campaign"));
		// Only the two extras are stored, and no other fields.
		assertEquals(2, data.length());
	}

	@Test
	public void licenceCheckRunsAndIsRefused()
	{
		NmgMarketplaceGooglePlayApkExpansion apk = new NmgMarketplaceGooglePlayApkExpansion();
		assertTrue(apk.Authenticate(m_activity.get()));
		// Reported synchronously: the callback is in the list without idling.
		assertEquals(List.of("4 { \"authStatus\":4, \"licenseCode\":561 }"), calls);
	}

	@Test
	public void licenceCheckNeedsItsPermission()
	{
		// Without the licence permission, Authenticate fails and no callback fires.
		shadowOf(m_app).denyPermissions("com.android.vending.CHECK_LICENSE");
		assertFalse(new NmgMarketplaceGooglePlayApkExpansion().Authenticate(m_activity.get()));
		assertEquals(List.of(), calls);
	}
}
