// Stand-in for Google Play services' LeaderboardScore: a player's score and its rank when loaded.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
	private final long m_rank;
	private final long m_rawScore;
	private final Player m_scoreHolder;

	LeaderboardScore(long rank, long rawScore, Player scoreHolder)
	{
		m_rank = rank;
		m_rawScore = rawScore;
		m_scoreHolder = scoreHolder;
	}

	public long getRank()
	{
		return m_rank;
	}

	public long getRawScore()
	{
		return m_rawScore;
	}

	public String getDisplayScore()
	{
		// Plain digits here; the real score is formatted as the leaderboard is set up.
		return String.valueOf(m_rawScore);
	}

	public Player getScoreHolder()
	{
		return m_scoreHolder;
	}
}
