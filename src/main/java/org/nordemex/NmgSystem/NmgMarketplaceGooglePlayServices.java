package org.nordemex.NmgSystem;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Map;

public class NmgMarketplaceGooglePlayServices implements NmgActivityEventsReceiver
{
	// Private constants.
	private static final String TAG = "NmgMarketplaceGooglePlayServices";
	
	private static final int GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST = 1001;
	private static final int GOOGLE_PLAY_SERVICES_ERROR_REQUEST = 3001;

	
	// Public constants.
	public static final int AUTH_CLIENT_GAME_SERVICES = 0x01;		
	public static final int AUTH_CLIENT_GOOGLE_PLUS = 0x02;		
	public static final int AUTH_CLIENT_APP_STATE = 0x04;			
	public static final int AUTH_CLIENT_ALL = ( AUTH_CLIENT_GAME_SERVICES | AUTH_CLIENT_GOOGLE_PLUS | AUTH_CLIENT_APP_STATE );	

	
	// Private constants
	private static final int AUTH_STATUS_NOT_AUTHENTICATED	= 0;
	private static final int AUTH_STATUS_IN_PROGRESS		= 1;
	private static final int AUTH_STATUS_SUCCESS			= 2;
	private static final int AUTH_STATUS_FAILED				= 3;
	private static final int AUTH_STATUS_NOT_AUTHORISED		= 4;	
	private static final int AUTH_STATUS_RETRY_REQUESTED	= 5;
	private static final int AUTH_STATUS_UNAVAILABLE		= 6;

	
	//
	// Fields.
	//				
	protected Activity		m_hostActivity 		= null;	// Activity this handler is bound to
	
	private volatile int	m_authStatus 		= AUTH_STATUS_NOT_AUTHENTICATED;	// Track current authentication status
	private String 			m_authEmail 		= "";	// Email of the current user we've initiated authentication for 
	private String 			m_authScope 		= "";	// Scope of the current authentication request
	private volatile String	m_authToken			= "";	// The OAuth token
	

	static
	{
		// Registers this class with the native layer before any native callback can be used.
		onNativeInit( NmgMarketplaceGooglePlayServices.class );
	}


	// Native callback receiving the advertising ID
	private native void AdvertisingIdCallback( String advertisingId, boolean isLimitAdTrackingEnabled );
	// Native methods called by class to signal state
	private native void AuthenticateCallback( int authStatus, String user );

	
	private static native void onNativeInit(Class<?> cls); 
	
	
	//
	// NmgMarketplaceGooglePlayServices Functions.
	//   

	/**
	 * Initialise the managed instance
	 * @param hostActivity
	 */
	public void Initialise( Activity hostActivity )
	{
		// Bind the handler
		m_hostActivity = hostActivity;

		// Register for activity result events (used in auth)
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
		
		
		// Launch the async task that finds the user's advertising ID
		try
		{
			// AsyncTask is created and executed from the main looper, since older platform
			// versions required that.
			Handler handler = new Handler( Looper.getMainLooper() ); 
			handler.post( new Runnable()
			{ 
				public void run() 
				{ 
					new GetAsyncAdvertisingId( m_hostActivity ).execute();
				} 
			}); 
		}
		catch ( Exception e ) 
		{
			NmgDebug.e( TAG, "Failed launching async advertising id task.", e );
		}
	}

	
	/**
	 * Deinitialise 
	 */
	public void Deinitialise()
	{
		NmgActivityEventsBroadcast.UnregisterEventsListener( this );
	}
	

