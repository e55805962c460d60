package org.nordemex.NmgFlurryAnalytics;

public class BuildConfig {
    public final static boolean DEBUG = false;
	public final static boolean RELEASE = true;
}
