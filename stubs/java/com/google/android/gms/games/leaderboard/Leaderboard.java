// Stand-in for Google Play services' Leaderboard: a leaderboard's id and display name.
package com.google.android.gms.games.leaderboard;

public class Leaderboard
{
	private final String m_leaderboardId;
	private final String m_displayName;

	Leaderboard(String leaderboardId, String displayName)
	{
		m_leaderboardId = leaderboardId;
		m_displayName = displayName;
	}

	public String getLeaderboardId()
	{
		return m_leaderboardId;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}
}