	/**
	 * Attempts to authenticate the user with the native Marketplace layer.
	 * @return true if the authentication request was started, false otherwise.
	 */
	public boolean Authenticate( int authClient, String[] authScopes )
	{
		String[] accountIds = GetGoogleAccountIds( m_hostActivity );
		
		// Anything to authenicate with?
		if ( m_authStatus == AUTH_STATUS_IN_PROGRESS || 
			 accountIds == null || 
			 accountIds.length <= 0 ) 
		{
			return false;
		}
		
		try 
		{
			// Store the authentication details
			// Only the first Google account on the device is ever used; there is no account
			// picker.
			m_authEmail = accountIds[ 0 ];			
			// The "oauth2:" prefix followed by space-separated scope URLs is the scope format
			// GoogleAuthUtil.getToken expects.
			m_authScope = "oauth2:" + ConstructScopeFromClients( authClient, authScopes );		
			// Only once the scope is built: with no client and no scope it throws.
			m_authStatus = AUTH_STATUS_IN_PROGRESS;
			
			// Fire up an asynchronous task to do it. 
			Handler handler = new Handler( Looper.getMainLooper() ); 
			handler.post( new Runnable()
			{ 
				public void run() 
				{ 
					new GetAsyncServicesToken( m_hostActivity, 
											   m_authEmail, 
											   m_authScope, 
											   GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST).execute();
				} 
			}); 
		}
		catch ( Exception e )
		{
			NmgDebug.e( TAG, "Authenticate encountered exception.", e );
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Triggers a request to invalidate the current authentication of the user 
	 * @return true if the operation was successfully requested, false otherwise.
	 */
	public boolean Invalidate()
	{
		try 
		{
			// Blow out the cache copy of the OAuth token
			if ( !m_authToken.equals( "" ) )
			{
				// clearToken removes the token from the Google Play Services cache so the next
				// getToken fetches a fresh one; it is skipped when no token has been obtained.
				GoogleAuthUtil.clearToken( m_hostActivity, m_authToken );
			}
			
			// TODO: Can we indicate whether the authentication has actually been revoked on our server?
			NmgDebug.d( TAG, "Authentication token invalidated." );
			
			// Inform our callbacks
			m_authStatus = AUTH_STATUS_NOT_AUTHENTICATED;
			m_authEmail = "";	
			m_authToken = "";
						
			// m_authScope is deliberately kept so the callback still reports which scope was
			// invalidated.
			String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_NOT_AUTHENTICATED, 
																	 "", 
																	 "", 
																	 m_authScope, 
																	 "invalidated" );	
			AuthenticateCallback( m_authStatus, jsonResponse );							
		}
		catch ( Throwable tr )
		{
			NmgDebug.e( TAG, "Invalidate encountered exception.", tr );
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Retrieve the account ids matching the type google
	 * @param context The current application context
	 * @return The email addresses of the accounts of type google.
	 */
	public static String[] GetGoogleAccountIds( Context context ) 
	{
	    // Null, not an empty array, signals a missing GET_ACCOUNTS permission; callers must check
	    // both.
	    String[] accountIds = null;
	    
	    // Permission to get at account ids?
	    if ( NmgPermissions.QueryPermission( context, Manifest.permission.GET_ACCOUNTS ) )
	    {
	    	Account[] accounts = AccountManager.get( context ).getAccountsByType( "com.google" );
	    
	    	accountIds = new String[ accounts.length ];
	    
	    	for ( int i = 0; i < accounts.length; ++i )
	    	{
	    		accountIds[ i ] = accounts[ i ].name;
	    	}
	    }
	    else
	    {
	    	NmgDebug.w( TAG, "Could not get registered Google accounts. Missing GET_ACCOUNTS permission." );
	    }	    
	    
	    return accountIds;
	}
	

	@Override
	public boolean handleActivityEvents( int eventType, Activity activity, Intent data, Bundle eventData ) 
	{
		// Extract event data (activity result event)
		if ( eventType == NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT )
		{
			// Assumes the broadcast always supplies a non-null bundle carrying "requestCode" and
			// "resultCode" for this event type; a missing key reads as 0.
			int requestCode = eventData.getInt( "requestCode" );
			int resultCode = eventData.getInt( "resultCode" );
					
			// What request was this result for?
			if ( requestCode == GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST ) 
			{	
				NmgDebug.v( TAG, "Activity result got for GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST: " + resultCode );
				
				// The user is now authorised - retry the authentication.
				if ( resultCode == Activity.RESULT_OK ) 
				{
					// RESULT_OK means the user granted consent in the recovery activity, so the
					// same email and scope are requested again; a second recoverable error would
					// start another consent round.
					m_authStatus = AUTH_STATUS_RETRY_REQUESTED;

					String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_RETRY_REQUESTED, 
																			 m_authEmail, 
																			 m_authToken, 
																			 m_authScope, 
																			 "retry" );	
					
					NmgDebug.d( TAG, "Authentication failed. Retrying." );
					// The verbose log repeats the response with an empty token so the OAuth token
					// never reaches the log; the same pattern is used for every logged response.
					NmgDebug.v( TAG, ConstructAuthenticateResponseJSON( AUTH_STATUS_RETRY_REQUESTED, m_authEmail, "", m_authScope, "retry" ) );
					AuthenticateCallback( m_authStatus, jsonResponse );					
					
					// Re-enact the original auth request
					new GetAsyncServicesToken(  m_hostActivity, 
												m_authEmail, 
												m_authScope, 
												GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST ).execute();

					return true;
				}
				// The user rejected giving authority.
				else if ( resultCode == Activity.RESULT_CANCELED )
				{
					m_authStatus = AUTH_STATUS_NOT_AUTHORISED;

					String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_NOT_AUTHORISED, 
																			 m_authEmail, 
																			 m_authToken, 
																			 m_authScope, 
																			 "rejected" );	

					NmgDebug.d( TAG, "Authentication failed. User rejected authorisation." );
					NmgDebug.v( TAG, ConstructAuthenticateResponseJSON( AUTH_STATUS_NOT_AUTHORISED, m_authEmail, "", m_authScope, "rejected" ) );
					AuthenticateCallback( m_authStatus, jsonResponse );					
					
					return true;
				}
				
				// Any other result code leaves m_authStatus at NOT_AUTHORISED from the failed
				// attempt and sends no callback.
				NmgDebug.i( TAG, "Unknown result code received: " + resultCode );				
			}
		}
		
		return false;
	}

	
	/**
	 * Construct a space delimited scope string from the authentication clients (see AUTH_CLIENT_* )
	 * @param clients Desired client list. 
	 * @param customScopes Additional scopes to include, may be null.
	 * @return A whitespace delimited string containing authentication scope.
	 */
	public static String ConstructScopeFromClients( int clients, String[] customScopes )
	{
		StringBuilder retBuild = new StringBuilder();
		
		// Add requested standard scopes.
		if ( ( clients & AUTH_CLIENT_GAME_SERVICES ) != 0 )
		{
			retBuild.append( "https://www.googleapis.com/auth/games;" );
		}

		if ( ( clients & AUTH_CLIENT_GOOGLE_PLUS ) != 0 )
		{
			retBuild.append( "https://www.googleapis.com/auth/plus.login;" );
		}

		if ( ( clients & AUTH_CLIENT_APP_STATE ) != 0 )
		{
			retBuild.append( "https://www.googleapis.com/auth/appstate;" );
		}
		
		// Add custom scopes
		if ( customScopes != null )
		{
			for ( String scope : customScopes )
			{
				// A custom scope that itself contains ";" is split into separate space-delimited
				// scopes by the replace below.
				retBuild.append( scope + ";" );	
			}
		}
		
		// Strip trailing ";" and swap for " "
		retBuild.deleteCharAt( retBuild.length() - 1 );
		return retBuild.toString().replace( ";", " " );
	}
	
	
	
	/**
	 * Asynchronous task fetching service token to access required server side resources on google
	 *
	 */
	private class GetAsyncServicesToken extends AsyncTask<Void, Void, Void> 
	{
	    protected Activity 	m_activity;
	    protected String 	m_authEmail;
	    protected String 	m_authScope;
	    protected int		m_requestCode;
	    
	    public GetAsyncServicesToken( Activity activity, String accountId, String scope, int requestCode ) 
	    {
	        m_activity 		= activity;
	        m_authEmail 	= accountId;
	        m_authScope 	= scope;
	        m_requestCode 	= requestCode;
	    }

	    @Override
	    protected Void doInBackground( Void ... params ) 
	    {
	    	// Blocking attempt to retrieve the user-level OAuth token to access users game data on the specified accountId 
	    	try 
	    	{
	    		// Query marketplace for an access token for the user
	    		m_authToken = GoogleAuthUtil.getToken( m_activity, m_authEmail, m_authScope );
	    		// This runs on the AsyncTask worker thread, so the outer fields are written off
	    		// the main thread while Authenticate and the activity-result handler read them on
	    		// the main thread; both are volatile.
	    		m_authStatus = AUTH_STATUS_SUCCESS;

	    		// Report results to native Marketplace
				String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_SUCCESS, 
																		 m_authEmail, 
																		 m_authToken, 
																		 m_authScope, 
																		 "success" );	

	    		NmgDebug.d( TAG, "Authentication successful." );
	    		NmgDebug.v( TAG, ConstructAuthenticateResponseJSON( AUTH_STATUS_SUCCESS, m_authEmail, "", m_authScope, "success" ) );
	    		AuthenticateCallback( m_authStatus, jsonResponse );						
	    	}
	    	catch ( final GooglePlayServicesAvailabilityException playEx )
	    	{
	    		m_authStatus = AUTH_STATUS_UNAVAILABLE;

	    		// Report results to native Marketplace
				String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_UNAVAILABLE, 
																		 m_authEmail, 
																		 m_authToken, 
																		 m_authScope, 
																		 playEx.toString() );	
	    		
	    		NmgDebug.w( TAG, "Authentication failed. Services unavailable." );
	    		
	            // Show the Play Services error dialog on the UI thread
	    		m_activity.runOnUiThread( new Runnable() 
	    		{
	                @Override
	                public void run() 
	                {
	                    // getErrorDialog can return null for status codes it has no dialog for, in
	                    // which case show() throws inside this runnable.
	                    GooglePlayServicesUtil.getErrorDialog(
	                    		playEx.getConnectionStatusCode(),
	                            GetAsyncServicesToken.this.m_activity,
	                            GOOGLE_PLAY_SERVICES_ERROR_REQUEST ).show();
	                }
	            });
	    		AuthenticateCallback( m_authStatus, jsonResponse );
	    	} 
	    	catch ( UserRecoverableAuthException userAuthEx )
	    	{
	    		m_authStatus = AUTH_STATUS_NOT_AUTHORISED;
	    		
	    		// Report results to native Marketplace
				String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_NOT_AUTHORISED, 
																		 m_authEmail, 
																		 m_authToken, 
																		 m_authScope, 
																		 userAuthEx.toString() );	
	    		
	    		NmgDebug.w( TAG, "Authentication failed. Not authorised." );
	    		
				// The request code passed here must match GOOGLE_RECOVER_FROM_AUTH_ERROR_REQUEST
				// for handleActivityEvents to recognise the result and retry.
				m_activity.startActivityForResult( userAuthEx.getIntent(), m_requestCode );
				AuthenticateCallback( m_authStatus, jsonResponse );
	    	}
	    	catch ( GoogleAuthException authEx ) 
	    	{
	    		m_authStatus = AUTH_STATUS_FAILED;
	    		String extraInfo = authEx.getMessage();

				String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_FAILED, 
																		 m_authEmail, 
																		 m_authToken, 
																		 m_authScope, 
																		 extraInfo );	

