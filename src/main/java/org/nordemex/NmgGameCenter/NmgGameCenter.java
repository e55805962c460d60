/*
 * Routes game-service requests such as sign-in, player data, achievements, leaderboards and scores
 * to one backend provider chosen at run time. A static initializer registers the class with native
 * code as soon as it loads. Initialise must run first: it picks the provider, and every other
 * public method forwards to that provider after a null check, doing nothing or returning false
 * when none is set. Deinitialise clears the provider, so later calls are no-ops until Initialise
 * runs again. StatusCallbacks declares native entry points that take the nested Player,
 * Achievement, Leaderboard and LeaderboardEntry holders, giving results a way back to native code.
 */
package org.nordemex.NmgGameCenter;

import android.app.Activity;

import org.nordemex.NmgSystem.NmgMarketplace;

public class NmgGameCenter
{
	/**
	 * Authentication states as plain ints, numbered 0 to 6 from no service at all up to fully
	 * connected.
	 */
	public static final int STATUS_NOT_INITIALISED				= 0;
	public static final int STATUS_NOT_SUPPORTED				= 1;
	public static final int STATUS_DISCONNECTED					= 2;
	public static final int STATUS_DISCONNECTED_CANCELLED		= 3;
	public static final int STATUS_CONNECTING					= 4;
	public static final int STATUS_CONNECTED_NOT_AUTHORIZED		= 5;
	public static final int STATUS_CONNECTED					= 6;
	  
	/**
	 * Feature ids, with 0 reserved for an invalid feature and 1 to 4 naming specific capabilities.
	 */
	public static final int INVALID_SUPPORTED_FEATURE			= 0;
	public static final int SUPPORTED_GAMECENTER				= 1;
	public static final int SUPPORTED_CHALLENGES				= 2;
	public static final int SUPPORTED_GAMECENTER_VIEW			= 3;
	public static final int SUPPORTED_PHOTO_LOADING				= 4;
		
	private static final String TAG							= "NmgGameCenter";
    
	/**
	 * The only state the class holds. It is null before Initialise, after Deinitialise and on any
	 * non-Google Play marketplace, and each forwarding method checks it before use.
	 */
	private NmgGameServicesProvider m_gameServicesProvider = null;
	
	public NmgGameCenter()
	{
	}
	
	//********************************************************************
	// Common functions
	//********************************************************************
	static 
	{
		// Runs once when the class is loaded, before any instance exists. The native library
		// defining onNativeInit must already be loaded, or class initialisation fails with
		// UnsatisfiedLinkError.
		onNativeInit(NmgGameCenter.class);
    }
	
	private static native void onNativeInit(Class<?> cls);
	
	public boolean Initialise(Activity activity)
	{
		// Google Play uses Google Play Game Services
		if (NmgMarketplace.GetCurrentProvider() == NmgMarketplace.MarketProvider.GOOGLE_PLAY)
		{
			// A provider is created only when the marketplace reports Google Play. For any other
			// value the field stays null, every call below becomes a no-op returning false, and
			// Initialise itself returns false.
			m_gameServicesProvider = new NmgGooglePlayGameServices();
		}
		
		if (m_gameServicesProvider != null)
		{
			// The result is whatever the provider's own Initialise reports, so true means the
			// provider itself started, not just that one was chosen.
			return m_gameServicesProvider.Initialise(activity);			
		}
		
		return false;
	}
	
	/**
	 * Calls the provider's Deinitialise before dropping the reference, so it can release its
	 * resources. A second call finds null and does nothing.
	 */
	public void Deinitialise()
	{
		if (m_gameServicesProvider != null)
		{
			m_gameServicesProvider.Deinitialise();
			// Clearing the field turns every later call into a no-op until Initialise picks a
			// provider again.
			m_gameServicesProvider = null;
		}
	}
	
	public boolean IsFeatureSupported(int feature)
	{
		if (m_gameServicesProvider != null)
		{
			return m_gameServicesProvider.IsFeatureSupported(feature);			
		}

		return false;
	}

