package org.nordemex.NmgGameCenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgPopupView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * The engine callbacks are shadowed so each call is recorded as a string, and tests compare those
 * strings in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgGameCenterTest.ShadowCallbacks.class)
public class NmgGameCenterTest
{
	/**
	 * This is a blocking queue so next() can wait for callbacks from worker threads. It is shared
	 * by every test and cleared in start().
	 */
	static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	/** Records the engine's callbacks (native: the engine's stand-in answers nothing). */
	@Implements(NmgGameCenter.StatusCallbacks.class)
	public static class ShadowCallbacks
	{
		/**
		 * A null player is written as "null", so a callback for an unknown id still shows in the
		 * record.
		 */
		static String player(NmgGameCenter.Player p) { return (p == null) ? "null" : p.id + " " + p.alias; }
		static String achievement(NmgGameCenter.Achievement a) { return (a == null) ? "null" : a.id + " " + a.name + " " + a.progress; }

		@Implementation
		protected static void AuthenticationStatusChanged(int status) { calls.add("status " + status); }
		@Implementation
		protected static void RequestPlayerPhotoCallback(NmgGameCenter.Player player) { calls.add("photo " + player(player)); }
		@Implementation
		protected static void LoadLocalPlayerDataCallback(NmgGameCenter.Player player, String token) { calls.add("local " + player(player) + " " + token); }
		@Implementation
		protected static void RequestAchievementsCallback(NmgGameCenter.Achievement[] achievements)
		{
			List<String> out = new ArrayList<>();
			for (NmgGameCenter.Achievement a : achievements) out.add(achievement(a));
			calls.add("achievements " + out);
		}
		@Implementation
		protected static void SubmitAchievementCallback(String id, NmgGameCenter.Achievement achievement) { calls.add("submitted " + id + " " + achievement(achievement)); }
		/**
		 * Only the first leaderboard and the count are recorded. An empty array would throw here,
		 * so the test that calls RequestLeaderboards adds a leaderboard first.
		 */
		@Implementation
		protected static void RequestLeaderboardsCallback(NmgGameCenter.Leaderboard[] leaderboards) { calls.add("leaderboards " + leaderboards[0].id + " " + leaderboards[0].title + " of " + leaderboards.length); }
		@Implementation
		protected static void RequestLeaderboardEntriesCallback(int id, int rank, int score, String text, NmgGameCenter.LeaderboardEntry[] entries)
		{
			List<String> out = new ArrayList<>();
			// Each entry is written as rank, alias and formatted score, e.g. "2 Bob 700".
			for (NmgGameCenter.LeaderboardEntry e : entries) out.add(e.rank + " " + e.player.alias + " " + e.formattedScore);
			calls.add("entries " + id + " " + rank + " " + score + " " + text + " " + out);
		}
		@Implementation
		protected static void SubmitScoreCallback(String leaderboard, boolean success) { calls.add("score " + leaderboard + " " + success); }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private Activity m_activity;
	private final NmgGameCenter m_center = new NmgGameCenter();

	@Before
	public void start()
	{
		// Games.reset() is static, so what it clears outlives the test object. It runs both before
		// and after each test.
		Games.reset();
		calls.clear();
		// The token task runs as it is started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_activity = m_controller.get();
	}

	@After
	public void stop()
	{
		// The center is torn down and popups from failed sign-ins are hidden before the activity
		// is destroyed, so neither carries into the next test.
		m_center.Deinitialise();
		NmgPopupView.HidePopupView(m_activity);
		Games.reset();
		m_controller.pause().stop().destroy();
	}

	/** The callbacks so far, once the main thread has run what was posted to it. */
	private static List<String> drain()
	{
		// Under Robolectric's paused looper, callbacks posted to the main thread run only when it
		// is idled. Without this, drain() would miss them.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		// Empties the queue, so each drain sees only the callbacks since the previous one.
		calls.drainTo(out);
		return out;
	}

	/** The next callback from a worker thread. */
	private static String next() throws InterruptedException
	{
		// Entry requests answer from a worker thread, which idling the main looper does not run.
		// After 10 seconds a missing callback fails the test instead of hanging it.
		String call = calls.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", call);
		return call;
	}

	private void assertResolutionStarted(int requestCode, String action)
	{
		// Each call consumes the next started activity. If none was started this throws a
		// NullPointerException.
		ShadowActivity.IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(action, started.intent.getAction());
	}

	private void signedIn()
	{
		// The player is signed into Games before connecting, so RequestAuthentication takes the
		// silent path with no sign-in screen.
		Games.signInPlayer("player@example.com", "p0", "Me");
		assertTrue(m_center.Initialise(m_activity));
		m_center.RequestAuthentication();
		// These are the statuses of a successful silent connect, in this order.
		assertEquals(List.of("status 2", "status 4", "status 6"), drain());
	}