	    		NmgDebug.e( TAG, "Authentication failed. " + extraInfo, authEx );
	    		AuthenticateCallback( m_authStatus, jsonResponse );
	    	}
	    	catch ( Exception ex )
	    	{
	    		m_authStatus = AUTH_STATUS_FAILED;
	    		String extraInfo 	= ex.getMessage();

				String jsonResponse = ConstructAuthenticateResponseJSON( AUTH_STATUS_FAILED, 
																		 m_authEmail, 
																		 m_authToken, 
																		 m_authScope, 
																		 extraInfo );	

	    		NmgDebug.e( TAG, "Authentication failed. " + extraInfo, ex );
	    		AuthenticateCallback( m_authStatus, jsonResponse );
	    	}
	    	
	        return null;
	    }
	}	
	
	
	/**
	 * Asynchronous task which retrieves the specific Google Play Services advertising ID
	 *
	 */
	private class GetAsyncAdvertisingId extends AsyncTask<Void, Void, Void> 
	{
	    private Activity m_activity;
	    
	    public GetAsyncAdvertisingId( Activity activity ) 
	    {
	        m_activity = activity;
	    }

	    @Override
	    protected Void doInBackground( Void ... params ) 
	    {
	    	// Retrieve the advertising ID from Google Play Services
			try
			{
				// Query services
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( m_activity );
				
				// Report results
				String adId = adInfo.getId();
				boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
				
				AdvertisingIdCallback( adId, limitAdTracking );
			}
			catch ( Exception e )
			{
				NmgDebug.w( TAG, "Failed to retrieve advertising id", e );
			}
	        
	        return null;
	    }
	}	
	
	
	/**
	 * Creates a JSON encoded client authenticate response.
	 * @param status - The status - see AUTH_STATUS_*
	 * @param email - Email of the user this authentication request relates to.
	 * @param token - The OAuth token.
	 * @param scope - Scopes for which this authentication response relates to.
	 * @param message - Any message which is related to the authentication request
	 * @return JSON encode of the result. 
	 */
	protected static String ConstructAuthenticateResponseJSON( int status, 
															   String email, 
															   String token,
															   String scope, 
														   	   String message )
	{
		// Only the message is escaped; a quote or backslash in the email, token or scope would
		// still produce invalid JSON. Example: status 2 gives
		// {"authStatus":2,"authEmail":"...","authToken":"...","authScope":"...","message":"success"}.
		final String FIELD_STATUS 	= "\"authStatus\":" + status + ",";
		final String FIELD_ACCOUNT 	= "\"authEmail\":" + "\"" + email + "\"" + ",";
		final String FIELD_TOKEN 	= "\"authToken\":" + "\"" + token + "\"" + ",";
		final String FIELD_SCOPE 	= "\"authScope\":" + "\"" + scope + "\"" + ",";
		final String FIELD_MESSAGE 	= "\"message\":" + "\"" + String.valueOf( message ).replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"" + "";
		
		return "{" + 
					FIELD_STATUS + 
					FIELD_ACCOUNT + 
					FIELD_TOKEN + 
					FIELD_SCOPE + 
					FIELD_MESSAGE + 
			   "}";
	}
	
	
	/**
	 * Retrieves any JSON encoded field data relating to Google Play Services campaign tracking
	 * @param context - The context to query Google Play Services with. 
	 * @return JSON encoded string of Google Play Services campaign data.
	 */
	public static String GetCampaignData( Context context )
	{
		boolean fieldAdded = false;
		
		// With no stored preferences the result is still a valid empty object: {   "gpcm" :   {
		// } }.
		String retValue = "{   \"gpcm\" :   { "; 
		
		// Campaign data is stored in private shared preferences.
		SharedPreferences campaignSettings = context.getSharedPreferences( "GooglePlayCampaignPrefs", Context.MODE_PRIVATE );
					
		// Retrieve all
		Map<String, ?> keys = campaignSettings.getAll();
        for ( Map.Entry<String, ?> entry : keys.entrySet() ) 
        {
        	if ( fieldAdded )
        	{
        		retValue += ", ";
        	}

        	// Every preference value is written as a quoted string via toString, whatever its
        	// stored type; keys and values are not escaped, and a null value would throw.
        	retValue += "\"" + entry.getKey() + "\" : " + "\"" + entry.getValue().toString() + "\"";
        	fieldAdded = true;
        }

        retValue += "  } }";
        
        return retValue;
	}
}
