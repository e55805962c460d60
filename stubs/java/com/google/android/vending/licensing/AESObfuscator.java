// Stand-in for the licensing library's AESObfuscator: keeps the salt, the application id and the
// device id a policy's stored answers are tied to.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	private final byte[] m_salt;
	private final String m_applicationId;
	private final String m_deviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		// This stub only stores the values; the real constructor derives an AES key from them.
		m_salt = salt;
		m_applicationId = applicationId;
		m_deviceId = deviceId;
	}
}