	// Authentication
	// ************************************************************************* 
	
	public void RequestAuthentication()
	{
		if (m_gameServicesProvider != null)
		{
			// Passes forcePrompt as false. PresentAuthenticationLogin is the separate call that
			// reaches the provider's explicit login path.
			m_gameServicesProvider.SignIn(false);			
		}
	}

	public void ClearAuthentication()
	{
		if (m_gameServicesProvider != null)
		{
			m_gameServicesProvider.SignOut();			
		}
	}

	public void PresentAuthenticationLogin()
	{
		if (m_gameServicesProvider != null)
		{
			m_gameServicesProvider.PresentAuthenticationLogin();			
		}
	}
	
	public void DisplayGameCenterView()
	{
		if (m_gameServicesProvider != null)
		{
			m_gameServicesProvider.DisplayGameCenterView();			
		}
	}
	
	// Player Data
	// *************************************************************************
		
	public void LoadLocalPlayerData()
	{
		if (m_gameServicesProvider != null)
		{
			m_gameServicesProvider.LoadLocalPlayerData();			
		}
	}
	 
	public boolean RequestPhotosForPlayers(String[] playerIds)
	{
		if (m_gameServicesProvider != null)
		{
			// The id array is passed on unchanged. Null or empty arrays are not checked here, so
			// the provider decides how to handle them.
			return m_gameServicesProvider.RequestPhotosForPlayers(playerIds);			
		}

		return false;
	}
    
	// Achievements
	// *************************************************************************

	public boolean RequestAchievements()
	{
		if (m_gameServicesProvider != null)
		{
			return m_gameServicesProvider.RequestAchievements();			
		}

		return false;
	}
    
	public boolean SubmitAchievement(String achievementId, float percentComplete)
	{
		if (m_gameServicesProvider != null)
		{
			// percentComplete is forwarded as given. No range is enforced at this layer.
			return m_gameServicesProvider.SubmitAchievement(achievementId, percentComplete);			
		}

		return false;
	}
    
	// Leaderboards
	// *************************************************************************
	public static class Leaderboard
	{
		String id;
		String title;
	}
	
	public boolean RequestLeaderboards()
	{
		if (m_gameServicesProvider != null)
		{
			return m_gameServicesProvider.RequestLeaderboards();			
		}

		return false;
	}
	
    ////////////////////////////////////////////
    // RequestTopLeaderboardEntries
    ////////////////////////////////////////////
	public boolean RequestTopLeaderboardEntries(int requestUid, String leaderboardId, int maxResults, int timeScope, int playerScope)
	{	
		if (m_gameServicesProvider != null)
		{
			// Every argument, including the caller's requestUid and the int scope codes, is
			// forwarded without checks or conversion.
			return m_gameServicesProvider.RequestTopLeaderboardEntries(requestUid, leaderboardId, maxResults, timeScope, playerScope);
		}

		return false;
	}
	 
    ////////////////////////////////////////////
    // RequestPlayerCenteredLeaderboardEntries
    ////////////////////////////////////////////
	public boolean RequestPlayerCenteredLeaderboardEntries(int requestUid, String leaderboardId, int maxResults, int timeScope, int playerScope)
	{	
		if (m_gameServicesProvider != null)
		{
			return m_gameServicesProvider.RequestPlayerCenteredLeaderboardEntries(requestUid, leaderboardId, maxResults, timeScope, playerScope);
		}

		return false;
	}
	
    //////////////////////////////////////////////
    // RequestSurroundingLeaderboardEntries
    //////////////////////////////////////////////
	public boolean RequestSurroundingLeaderboardEntries(int requestUid, int requestUidSurroundedBy, String leaderboardId, int maxResults, int timeScope, int playerScope, int nmgPageDirection)
	{	
		if (m_gameServicesProvider != null)
		{
			// Takes a second uid, requestUidSurroundedBy, and a page direction in addition to the
			// usual arguments. All of them go to the provider untouched, which then resolves what
			// they refer to.
			return m_gameServicesProvider.RequestSurroundingLeaderboardEntries(requestUid, requestUidSurroundedBy, leaderboardId, maxResults, timeScope, playerScope, nmgPageDirection);
		}

		return false;
	}
	
