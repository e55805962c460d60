/*
 * Adapts the GameCircle client (AmazonGamesClient) to the NmgGameCenter provider interface,
 * covering sign in, the local player and achievements; every leaderboard call returns false or
 * does nothing. One integer, m_clientStatus, holds the authentication state and is reported
 * through NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged. ConnectClient starts
 * AmazonGamesClient.initialize, and the result comes back later through onServiceReady or
 * onServiceNotReady; onSignedInStateChange reports later sign in changes. Activity start, stop and
 * resume events arrive through handleActivityEvents and drive reconnects, releases and a delayed
 * reinit after the sign in or GameCircle pages. Initialise must run first, because it stores the
 * activity that connecting and the resume handler use.
 */
package org.nordemex.NmgGameCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;
import java.util.List;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgDevice;

/**
 * Acts as the game services provider and the activity event receiver, and also receives the
 * GameCircle initialise and sign in callbacks, so all state changes happen inside this one object.
 */
public class NmgAmazonGameCircle implements NmgGameCenter.NmgGameServicesProvider,
        NmgActivityEventsReceiver, AmazonGamesCallback, AGSignedInListener {
    private static final String TAG = "NmgAmazonGameCircle";

    /**
     * Null until Initialise runs; ConnectClient passes it to AmazonGamesClient.initialize and the
     * resume handler posts work to its UI thread.
     */
    private Activity m_hostActivity         = null;
    /**
     * Values as this class assigns them: 1 after a failed Initialise, 2 idle or disconnected, 3
     * not signed in after a sign in or GameCircle page was shown, 4 while initialize is pending, 5
     * ready but not signed in, 6 signed in.
     */
    private int      m_clientStatus         = 0; // Authentication status reported through NmgGameCenter.StatusCallbacks
    /**
     * Stays null until onServiceReady supplies the client and is set back to null by Deinitialise,
     * so every use checks it first; an activity stop releases the client but keeps this reference.
     */
    private AmazonGamesClient m_gamesClient = null;

    private int m_googlePlayServicesAvailableResult = 0;

    private boolean m_autoSignInEnabled                 = false; // Will handle the case where auto sign in should not happen
    private boolean m_userRequestedSignIn               = false; // Will handle the case where auto sign in is turned on, but the user actually wants to sign in
    private boolean m_treatNextNotSignedInAsCancelled   = false; // If the sign in dialog is cancelled, it fails and we should treat it as the user cancelled. So don't enable auto sign in.
    private boolean m_activityStopped                   = false; // Used to keep track of reconnecting when activity starts again.
    /**
     * ConnectClient, onServiceReady, onServiceNotReady, onSignedInStateChange and SignOut all
     * clear this flag, so the delayed reinit runs only if none of them ran during the wait.
     */
    private boolean m_reinitOnNextResume                = false; // For when connecting from the PresentAuthenticationLogin and DisplayGameCenterView apis, we should reinit

    /**
     * Only the achievements feature is requested when the client is initialised.
     */
    private EnumSet<AmazonGamesFeature> m_gameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);

    //--------------------------------------------------------------------------------------
    @Override
    public boolean Initialise(Activity hostActivity)
    {
        NmgDebug.d(TAG, "Initialise");

        m_hostActivity = hostActivity;

        // Registration lets handleActivityEvents receive the lifecycle events; Deinitialise
        // removes it again.
        NmgActivityEventsBroadcast.RegisterEventsListener(this, 11);

        try
        {
            // Initialise does not connect: it reports status 2, and connecting waits for SignIn,
            // for an activity start with auto sign in on, or for a login or GameCircle request.
            m_clientStatus = 2;
            NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
            return true;
        }
        catch (Exception e) {
            NmgDebug.e(TAG, "Could not initialise AGS client.", e);
            // Status 1 blocks later connects, because SignIn and ConnectClient only act from 2, 3
            // or 5, and it makes IsFeatureSupported return false.
            m_clientStatus = 1;
            NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
            return false;
        }
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void Deinitialise()
    {
        NmgDebug.d(TAG, "Deinitialise");
        NmgActivityEventsBroadcast.UnregisterEventsListener(this);

        // DisconnectClient only changes the status from 4, 5 or 6, so a status of 1 is kept
        // through teardown.
        if (m_clientStatus != 1)
            DisconnectClient();

        AmazonGamesClient.shutdown();
        m_gamesClient = null;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean handleActivityEvents(int event, Activity activity, Intent data, Bundle savedInstanceState)
    {
        // True is returned for the resume, start and stop events; any other event returns false
        // and is left to other receivers.
        boolean handled = false;
        switch (event)
        {
            case 8: // resume
                NmgDebug.v(TAG, "onActivityResume, reinitOnNextResume: " + m_reinitOnNextResume);
                // The flag is set by PresentAuthenticationLogin or DisplayGameCenterView, so this
                // branch runs after returning from those pages and waits 5000 ms on a worker
                // thread before acting on the UI thread.
                if (m_reinitOnNextResume) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // An interrupted sleep is ignored, which only makes the wait end
                                // early.
                                Thread.sleep(5000);
                            } catch (Exception e) {
                            }
                            m_hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NmgDebug.v(TAG, "5000 ms lasted after coming back from sign in dialog. activityStopped: " + m_activityStopped + ", reinitOnNextResume: " + m_reinitOnNextResume + ", old status: " + m_clientStatus);
                                    // The reinit is dropped if the activity stopped during the
                                    // wait, or if a callback or SignOut cleared the flag because
                                    // the outcome already arrived.
                                    if (m_activityStopped || !m_reinitOnNextResume)
                                        return;
                                    m_reinitOnNextResume = false;
                                    
                                    NmgDebug.v(TAG, "Reinitialising after coming back from the sign in page");
                                    
                                    // ConnectClient only acts from 2, 3 or 5, so status 6 is moved
                                    // to 2 to force a fresh initialise. For example, after showing
                                    // GameCircle at status 6 with no callback within 5 s, the
                                    // status goes 6, then 2, then 4 and initialize runs again.
                                    if (m_clientStatus == 6) {
                                        m_clientStatus = 2;
                                    }                                    
                                    
                                    ConnectClient();
                                }
                            });
                        }
                    }.start();   
                }
                handled = true;
                break;

            case 1: // start
                // Clearing this flag lets a delayed reinit that is still pending go ahead.
                m_activityStopped = false;
                NmgDebug.v(TAG, "onActivityStart, old status: " + m_clientStatus);
                // The start path skips reconnecting while a delayed reinit is pending, so only one
                // connect happens. After a stop, DisconnectClient has left the status at 2, so a
                // restart with auto sign in on reconnects.
                if (!m_reinitOnNextResume && m_autoSignInEnabled)
                {
                    if (m_clientStatus == 2
                        ||  m_clientStatus == 5)
                    {
                        ConnectClient();
                    }
                }

                handled = true;
                break;

            case 2: // stop
                // Marking the activity stopped makes any pending delayed reinit return without
                // connecting.
                m_activityStopped = true;
                NmgDebug.v(TAG, "onActivityStop, old status: " + m_clientStatus);
                
                // Reset auth status
                DisconnectClient();
                
                // The static client is released, but m_gamesClient keeps its reference until the
                // next onServiceReady or Deinitialise.
                if (m_gamesClient != null) {                    
                    AmazonGamesClient.release();
                }
                handled = true;
                break;
        }

        return handled;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void SignIn(boolean requestedByUser)
    {
        NmgDebug.v(TAG, "SignIn [requestedByUser=" + requestedByUser + "]");
        // In practice a connect starts only from status 2, 3 or 5; at 4 a connect is already
        // pending, and 6 is already signed in.
        if (m_clientStatus != 1 || !requestedByUser)
        {
            int status = m_clientStatus;
            if (status == 2
                || status == 3
                || status == 5)
            {
                String msg = "Signing in";
                if (requestedByUser) {
                    msg += " (user requested).";
                }
                else {
                    msg += ".";
                }

                NmgDebug.d(TAG, msg);

                // Turning on auto sign in makes later activity starts reconnect from 2 or 5.
                m_autoSignInEnabled = true;
                m_userRequestedSignIn = requestedByUser;
                ConnectClient();
            }
        }
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void SignOut()
    {
        NmgDebug.v(TAG, "SignOut");
        
        int status = m_clientStatus;
        // SignOut acts only from 4, 5 or 6 and changes only this class's state: the status is
        // reported as 2, activity starts stop reconnecting and any pending delayed reinit is
        // cancelled. No GameCircle call is made here.
        if ((status == 4
            || status == 6
            || status == 5)) {
            DisconnectClient();
            m_autoSignInEnabled = false; // This property is used to tell if user explicitly wanted to sign in at the moment
            m_reinitOnNextResume = false;
        }
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void PresentAuthenticationLogin()
    {
        NmgDebug.v(TAG, "PresentAuthenticationLogin, old status: " + m_clientStatus);
        // The flags make onServiceReady map a result that is not signed in to status 3, with auto
        // sign in off, and make the next resume schedule the delayed reinit.
        if (m_gamesClient != null && AmazonGamesClient.isInitialized()) {
            NmgDebug.v(TAG, "Initialised, not authenticated, showing sign in page");

            m_treatNextNotSignedInAsCancelled = true;
            m_reinitOnNextResume = true;
            // The callback only logs errors; the sign in result arrives through
            // onSignedInStateChange or through the reinit after resume.
            m_gamesClient.showSignInPage().setCallback(new AGResponseCallback<RequestResponse>() {
                @Override
                public void onComplete(RequestResponse response) {
                    NmgDebug.v(TAG, "SignInPage Response completed with callback");
                    if (response.isError()) {
                        NmgDebug.v(TAG, "Error with showSignInPage: " + response.getError());
                    }
                }
            });
        }
        else if (m_clientStatus == 1) {
            // At status 1 nothing is attempted.
            NmgDebug.v(TAG, "Presenting login with client status NOT_SUPPORTED");
        }
        else {
            NmgDebug.w(TAG, "Not yet connected for some reason. Connecting.");
            // Disconnecting first moves a status of 4, 5 or 6 to 2, so ConnectClient initialises
            // again even when an earlier initialise is still pending at 4.
            DisconnectClient();
            ConnectClient();
        }
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void DisplayGameCenterView()
    {
        NmgDebug.v(TAG, "DisplayGameCenterView");
        
        // Nothing happens until onServiceReady has supplied a client; the flags work as in
        // PresentAuthenticationLogin.
        if (m_gamesClient != null) {
            m_reinitOnNextResume = true;
            m_treatNextNotSignedInAsCancelled = true;
            m_gamesClient.showGameCircle().setCallback(new AGResponseCallback<RequestResponse>() {
                @Override
                public void onComplete(RequestResponse response) {
                    NmgDebug.v(TAG, "showGameCircle Response completed with callback");
                    if (response.isError()) {
                        NmgDebug.v(TAG, "Error with showGameCircle: " + response.getError());
                    }
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void LoadLocalPlayerData()
    {
        NmgDebug.v(TAG, "LoadLocalPlayerData");
        int status = m_clientStatus;
        // LoadLocalPlayerData needs status 5 or 6, an initialised client and a signed-in player;
        // if any check fails, no LoadLocalPlayerDataCallback is made.
        if ((status == 6
            || status == 5) &&
            m_gamesClient != null && AmazonGamesClient.isInitialized())
        {
            if (m_gamesClient.getPlayerClient().isSignedIn()) {
                m_gamesClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
                    @Override
                    public void onComplete(RequestPlayerResponse response) {
                        NmgDebug.v(TAG, "RequestPlayerResponse completed with callback");
                        ProcessLocalPlayerResponse(response);
                    }
                });
            }
        }
    }

    /**
     * Turns the player response into an NmgGameCenter.Player. On success the avatar URL fills both
     * the thumbnail and the photo, and isUnderAge is always false.
     */
    private void ProcessLocalPlayerResponse(RequestPlayerResponse response) {
        if (!response.isError()) {
            NmgGameCenter.Player player = new NmgGameCenter.Player();
            Player nativePlayer = response.getPlayer();

            player.id = nativePlayer.getPlayerId();
            player.alias = nativePlayer.getAlias();
            player.isUnderAge = false;
            player.thumbnailUri = nativePlayer.getAvatarUrl();
            player.photoUri = nativePlayer.getAvatarUrl();

            NmgDebug.v(TAG, "Local Player Response ended successfully! Player Id: " + player.id + ", alias: " + player.alias + ", avatar URL: " + player.thumbnailUri);
            
            NmgGameCenter.StatusCallbacks.LoadLocalPlayerDataCallback(player, null);            
        } else {
            NmgDebug.v(TAG, "Local Player Response failed because of error: " + response.getError());
            
            // An AUTHENTICATION_ERROR is taken to mean the player has hidden their profile in settings.
            if (response.getError() == ErrorCode.AUTHENTICATION_ERROR) {
                NmgGameCenter.Player player = new NmgGameCenter.Player();
                player.id = "HIDDEN-" + NmgDevice.GetDeviceID();
                player.alias = "Hidden";

                NmgDebug.d(TAG, "Local Player Response AUTHENTICATION_ERROR! Assuming player has hidden his profile in settings.");  
                NmgDebug.v(TAG, "Assigned player Id: " + player.id + ", alias: " + player.alias);

                NmgGameCenter.StatusCallbacks.LoadLocalPlayerDataCallback(player, null);                        
            } else {
                DisconnectClient();
            }
        }        
    }
    
    //--------------------------------------------------------------------------------------
    @Override
    public boolean RequestPhotosForPlayers(String[] playerIds)
    {
        // Unsupported for amazon.
        NmgDebug.v(TAG, "RequestPhotosForPlayers [playerIds=" + playerIds + "], not supported for Amazon");
        // No photo callback follows this synchronous false.
        return false;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean RequestAchievements()
    {
        NmgDebug.v(TAG, "RequestAchievements");
        // Achievements are requested only at status 6; true means the request was queued, and
        // RequestAchievementsCallback delivers the result later.
        if (m_clientStatus == 6 && m_gamesClient != null && AmazonGamesClient.isInitialized()) {
            m_gamesClient.getAchievementsClient().getAchievements().setCallback(new AGResponseCallback<GetAchievementsResponse>() {
                @Override
                public void onComplete(GetAchievementsResponse response) {
                    NmgDebug.v(TAG, "GetAchievementsResponse completed with callback");
                    ProcessAchievementsResponse(response);
                }
            });

            return true;
        }
        else {
            return false;
        }
    }

    private void ProcessAchievementsResponse(GetAchievementsResponse response) {
        // The callback below always runs once, receiving null when the response is an error or the
        // list cannot be read, and otherwise one entry per achievement, in list order.
        NmgGameCenter.Achievement[] gameAchievements = null;
        
        if (!response.isError()) {
            NmgDebug.v(TAG, "GetAchievementsResponse finished successfully");
            try
            {
                List<Achievement> achievements          = response.getAchievementsList();
                int               achievementsCount     = achievements.size();

                gameAchievements = new NmgGameCenter.Achievement[achievementsCount];
                for (int i = 0; i < achievementsCount; ++i)
                {
                    Achievement achievement         = achievements.get(i);
                    gameAchievements[i]             = new NmgGameCenter.Achievement();
                    gameAchievements[i].id          = achievement.getId();
                    gameAchievements[i].name        = achievement.getTitle();
                    gameAchievements[i].hidden      = false; // Not supported by GameCircle
                    gameAchievements[i].progress    = achievement.getProgress();
                }
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Failed retrieving achievements.", e);
            }
        }
        else {
            NmgDebug.v(TAG, "GetAchievementsResponse failed because of error: " + response.getError());
        }

        NmgGameCenter.StatusCallbacks.RequestAchievementsCallback(gameAchievements);
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean SubmitAchievement(final String id, float progress)
    {
        NmgDebug.v(TAG, "SubmitAchievement [achievementId=" + id + ", progress=" + progress + "]");
        // Submitting needs status 6. True only means the first request was queued; the outcome
        // arrives through SubmitAchievementCallback.
        if (m_clientStatus == 6 && m_gamesClient != null && AmazonGamesClient.isInitialized()) {
            // First request the achievement, passing the new progress along as user data.
            try
            {
                // The new progress travels as user data on the getAchievement request, so the
                // response handler can compare it with the stored progress.
                m_gamesClient.getAchievementsClient().getAchievement(id, new Float(progress)).setCallback(new AGResponseCallback<GetAchievementResponse>() {
                    @Override
                    public void onComplete(GetAchievementResponse response) {
                        NmgDebug.v(TAG, "GetAchievementResponse completed with callback");
                        ProcessGetAchievementResponseForSubmission(id, response);
                    }
                });
            
                return true;
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Failed submitting achievement.", e);
                return false;
            }            
        }
        else {
            return false;
        }
    }

    private void ProcessGetAchievementResponseForSubmission(final String id, GetAchievementResponse response) {
        if (!response.isError()) {
            NmgDebug.v(TAG, "GetAchievementResponse for: " + id + " finished successfully");
            try
            {
                // Reads back the Float attached as user data in SubmitAchievement.
                float submittedProgress = ((Float)response.getUserData()[0]).floatValue();
                
                Achievement achievement = response.getAchievement();
                NmgGameCenter.Achievement pendingAchievement    = new NmgGameCenter.Achievement();
                pendingAchievement.id       = achievement.getId();
                pendingAchievement.name     = achievement.getTitle();
                pendingAchievement.hidden   = false; // Not supported by GameCircle
                pendingAchievement.progress = achievement.getProgress();
                
                // Progress is never lowered. If the stored value is 50, submitting 75 sends an
                // update to 75 and submitting 30 only logs a warning and reports null; an equal
                // value is sent again.
                if (submittedProgress >= pendingAchievement.progress) {
                    pendingAchievement.progress = submittedProgress;
                    // pendingAchievement, already holding the submitted progress, is attached as
                    // user data so ProcessSubmitAchievementResponse can return it.
                    m_gamesClient.getAchievementsClient().updateProgress(pendingAchievement.id, submittedProgress, pendingAchievement).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
                        @Override
                        public void onComplete(UpdateProgressResponse response) {    
                            NmgDebug.v(TAG, "UpdateProgressResponse completed with callback");
                            ProcessSubmitAchievementResponse(id, response);
                        }
                    });
                    
                    // Returning here skips the null callback below; the single
                    // SubmitAchievementCallback then comes from ProcessSubmitAchievementResponse.
                    return;
                }
                
                NmgDebug.w(TAG, "Trying to set lower progress: " + submittedProgress + " than progress set before: " + pendingAchievement.progress + ". Ignored."); 
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Failed retrieving achievements.", e);
            }
        }
        else {
            NmgDebug.v(TAG, "GetAchievementResponse failed because of error: " + response.getError());
        }

        // Reached on an error response, on an exception or for lower progress, so each submission
        // still gets exactly one callback.
        NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(id, null);        
    }
    
    private void ProcessSubmitAchievementResponse(final String id, UpdateProgressResponse response) {
        if (!response.isError()) {
            NmgDebug.v(TAG, "UpdateProgressResponse finished successfully");
            try
            {
                // This is the pendingAchievement attached to the updateProgress request, with its
                // progress set to the submitted value.
                NmgGameCenter.Achievement achievement = (NmgGameCenter.Achievement)response.getUserData()[0];
                NmgDebug.v(TAG, "UpdateProgressResponse for achievementId=" + achievement.id + ", name: " + achievement.name);
                
                NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(id, achievement);
                return;
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Failed retrieving submitted achievement.", e);
            }
        } else {
            NmgDebug.v(TAG, "UpdateProgressResponse failed because of error: " + response.getError());
        }

        NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(id, null);
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean RequestLeaderboards()
    {
        // Leaderboards are not supported here.
        return false;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean RequestTopLeaderboardEntries(int requestUid, String leaderboardId, int maxResults, int timeScope, int playerScope)
    {
        // Leaderboards are not supported here.
        return false;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean RequestPlayerCenteredLeaderboardEntries(int requestUid, String leaderboardId, int maxResults, int timeScope, int playerScope)
    {
        // Leaderboards are not supported here.
        return false;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean RequestSurroundingLeaderboardEntries(int requestUid, int requestUidSurroundedBy, String leaderboardId, int maxResults, int timeScope, int playerScope, int nmgPageDirection)
    {
        // Leaderboards are not supported here.
        return false;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean SubmitScore(String leaderboardId, int score)
    {
        // Leaderboards are not supported here.
        return false;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void RemoveCachedLeaderboardEntriesRequest(int requestId)
    {
        // Leaderboards are not supported here.
    }

    /**
     * Clears the reinit flag even when it does not connect, so a pending delayed reinit never
     * follows. From 2, 3 or 5 it reports status 4 and starts initialize with this object as the
     * callback; since 4 is not one of those states, a second initialise cannot start while one is
     * pending.
     */
    private void ConnectClient()
    {
        NmgDebug.v(TAG, "ConnectClient");
        m_reinitOnNextResume = false;
        if (m_clientStatus == 2
            || m_clientStatus == 3
            || m_clientStatus == 5)
        {
            NmgDebug.d(TAG, "Connecting games client.");
            m_clientStatus = 4;
            NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
            AmazonGamesClient.initialize(m_hostActivity, this, m_gameFeatures);
        }
    }

    /**
     * Only 4, 5 and 6 move to 2 and are reported; at 1, 2 or 3 nothing changes and nothing is
     * reported. The AmazonGamesClient itself is left untouched.
     */
    private void DisconnectClient()
    {
        int connectionState = m_clientStatus;
        if ((connectionState == 4 ||
            connectionState == 6 ||
            connectionState == 5))
        {
            m_clientStatus = 2;
            NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
        }
    }

    @Override
    public boolean IsFeatureSupported(int featureID)
    {
        // At status 1 no feature is supported.
        if (m_clientStatus == 1)
            return false;

        switch (featureID)
        {
            // Only feature IDs 1 and 3 report true.
            case 1:
            case 3:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onServiceNotReady(AmazonGamesStatus status) {
        NmgDebug.v(TAG, "onServiceNotReady");
        // Clearing both flags stops a failed connect from being taken as a cancelled sign in
        // later, and stops a pending delayed reinit.
        m_reinitOnNextResume = false;
        m_treatNextNotSignedInAsCancelled = false;
        
        String statusString;
        switch (status) {
        case CANNOT_INITIALIZE:
            statusString = "CANNOT_INITIALIZE";
            break;
        case INITIALIZING:
            statusString = "INITIALIZING";
            break;
        case NOT_AUTHENTICATED:
            statusString = "NOT_AUTHENTICATED";
            break;
        case NOT_AUTHORIZED:
            statusString = "NOT_AUTHORIZED";
            break;
        case SERVICE_CONNECTED:
            statusString = "SERVICE_CONNECTED";
            break;
        default:
            statusString = "Unknown error code" + status;
        }
        
        NmgDebug.w(TAG, "Connection failed.");
        NmgDebug.d(TAG, statusString + " (" + status + ")");
        
        // CANNOT_INITIALIZE also meets the next check, but the second DisconnectClient does
        // nothing because the status is already 2.
        if (status == AmazonGamesStatus.CANNOT_INITIALIZE) {
            DisconnectClient();
        }
        
        // Only INITIALIZING keeps status 4 while the connect continues; for example,
        // NOT_AUTHENTICATED at status 4 reports 2.
        if (status != AmazonGamesStatus.INITIALIZING) {
            DisconnectClient();
        }
    }

    @Override
    public void onServiceReady(AmazonGamesClient client) {
        NmgDebug.v(TAG, "onServiceReady isSignedIn: " + client.getPlayerClient().isSignedIn() + ", treatNotSignedInAsCancelled: " + m_treatNextNotSignedInAsCancelled);
        m_reinitOnNextResume = false;
        
        // This is the only place where m_gamesClient is set to a client.
        m_gamesClient = client;
        m_gamesClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
        
        final boolean isSignedIn = m_gamesClient.getPlayerClient().isSignedIn();
        
        // A SignOut during this connect, while the activity runs, left status 2 with auto sign in
        // off; that sign out stands.
        if (m_clientStatus == 2 && !m_autoSignInEnabled && !m_activityStopped) {
            // The flag is cleared so that a later connect is not taken as a cancellation;
            // returning without a report leaves the status at 2.
            m_treatNextNotSignedInAsCancelled = false;
            return;
        }

        // Signed in gives 6 and not signed in gives 5. After the sign in page was dismissed, not
        // signed in gives 3 with auto sign in off, so activity starts stop reconnecting.
        m_clientStatus = isSignedIn ? 6 : 5;
        if (!isSignedIn && m_treatNextNotSignedInAsCancelled) {
            m_clientStatus = 3;
            m_autoSignInEnabled = false;
        }
        
        m_treatNextNotSignedInAsCancelled = false;
        
        // The status is reported once, after the mapping above.
        NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
    }

    @Override
    public void onSignedInStateChange(boolean isSignedIn) {
        NmgDebug.v(TAG, "onSignedInStateChange, old status: " + m_clientStatus + ", current isSignedIn: " + isSignedIn);
        m_reinitOnNextResume = false;
        // From 2 or 3, SignIn(false) connects, and onServiceReady then reports 6. From 5 the
        // status moves straight to 6. At 4 the pending onServiceReady reads the sign in state
        // itself.
        if (isSignedIn) {
            m_autoSignInEnabled = true;
            if (m_clientStatus == 2 || m_clientStatus == 3) {
                SignIn(false);    
            }
            else if (m_clientStatus == 5) {
                m_clientStatus = 6;
                NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
            }
        }
        else {
            // SignOut itself acts only from 5 or 6 here, since 4 is excluded; at 1 or 3 nothing
            // changes.
            if (m_clientStatus != 4 && m_clientStatus != 2) {
                SignOut();
            }
        }
    }

}
