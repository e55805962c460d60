// Stand-in for Google Play services' Games.Players: the signed-in player, and players loaded by id
// (the signed-in player and those holding leaderboard scores; anyone else loads as no player).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.List;

public class Players
{
	public interface LoadPlayersResult extends Result
	{
		PlayerBuffer getPlayers();
	}

	public Player getCurrentPlayer(GoogleApiClient client)
	{
		return Games.getPlayer(client);
	}

	public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId)
	{
		Player current = Games.getPlayer(client);
		final Status status = Games.statusFor(current);
		final List<Player> found = new ArrayList<Player>();
		Player player = ((current != null) && current.getPlayerId().equals(playerId)) ? current : Leaderboards.findScoreHolder(playerId);
		if ((current != null) && (player != null))
		{
			found.add(player);
		}
		final PlayerBuffer buffer = new PlayerBuffer(found);
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult() {
			public Status getStatus() { return status; }
			public PlayerBuffer getPlayers() { return buffer; }
		});
	}
}
