// Stand-in for Google Play services' Games: the Games API, its scope and parts, and the player signed
// in to it. It starts signed out; only a test's call (signInPlayer) signs a player in, as the user
// would on the sign-in screen; signOut signs them out again. reset() (for tests) forgets the player,
// the game's achievements and leaderboards and everything given to them.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Players Players = new Players();

	private static String s_accountName = null;
	private static Player s_player = null;

	private Games()
	{
	}

	/** A test's call: the user signs in to Games with this account as this player. */
	public static synchronized void signInPlayer(String accountName, String playerId, String displayName)
	{
		s_accountName = accountName;
		s_player = new Player(playerId, displayName);
	}

	/** A test's call: back to the start, signed out, with no achievements, leaderboards or scores. */
	public static void reset()
	{
		signOut(null);
		com.google.android.gms.games.achievement.Achievements.reset();
		com.google.android.gms.games.leaderboard.Leaderboards.reset();
	}

	public static synchronized boolean isSignedIn()
	{
		return s_player != null;
	}

	public static synchronized void signOut(GoogleApiClient client)
	{
		s_accountName = null;
		s_player = null;
	}

	public static synchronized String getCurrentAccountName(GoogleApiClient client)
	{
		// Null while disconnected here; the real call requires a connected client.
		return client.isConnected() ? s_accountName : null;
	}

	/** The player signed in on a connected client, or null. */
	public static synchronized Player getPlayer(GoogleApiClient client)
	{
		return client.isConnected() ? s_player : null;
	}

	/** The status of a call: answered for a connected, signed-in client only. */
	public static Status statusFor(Player player)
	{
		return (player != null) ? new Status(GamesStatusCodes.STATUS_OK, "OK") : new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, "Not connected");
	}
}
