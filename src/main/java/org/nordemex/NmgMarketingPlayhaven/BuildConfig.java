package org.nordemex.NmgMarketingPlayhaven;

/** Automatically generated file. DO NOT MODIFY */
public class BuildConfig {
    public final static boolean DEBUG = false;
    public final static boolean RELEASE = true;
}