	// Cleanup the cached request data
	public void RemoveCachedLeaderboardEntriesRequest(int requestId)
	{	
		if (m_gameServicesProvider != null)
		{
			// Without a provider this does nothing, so there is no cached data that needs
			// removing.
			m_gameServicesProvider.RemoveCachedLeaderboardEntriesRequest(requestId);
		}
	}
		
	// Submit Score
	public boolean SubmitScore(String leaderboardId, int score)
	{	
		if (m_gameServicesProvider != null)
		{
			// Score is an int here, so callers must fit their values into 32 bits before
			// submitting.
			return m_gameServicesProvider.SubmitScore(leaderboardId, score);
		}

		return false;
	}

	// *************************************************************************
	// Callback classes
	// *************************************************************************
	public static class StatusCallbacks
	{
		/**
		 * Native methods with no Java body. Calling any of them before their native library is
		 * loaded throws UnsatisfiedLinkError.
		 */
		public static native void AuthenticationStatusChanged(int status);
	    public static native void RequestPlayerPhotoCallback(Player player);
	    public static native void LoadLocalPlayerDataCallback(Player player, String localPlayerThumbURL);
	    public static native void RequestAchievementsCallback(Achievement[] achievements);
	    public static native void SubmitAchievementCallback(String identifier, Achievement achievement);
	    public static native void RequestLeaderboardsCallback(Leaderboard[] leaderboards);
	    public static native void RequestLeaderboardEntriesCallback(int id, int itemCount, int resultCount, String identifier, LeaderboardEntry[] entries);
	    public static native void SubmitScoreCallback(String leaderboard, boolean success);
	}
	
	/**
	 * Package-private fields, read by native code when a Player is passed in a photo, local-player
	 * or leaderboard-entry callback.
	 */
	public static class Player
	{
		String id;
		String alias;
		boolean isUnderAge;
		String photoUri;
		String thumbnailUri;

	}

	public static class Achievement
	{
		String id;
		String name;
		float progress;
		boolean hidden;

	}
	
	/**
	 * Holds the score both as an int and as a preformatted string, together with the rank and the
	 * player it belongs to.
	 */
	public static class LeaderboardEntry
	{
		Player player;
		String formattedScore;
		int score;
		int rank;
	}

	// *************************************************************************
	// Provider interface
	// *************************************************************************
	public interface NmgGameServicesProvider
	{				
		public boolean Initialise(Activity activity);
		public void Deinitialise();
		public boolean IsFeatureSupported(int feature);
		
		// Authentication
		public void SignIn(boolean forcePrompt);				
		public void SignOut();
		public void PresentAuthenticationLogin();
		public void DisplayGameCenterView();		
         
		// Player Data
		public void LoadLocalPlayerData();
		public boolean RequestPhotosForPlayers(String[] playerIds);
        
		// Achievements
		public boolean RequestAchievements();
		public boolean SubmitAchievement(String achievementId, float percentComplete);
        
		// Leaderboards
		public boolean RequestLeaderboards();
		public boolean RequestTopLeaderboardEntries(int requestUid, String leaderboardId, int maxResults, int timeScope, int playerScope);
		public boolean RequestPlayerCenteredLeaderboardEntries(int requestUid, String leaderboardId, int maxResults, int timeScope, int playerScope);
		public boolean RequestSurroundingLeaderboardEntries(int requestUid, int requestUidSurroundedBy, String leaderboardId, int maxResults, int timeScope, int playerScope, int nmgPageDirection);
		public void RemoveCachedLeaderboardEntriesRequest(int requestId);
		public boolean SubmitScore(String leaderboardId, int score);
	}
}
