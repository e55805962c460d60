// Stand-in for PlayHaven's SDK entry point (no registry serves it): keeps the app's token and
// secret and the content the network has for each placement. The network starts with no content
// for any placement; only a test's call gives it some (putContent) or takes it away
// (removeContent).
package com.playhaven.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlayHaven
{
	private static String s_token = null;
	private static String s_secret = null;
	private static String s_gcmSenderId = null;
	private static int s_logLevel = 0;
	// Placement tag -> whether its content can show full screen.
	private static final Map<String, Boolean> s_content = new HashMap<String, Boolean>();

	public static void configure(Context context, String token, String secret, String gcmSenderId) throws PlayHavenException
	{
		s_token = token;
		s_secret = secret;
		s_gcmSenderId = gcmSenderId;
	}

	public static void setLogLevel(int level)
	{
		s_logLevel = level;
	}

	/** The server answers only requests that carry a token and a secret. */
	public static boolean isConfigured()
	{
		return s_token != null && !s_token.isEmpty() && s_secret != null && !s_secret.isEmpty();
	}

	/** The content the network has for the placement: true full screen, false windowed, null none. */
	public static Boolean getContent(String placementTag)
	{
		return s_content.get(placementTag);
	}

	/** A test's call: the network has content for the placement, full screen or windowed. */
	public static void putContent(String placementTag, boolean fullscreen)
	{
		s_content.put(placementTag, fullscreen);
	}

	/** A test's call: the network no longer has content for the placement. */
	public static void removeContent(String placementTag)
	{
		s_content.remove(placementTag);
	}
}
