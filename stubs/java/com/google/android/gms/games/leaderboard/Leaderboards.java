// Stand-in for Google Play services' Games.Leaderboards. The game has only the leaderboards a test
// adds (addLeaderboard, as the game's console configuration would); a leaderboard holds the scores
// the signed-in player submitted in this run and those a test adds for other players (addScore),
// ranked highest first. Every score counts for every time span and collection. Pages: the top one,
// one centred on the signed-in player, and the one before (page direction 1) or after (0) a loaded page.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Leaderboards
{
	public interface LeaderboardMetadataResult extends Result
	{
		LeaderboardBuffer getLeaderboards();
	}

	/**
	 * The real result also gives the Leaderboard; this one gives the scores only.
	 */
	public interface LoadScoresResult extends Result
	{
		LeaderboardScoreBuffer getScores();
	}

	public interface LoadPlayerScoreResult extends Result
	{
		LeaderboardScore getScore();
	}

	/**
	 * Carries no score data here; the real result also has getScoreData.
	 */
	public interface SubmitScoreResult extends Result
	{
	}

	private static final int PAGE_DIRECTION_PREV = 1;

	/** One answer type for every call: its status and what it loaded. */
	private static final class Answer implements LeaderboardMetadataResult, LoadScoresResult, LoadPlayerScoreResult, SubmitScoreResult
	{
		final Status m_status;
		final Object m_loaded;

		Answer(Status status, Object loaded)
		{
			m_status = status;
			m_loaded = loaded;
		}

		public Status getStatus() { return m_status; }
		public LeaderboardBuffer getLeaderboards() { return (LeaderboardBuffer)m_loaded; }
		public LeaderboardScoreBuffer getScores() { return (LeaderboardScoreBuffer)m_loaded; }
		public LeaderboardScore getScore() { return (LeaderboardScore)m_loaded; }
	}

	// The game's leaderboards (id to display name) and, for each, its scores highest first.
	private static final LinkedHashMap<String, String> s_leaderboards = new LinkedHashMap<String, String>();
	private static final LinkedHashMap<String, List<LeaderboardScore>> s_scores = new LinkedHashMap<String, List<LeaderboardScore>>();

	/** A test's call: the game has this leaderboard. */
	public static synchronized void addLeaderboard(String leaderboardId, String displayName)
	{
		s_leaderboards.put(leaderboardId, displayName);
		s_scores.put(leaderboardId, new ArrayList<LeaderboardScore>());
	}

	/** A test's call: another player's best score on the leaderboard. */
	public static synchronized void addScore(String leaderboardId, String playerId, String displayName, long score)
	{
		putScore(leaderboardId, new Player(playerId, displayName), score);
	}

	public static synchronized void reset()
	{
		s_leaderboards.clear();
		s_scores.clear();
	}

	/** The holder of a score with this player id, or null. */
	public static synchronized Player findScoreHolder(String playerId)
	{
		for (List<LeaderboardScore> scores : s_scores.values())
		{
			for (LeaderboardScore s : scores)
			{
				if (s.getScoreHolder().getPlayerId().equals(playerId))
				{
					return s.getScoreHolder();
				}
			}
		}
		return null;
	}

	public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
	{
		Player player = Games.getPlayer(client);
		List<Leaderboard> loaded = new ArrayList<Leaderboard>();
		synchronized (Leaderboards.class)
		{
			for (String id : s_leaderboards.keySet())
			{
				loaded.add(new Leaderboard(id, s_leaderboards.get(id)));
			}
		}
		return new PendingResult<LeaderboardMetadataResult>(new Answer(Games.statusFor(player), new LeaderboardBuffer((player != null) ? loaded : new ArrayList<Leaderboard>())));
	}

	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int timeSpan, int collection, int maxResults)
	{
		// Any maxResults is taken here; the real call allows 1 to 25 only.
		return page(Games.getPlayer(client), leaderboardId, 0, maxResults);
	}

	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int timeSpan, int collection, int maxResults)
	{
		Player player = Games.getPlayer(client);
		synchronized (Leaderboards.class)
		{
			return page(player, leaderboardId, Math.max(0, indexOf(leaderboardId, player) - (maxResults - 1) / 2), maxResults);
		}
	}

	public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection)
	{
		if (pageDirection == PAGE_DIRECTION_PREV)
		{
			int start = Math.max(0, buffer.m_start - maxResults);
			return page(Games.getPlayer(client), buffer.m_leaderboardId, start, buffer.m_start - start);
		}
		return page(Games.getPlayer(client), buffer.m_leaderboardId, buffer.m_start + buffer.getCount(), maxResults);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int timeSpan, int collection)
	{
		Player player = Games.getPlayer(client);
		synchronized (Leaderboards.class)
		{
			int index = indexOf(leaderboardId, player);
			Status status = s_leaderboards.containsKey(leaderboardId) ? Games.statusFor(player) : unknown();
			return new PendingResult<LoadPlayerScoreResult>(new Answer(status, (index >= 0) ? ranked(leaderboardId, index) : null));
		}
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
	{
		Player player = Games.getPlayer(client);
		synchronized (Leaderboards.class)
		{
			Status status = s_leaderboards.containsKey(leaderboardId) ? Games.statusFor(player) : unknown();
			if (status.isSuccess())
			{
				putScore(leaderboardId, player, score);
			}
			return new PendingResult<SubmitScoreResult>(new Answer(status, null));
		}
	}

	/** Keeps the player's best score, the scores ordered highest first. */
	private static void putScore(String leaderboardId, Player player, long score)
	{
		List<LeaderboardScore> scores = s_scores.get(leaderboardId);
		int index = indexOf(leaderboardId, player);
		if ((index >= 0) && (scores.get(index).getRawScore() >= score))
		{
			return;
		}
		if (index >= 0)
		{
			scores.remove(index);
		}
		int at = 0;
		// Higher always ranks first here; a real leaderboard may be set so that smaller is better.
		while ((at < scores.size()) && (scores.get(at).getRawScore() >= score))
		{
			at++;
		}
		scores.add(at, new LeaderboardScore(0, score, player));
	}

	private static synchronized PendingResult<LoadScoresResult> page(Player player, String leaderboardId, int start, int count)
	{
		if (!s_leaderboards.containsKey(leaderboardId) || (player == null))
		{
			return new PendingResult<LoadScoresResult>(new Answer((player == null) ? Games.statusFor(null) : unknown(), null));
		}
		List<LeaderboardScore> loaded = new ArrayList<LeaderboardScore>();
		for (int i = start; (i < start + count) && (i < s_scores.get(leaderboardId).size()); i++)
		{
			loaded.add(ranked(leaderboardId, i));
		}
		return new PendingResult<LoadScoresResult>(new Answer(Games.statusFor(player), new LeaderboardScoreBuffer(leaderboardId, start, loaded)));
	}

	private static LeaderboardScore ranked(String leaderboardId, int index)
	{
		LeaderboardScore s = s_scores.get(leaderboardId).get(index);
		return new LeaderboardScore(index + 1, s.getRawScore(), s.getScoreHolder());
	}

	/** The player's place in the leaderboard's scores, or -1. */
	private static int indexOf(String leaderboardId, Player player)
	{
		List<LeaderboardScore> scores = s_scores.get(leaderboardId);
		for (int i = 0; (scores != null) && (player != null) && (i < scores.size()); i++)
		{
			if (scores.get(i).getScoreHolder().getPlayerId().equals(player.getPlayerId()))
			{
				return i;
			}
		}
		return -1;
	}

	private static Status unknown()
	{
		return new Status(GamesStatusCodes.STATUS_LEADERBOARD_UNKNOWN, "Unknown leaderboard");
	}
}
