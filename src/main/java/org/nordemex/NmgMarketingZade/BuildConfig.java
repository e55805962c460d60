package org.nordemex.NmgMarketingZade;

public class BuildConfig
{
  public final static boolean DEBUG = false;
  public final static boolean RELEASE = true;
}
