// Stand-in for Google Play services' Games.Achievements. The game has only the achievements a test
// adds (addAchievement, as the game's console configuration would), each revealed with no progress;
// a signed-in player's progress is what unlockImmediate and incrementImmediate gave it in this run.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Achievements
{
	public interface LoadAchievementsResult extends Result
	{
		AchievementBuffer getAchievements();
	}

	public interface UpdateAchievementResult extends Result
	{
		String getAchievementId();
	}

	/** The action of the stand-in's achievements screen (a Google Play services screen on a device). */
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	// The game's achievements by id (total steps 0 for a standard one), and each player's steps
	// ("playerId achievementId"); a standard achievement counts one step when unlocked.
	private static final LinkedHashMap<String, Achievement> s_achievements = new LinkedHashMap<String, Achievement>();
	private static final HashMap<String, Integer> s_steps = new HashMap<String, Integer>();

	/** A test's call: the game has this achievement; totalSteps 0 makes it a standard one. */
	public static synchronized void addAchievement(String achievementId, String name, int totalSteps)
	{
		int type = (totalSteps > 0) ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
		s_achievements.put(achievementId, new Achievement(achievementId, name, type, totalSteps, 0, Achievement.STATE_REVEALED));
	}

	public static synchronized void reset()
	{
		s_achievements.clear();
		s_steps.clear();
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		final Player player = Games.getPlayer(client);
		final List<Achievement> loaded = new ArrayList<Achievement>();
		synchronized (Achievements.class)
		{
			for (Achievement a : s_achievements.values())
			{
				if (player == null)
				{
					break;
				}
				int steps = stepsOf(player, a.getAchievementId());
				boolean unlocked = steps >= Math.max(a.getTotalSteps(), 1);
				loaded.add(new Achievement(a.getAchievementId(), a.getName(), a.getType(), a.getTotalSteps(), steps,
						unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
			}
		}
		final AchievementBuffer buffer = new AchievementBuffer(loaded);
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			public Status getStatus() { return Games.statusFor(player); }
			public AchievementBuffer getAchievements() { return buffer; }
		});
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String achievementId)
	{
		return update(client, achievementId, 0);
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String achievementId, int numSteps)
	{
		return update(client, achievementId, numSteps);
	}

	/** Unlocks (numSteps 0) or adds steps to the signed-in player's achievement, up to its total. */
	private static synchronized PendingResult<UpdateAchievementResult> update(GoogleApiClient client, final String achievementId, int numSteps)
	{
		Player player = Games.getPlayer(client);
		Achievement a = s_achievements.get(achievementId);
		Status status = Games.statusFor(player);
		if ((player != null) && (a == null))
		{
			status = new Status(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement");
		}
		else if ((player != null) && (numSteps > 0) && (a.getType() != Achievement.TYPE_INCREMENTAL))
		{
			status = new Status(GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL, "Not an incremental achievement");
		}
		else if (player != null)
		{
			int total = Math.max(a.getTotalSteps(), 1);
			int steps = (numSteps > 0) ? Math.min(stepsOf(player, achievementId) + numSteps, total) : total;
			// Reaching the total still answers STATUS_OK here, where the real increment answers
			// STATUS_ACHIEVEMENT_UNLOCKED.
			s_steps.put(player.getPlayerId() + " " + achievementId, steps);
		}
		final Status answer = status;
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			public Status getStatus() { return answer; }
			public String getAchievementId() { return achievementId; }
		});
	}

	private static int stepsOf(Player player, String achievementId)
	{
		Integer steps = s_steps.get(player.getPlayerId() + " " + achievementId);
		return (steps != null) ? steps : 0;
	}
}
