// Stand-in for Google Play services' Multiplayer: the connection hint key of an invitation.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer
{
	public static final String EXTRA_INVITATION = "invitation";

	private Multiplayer()
	{
	}
}
