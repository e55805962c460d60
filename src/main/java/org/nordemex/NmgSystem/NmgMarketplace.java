package org.nordemex.NmgSystem;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The store this build targets. It ships with the app as the application's meta-data
 * org.nordemex.NmgSystem.NmgMarketplace.Provider (2 is Amazon, 3 is Google Play).
 */
public class NmgMarketplace
{
	private static final String TAG = "NmgMarketplace";
	private static final String META_DATA_PROVIDER = "org.nordemex.NmgSystem.NmgMarketplace.Provider";

	public static class MarketProvider
	{
		public static final int AMAZON = 2;
		public static final int GOOGLE_PLAY = 3;

		public static String GetName(int provider)
		{
			switch (provider)
			{
				case AMAZON:
					return "Amazon";
				case GOOGLE_PLAY:
					return "Google Play";
				default:
					return "Unknown";
			}
		}
	}

	/**
	 * Returns 0 when there is no meta-data, no provider entry or any lookup failure. 0 is neither
	 * provider, so GetName gives "Unknown".
	 */
	public static int GetCurrentProvider()
	{
		try
		{
			// The callers pass no context, so the meta-data is read through the running application.
			Application app = (Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);

			// Bundle.getInt gives 0 for a missing key.
			return (info.metaData != null) ? info.metaData.getInt(META_DATA_PROVIDER) : 0;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Market provider not found", e);
			return 0;
		}
	}
}
