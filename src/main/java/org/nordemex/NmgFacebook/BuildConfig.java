package org.nordemex.NmgFacebook;

public class BuildConfig {
	
	public static final boolean DEBUG = false;
	public static final boolean RELEASE = true;

}