	@Test
	public void initialiseCreatesTheGooglePlayProvider()
	{
		assertTrue(m_center.Initialise(m_activity));
		assertEquals(List.of("status 2"), drain());
		assertTrue(m_center.IsFeatureSupported(NmgGameCenter.SUPPORTED_GAMECENTER));
		assertFalse(m_center.IsFeatureSupported(NmgGameCenter.SUPPORTED_CHALLENGES));
		// Registered for activity results: it takes the games screen's.
		assertTrue(NmgActivityEventsBroadcast.onActivityResult(m_activity, 65281, Activity.RESULT_OK, null));
	}

	@Test
	public void silentSignInConnectsTheSignedInPlayerAndClearSignsOut()
	{
		signedIn();
		// A silent sign-in must not start any screen.
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());

		m_center.ClearAuthentication();
		assertEquals(List.of("status 2"), drain());
		// Signed out of Games: connecting again needs the sign-in screen.
		m_center.RequestAuthentication();
		assertEquals(List.of("status 4", "status 2"), drain());
		// 9001 is the sign-in screen's request code. Its result is fed back through
		// onActivityResult in the interactive test.
		assertResolutionStarted(9001, GoogleApiClient.ACTION_SIGN_IN);
	}

	@Test
	public void interactiveSignInGoesThroughTheSignInScreen()
	{
		assertTrue(m_center.Initialise(m_activity));
		m_center.PresentAuthenticationLogin();
		assertEquals(List.of("status 2", "status 4", "status 2"), drain());
		assertResolutionStarted(9001, GoogleApiClient.ACTION_SIGN_IN);

		// The user signs in on that screen, which answers OK.
		Games.signInPlayer("player@example.com", "p0", "Me");
		// Returns true when the center takes the result for its own request code.
		assertTrue(NmgActivityEventsBroadcast.onActivityResult(m_activity, 9001, Activity.RESULT_OK, null));
		assertEquals(List.of("status 4", "status 6"), drain());
	}

	/**
	 * Each attempt starts a new sign-in screen, so every call consumes one started activity.
	 */
	private void failSignIn(int resultCode)
	{
		m_center.PresentAuthenticationLogin();
		drain();
		assertResolutionStarted(9001, GoogleApiClient.ACTION_SIGN_IN);
		assertTrue(NmgActivityEventsBroadcast.onActivityResult(m_activity, 9001, resultCode, null));
	}

