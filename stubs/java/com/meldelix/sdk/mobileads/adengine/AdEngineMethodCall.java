// Stand-in for the Meldelix mobile ads SDK's AdEngineMethodCall: keeps the name of the ad engine
// plugin its calls go to.
package com.meldelix.sdk.mobileads.adengine;

public class AdEngineMethodCall
{
	private static String s_pluginName = null;

	public static void setPluginName(String pluginName)
	{
		s_pluginName = pluginName;
	}

	/** For tests. */
	public static String getPluginName()
	{
		return s_pluginName;
	}
}
