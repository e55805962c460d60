// Stand-in for Google Play services' Player: a player's id and display name. Nothing gives the
// stand-in player images, so it has none.
package com.google.android.gms.games;

import android.net.Uri;

public class Player
{
	private final String m_playerId;
	private final String m_displayName;

	public Player(String playerId, String displayName)
	{
		m_playerId = playerId;
		m_displayName = displayName;
	}

	public String getPlayerId()
	{
		return m_playerId;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	public boolean hasIconImage()
	{
		return false;
	}

	public Uri getIconImageUri()
	{
		return null;
	}

	public boolean hasHiResImage()
	{
		return false;
	}

	public Uri getHiResImageUri()
	{
		return null;
	}
}
