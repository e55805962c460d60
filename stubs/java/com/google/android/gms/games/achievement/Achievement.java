// Stand-in for Google Play services' Achievement: one achievement of the game as a player stands
// with it when it was loaded.
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String m_achievementId;
	private final String m_name;
	private final int m_type;
	private final int m_totalSteps;
	private final int m_currentSteps;
	private final int m_state;

	Achievement(String achievementId, String name, int type, int totalSteps, int currentSteps, int state)
	{
		m_achievementId = achievementId;
		m_name = name;
		m_type = type;
		m_totalSteps = totalSteps;
		m_currentSteps = currentSteps;
		m_state = state;
	}

	public String getAchievementId()
	{
		return m_achievementId;
	}

	public String getName()
	{
		return m_name;
	}

	public int getType()
	{
		return m_type;
	}

	public int getTotalSteps()
	{
		// Answers for standard achievements too, where the real call is valid for incremental ones
		// only.
		return m_totalSteps;
	}

	public int getCurrentSteps()
	{
		return m_currentSteps;
	}

	public int getState()
	{
		return m_state;
	}
}
