/*
 * Turns Facebook session state changes into one native dialog result through
 * NmgFacebook.DialogCallback. An error takes priority over the state: the session is cleared and
 * the error ID and JSON built by NmgFacebook.GetErrorDictionary are forwarded. Otherwise OPENED
 * reports success, CLOSED or CLOSED_LOGIN_FAILED clears the session and reports cancellation, and
 * any other state reports nothing. m_dialogUserData goes with every report.
 */
package org.nordemex.NmgFacebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

import org.nordemex.NmgSystem.NmgDebug;

/**
 * Implementation of {@link Session.StatusCallback} interface for Facebook sessions.
 */
public class NmgSessionStatusListener implements Session.StatusCallback
{
	/**
	 * Allocates a {@link NmgSessionStatusListener} object.
	 */
	public NmgSessionStatusListener(Context context)
	{
		m_context = context;
		// -1 is the user data value that call passes to DialogCallback when nothing else assigns
		// this protected field.
		m_dialogUserData = -1;
	}
	
	@Override
	public void call(Session session, SessionState state, Exception error)
	{
		NmgDebug.d(TAG, "call");
		NmgDebug.v(TAG, "[session=" + session + ", " +
					"state=" + state + ", " +
					"error=" + error + ", " +
					"m_dialogUserData=" + m_dialogUserData +
					"]"
					);
		
		if (error != null)
		{
			if (session != null) session.closeAndClearTokenInformation();
			
			Bundle errorDictionary = NmgFacebook.GetErrorDictionary(m_context, null, error);
	    	NmgFacebook.DialogCallback(errorDictionary.getInt("errorID"), m_dialogUserData, errorDictionary.getString("errorJSON"));
		}
		else
		{
			switch (state)
			{
				case OPENED:
				{
					NmgFacebook.DialogCallback(NmgFacebook.FB_RESPONSE_SUCCESS, m_dialogUserData, "");
				}
				break;
				
				case CLOSED:
				case CLOSED_LOGIN_FAILED:
				{
					if (session != null) session.closeAndClearTokenInformation();
					NmgFacebook.DialogCallback(NmgFacebook.FB_RESPONSE_CANCELLED, m_dialogUserData, "");
				}
				break;

				default:
				{
				}
				break;
			}
		}
	}
	
	protected Context m_context;
	protected long m_dialogUserData;
	
    private static final String TAG = "NmgSessionStatusListener";
}
