// Stand-in for Google Play services' GamesStatusCodes: the status codes the Games stand-ins answer.
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
	/**
	 * The real class gives 3003 to STATUS_ACHIEVEMENT_UNLOCKED.
	 */
	public static final int STATUS_LEADERBOARD_UNKNOWN = 3003;

	private GamesStatusCodes()
	{
	}
}
