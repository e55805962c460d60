package org.nordemex.NmgMarketingOfferWallTapjoy;

public class BuildConfig
{

	public static final boolean DEBUG = false;
	public static final boolean RELEASE = !DEBUG;
}
