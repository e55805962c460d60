package org.nordemex.NmgSystem;

/**
 * The Google Play values the engine keeps hidden; each is answered by native code.
 */
public class NmgMarketplaceGooglePlay
{
	/**
	 * Like the other two, this throws UnsatisfiedLinkError until the engine library is loaded.
	 */
	public static native byte[] UnobfuscatedSALT();

	public static native String UnobfuscatedPublicKey();

	public static native String UnobfuscatedGcmAppId();
}
