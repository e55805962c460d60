// Stand-in for Google Play services' GamesActivityResultCodes: result codes of the Games screens
// beyond Activity.RESULT_OK and RESULT_CANCELED.
package com.google.android.gms.games;

public final class GamesActivityResultCodes
{
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
	public static final int RESULT_APP_MISCONFIGURED = 10004;
	public static final int RESULT_NETWORK_FAILURE = 10006;

	private GamesActivityResultCodes()
	{
	}
}
