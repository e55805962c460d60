// Stand-in for Google Play services' LeaderboardScoreBuffer: a page of a leaderboard's scores,
// remembering which leaderboard and where the page starts so more can be loaded next to it.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends AbstractDataBuffer<LeaderboardScore>
{
	final String m_leaderboardId;
	final int m_start;

	LeaderboardScoreBuffer(String leaderboardId, int start, List<LeaderboardScore> scores)
	{
		super(scores);
		m_leaderboardId = leaderboardId;
		m_start = start;
	}
}