	@Test
	public void aFailedSignInShowsTheErrorAndACancelledOneStaysSignedOut()
	{
		assertTrue(m_center.Initialise(m_activity));
		// For RESULT_FIRST_USER the dialog shows the general failure text with the network note
		// appended. For RESULT_NETWORK_FAILURE, below, it shows only the note.
		failSignIn(Activity.RESULT_FIRST_USER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Google Play services problem", shadowOf(dialog).getTitle().toString());
		assertEquals("Google Play services could not sign you in.\n\nConnecting to Google Play services needs a network connection.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		failSignIn(GamesActivityResultCodes.RESULT_NETWORK_FAILURE);
		assertEquals("Connecting to Google Play services needs a network connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A sign-in that fails with a dialog reports no status.
		assertEquals(List.of(), drain());

		failSignIn(Activity.RESULT_CANCELED);
		// A cancelled sign-in reports status 3 instead.
		assertEquals(List.of("status 3"), drain());
	}

	@Test
	public void playerDataAndPhotosComeFromTheSignedInPlayer()
	{
		signedIn();
		// LoadLocalPlayerData answers with the token stored for this account and the games scope.
		GoogleAuthUtil.putToken("player@example.com", "oauth2:https://www.googleapis.com/auth/games", "token-1");

		m_center.LoadLocalPlayerData();
		assertEquals(List.of("local p0 Me token-1"), drain());
		assertTrue(m_center.RequestPhotosForPlayers(new String[] { "p0", "p9" }));
		// An unknown id still gets a callback, with a null player, so every requested id is
		// answered.
		assertEquals(List.of("photo p0 Me", "photo null"), drain());

		m_center.ClearAuthentication();
		// Once signed out this returns false.
		assertFalse(m_center.RequestPhotosForPlayers(new String[] { "p0" }));
	}

	@Test
	public void achievementsAreListedAndAStandardOneUnlocksAtFullProgress()
	{
		// The last argument is the step count: 0 gives the standard achievement and 8 the
		// incremental one.
		Achievements.addAchievement("ach.win", "Win", 0);
		Achievements.addAchievement("ach.steps", "Steps", 8);
		signedIn();

		assertTrue(m_center.RequestAchievements());
		// Progress is reported as a percentage, out of 100.
		assertEquals(List.of("achievements [ach.win Win 0.0, ach.steps Steps 0.0]"), drain());
		// Under 100 nothing is unlocked, though the progress is answered back.
		assertTrue(m_center.SubmitAchievement("ach.win", 50.0f));
		assertEquals(List.of("submitted ach.win ach.win Win 50.0"), drain());
		assertTrue(m_center.SubmitAchievement("ach.win", 100.0f));
		assertEquals(List.of("submitted ach.win ach.win Win 100.0"), drain());
		assertTrue(m_center.RequestAchievements());
		assertEquals(List.of("achievements [ach.win Win 100.0, ach.steps Steps 0.0]"), drain());

		m_center.DisplayGameCenterView();
		// The games view opens the achievements screen under request code 65281, the code the
		// activity-result check in the first test uses.
		assertResolutionStarted(65281, Achievements.ACTION_VIEW_ACHIEVEMENTS);
	}

	@Test
	public void anIncrementalAchievementGetsTheStepsOfTheProgressGained()
	{
		Achievements.addAchievement("ach.steps", "Steps", 8);
		signedIn();

		// 50% of 8 steps sends 4 steps.
		assertTrue(m_center.SubmitAchievement("ach.steps", 50.0f));
		assertEquals(List.of("submitted ach.steps ach.steps Steps 50.0"), drain());
		assertTrue(m_center.RequestAchievements());
		assertEquals(List.of("achievements [ach.steps Steps 50.0]"), drain());
		// Less than a step more, or an unknown achievement: nothing is sent.
		assertTrue(m_center.SubmitAchievement("ach.steps", 55.0f));
		assertTrue(m_center.SubmitAchievement("ach.none", 100.0f));
		// 55% is 5% more than 50%, which is 0.4 of one step out of 8. That is under a step, so the
		// callback carries a null achievement.
		assertEquals(List.of("submitted ach.steps null", "submitted ach.none null"), drain());
	}

	@Test
	public void leaderboardsAreListedAndScoresSubmitted()
	{
		Leaderboards.addLeaderboard("lb.high", "High scores");
		signedIn();

		assertTrue(m_center.RequestLeaderboards());
		assertEquals(List.of("leaderboards lb.high High scores of 1"), drain());
		assertTrue(m_center.SubmitScore("lb.high", 500));
		// An unknown leaderboard still gets a callback, with success false.
		assertTrue(m_center.SubmitScore("lb.none", 500));
		assertEquals(List.of("score lb.high true", "score lb.none false"), drain());
	}

	@Test
	public void theThreeEntryRequestsPageTheLeaderboard() throws Exception
	{
		Leaderboards.addLeaderboard("lb.high", "High scores");
		Leaderboards.addScore("lb.high", "p1", "Ann", 900);
		Leaderboards.addScore("lb.high", "p2", "Bob", 700);
		Leaderboards.addScore("lb.high", "p3", "Cid", 300);
		Leaderboards.addScore("lb.high", "p4", "Dee", 100);
		signedIn();
		// The signed-in player "Me" scores 500, which ranks third, between Bob and Cid.
		m_center.SubmitScore("lb.high", 500);
		drain();

		// As the engine passes them: request id, leaderboard, max results, time span (all time), collection.
		assertTrue(m_center.RequestTopLeaderboardEntries(1, "lb.high", 2, 2, 0));
		// The fields are: request id, the player's rank 3, score 500, its text "500", then the
		// page.
		assertEquals("entries 1 3 500 500 [1 Ann 900, 2 Bob 700]", next());
		assertTrue(m_center.RequestPlayerCenteredLeaderboardEntries(2, "lb.high", 3, 2, 0));
		// With 3 results, the player-centred page puts Me in the middle.
		assertEquals("entries 2 3 500 500 [2 Bob 700, 3 Me 500, 4 Cid 300]", next());
		// The page after request 1's (direction 0) replaces it.
		assertTrue(m_center.RequestSurroundingLeaderboardEntries(1, 0, "lb.high", 2, 2, 0, 0));
		assertEquals("entries 1 3 500 500 [3 Me 500, 4 Cid 300]", next());

		// Once removed, request 1 has no cached page to move from, so the surrounding request
		// returns false.
		m_center.RemoveCachedLeaderboardEntriesRequest(1);
		assertFalse(m_center.RequestSurroundingLeaderboardEntries(1, 0, "lb.high", 2, 2, 0, 0));
	}

	@Test
	public void deinitialiseDisconnectsAndStopsListening()
	{
		signedIn();
		// Deinitialise reports status 2 once and stops taking the games screen's activity results.
		m_center.Deinitialise();
		assertEquals(List.of("status 2"), drain());
		assertFalse(NmgActivityEventsBroadcast.onActivityResult(m_activity, 65281, Activity.RESULT_OK, null));
		assertFalse(m_center.IsFeatureSupported(NmgGameCenter.SUPPORTED_GAMECENTER));
	}
}
