/*
 * Adapts Google Play Games Services to the engine's game-center interface, turning sign-in,
 * achievement, leaderboard and player requests into Google API client calls and reporting every
 * outcome through NmgGameCenter.StatusCallbacks. Initialise must run first: it checks that Play
 * Services is available, builds the API client and registers for the host activity's start, stop
 * and result events. Those events, the client's connection callbacks and the public sign-in
 * methods all drive one authentication status field, and every data request proceeds only while
 * that status is connected and the client reports itself connected. Leaderboard pages are fetched
 * on worker threads with blocking waits, and their score buffers are kept in a lock-guarded cache
 * keyed by request id so that later pages can continue from them. The player token is fetched in
 * an AsyncTask because the auth call blocks.
 */
package org.nordemex.NmgGameCenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.Vector;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgPopupView;

/**
 * Acts as its own connection and failure listener, so the client's callbacks arrive as
 * onConnected, onConnectionSuspended and onConnectionFailed below. Status moves from
 * not-initialised to disconnected or not-supported in Initialise, from disconnected or cancelled
 * to connecting in ConnectClient, to connected in onConnected, and back to disconnected or
 * cancelled in DisconnectClient.
 */
public class NmgGooglePlayGameServices implements NmgGameCenter.NmgGameServicesProvider, NmgActivityEventsReceiver,
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "NmgGooglePlayGameServices";
	
	/**
	 * Set by Initialise and used for the availability check, dialogs, popups, resolution intents,
	 * startActivityForResult and the token request; it stays null until Initialise has run.
	 */
	private Activity m_hostActivity = null;
	
	/**
	 * Built only when Play Services is available; it stays null in the not-supported case and is
	 * cleared by Deinitialise, so each public request checks it before use.
	 */
	private GoogleApiClient m_googleApiClient;
	private int m_clientStatus = NmgGameCenter.STATUS_NOT_INITIALISED;						// Authentication status as reported to NmgGameCenter.StatusCallbacks
	/**
	 * Kept after Initialise so that a user-requested SignIn in the not-supported state can show
	 * the matching Play Services error dialog.
	 */
	private int m_googlePlayServicesAvailableResult = ConnectionResult.SUCCESS;
	/**
	 * When true, an activity start reconnects a disconnected client. SignIn and an accepted
	 * resolution set it; SignOut, a cancelled resolution and unhandled result codes clear it.
	 */
	private boolean m_autoSignInEnabled = false;
	/**
	 * Holds the ConnectionResult error code whose resolution activity was launched; it is reset to
	 * -1 when the sign-in result arrives. While it is set, activity starts do not auto-connect,
	 * and onConnectionFailed does not relaunch a resolution for the same code.
	 */
	private int m_waitingForResolution = -1; 			// If user initiated an action to correct a ConnectionResult
	
	/**
	 * Records whether the most recent SignIn from a disconnected state came from the user.
	 */
	private boolean m_userRequestedSignIn = false;
	
	
	public NmgGooglePlayGameServices() {
		// The cache is created here rather than in Initialise, so Deinitialise can still lock and
		// clear it when initialisation failed.
		m_cachedLeaderboardEntriesResults = new Vector<LeaderboardEntriesResult>();
	}
	
	public boolean Initialise(Activity hostActivity) {
		NmgDebug.d(TAG, "Initialise");
		m_hostActivity = hostActivity;
		
		// Activity start, stop and activity result events
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
		
		// Any exception while checking availability or building the client falls through to the
		// not-supported status below instead of propagating.
		try {
			m_googlePlayServicesAvailableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_hostActivity);
			if (m_googlePlayServicesAvailableResult != ConnectionResult.SUCCESS) {
				NmgDebug.w(TAG, "Required Google Play Services is not available. Reason: " +
						GooglePlayServicesUtil.getErrorString(m_googlePlayServicesAvailableResult));
			}
			else {
		        // Passing this twice registers the connection and failure callbacks together;
		        // connect() is not called here.
		        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_hostActivity, this, this);
	
	            builder.addApi(Games.API);
	            builder.addScope(Games.SCOPE_GAMES);
	            
	            // Sign-in and achievement popups drawn by the library appear top-centre over the
	            // decor view set below.
	            builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

	            View decorView = m_hostActivity.getWindow().getDecorView();
	            if (decorView != null) {
	            	builder.setViewForPopups(decorView);
	            }
	            
	            m_googleApiClient = builder.build();
	            
				// The client exists but is idle; a connection starts only through SignIn, or on an
				// activity start once auto sign-in has been enabled.
				m_clientStatus = NmgGameCenter.STATUS_DISCONNECTED;
				NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
				return true;
			}
		}
		catch (Exception e) {
			NmgDebug.e(TAG, "Could not initialise GPGS client.", e);
		}
		
		// Reached both when Play Services reports a non-success code and when the try block
		// throws.
		m_clientStatus = NmgGameCenter.STATUS_NOT_SUPPORTED;
		NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		
		return false;
	}
	
	public void Deinitialise() {
		NmgDebug.d(TAG, "Deinitialise");
		// Unregistered first so no start or stop event can reconnect a client that is about to be
		// dropped.
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		
		// In the not-supported state no client was built, so there is nothing to disconnect.
		if (m_clientStatus != NmgGameCenter.STATUS_NOT_SUPPORTED) {
			DisconnectClient(false);
		}

		synchronized (m_cachedLeaderboardEntriesResults) {
			m_cachedLeaderboardEntriesResults.clear();
		}
		
		// With the client null, every request method returns false and ConnectClient only changes
		// the status.
		m_googleApiClient = null;
	}
	
	// Event handler
	public boolean handleActivityEvents(int eventId, Activity sourceActivity, Intent data, Bundle extra) {
		// Returns true for the events it consumes; results with other request codes fall to the
		// false at the end.
		switch (eventId) {
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
			NmgDebug.v(TAG, "onActivityStart");
			
			// On start automatically try to re-establish prior connection
			if (m_autoSignInEnabled && (m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) && (m_waitingForResolution == -1)) {
				// The -1 check matters because the stop event already disconnected the client
				// while the resolution activity was showing; connecting again here would race with
				// the pending sign-in result, which decides for itself whether to reconnect.
				ConnectClient();
			}
			return true;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
			NmgDebug.v(TAG, "onActivityStop");
			// Auto sign-in is left unchanged, so a client dropped on stop reconnects on the next
			// start; DisconnectClient only acts if the status was connecting or connected.
			DisconnectClient(false);
			return true;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT: {
			// The request and result codes arrive through the extra bundle under these keys, not
			// through the Intent.
			int requestCode = extra.getInt("requestCode");
			final int resultCode = extra.getInt("resultCode");
			NmgDebug.v(TAG, "onActivityResult [requestCode=" + requestCode + ", resultCode=" + resultCode + "]");

			// Sign-in resolution (9001) and games UI (65281) requests
			if ((requestCode == 9001) || (requestCode == 65281)) {

				// Cleared for any sign-in result, so the following branches and later activity
				// starts are no longer blocked by the pending resolution.
				if (requestCode == 9001) {
					// No longer waiting on a resolution result
					m_waitingForResolution = -1;
				}
				
				// An OK from the games UI request needs no action; only the sign-in resolution
				// triggers a reconnect.
				if (resultCode == Activity.RESULT_OK) {
					if (requestCode == 9001) {
						// User accepted connection
						NmgDebug.d(TAG, "User accepted resolution prompt. Reconnecting.");
						// Re-enabled so that later activity starts also reconnect after this
						// accepted sign-in.
						m_autoSignInEnabled = true;
						ConnectClient();
					}
				}
				else if (resultCode == Activity.RESULT_CANCELED) {
					if (requestCode == 9001) {
						// User canceled resolution. Ensure we're disconnected (commit user's choice).
						NmgDebug.d(TAG, "User canceled resolution prompt. Ensuring disconnection.");
						m_autoSignInEnabled = false;
						// calledByUser is needed because onConnectionFailed already moved the
						// status to disconnected before launching the resolution; without it the
						// guard in DisconnectClient would skip, and the cancelled status would
						// never be reported.
						DisconnectClient(true);
					}
				}
				else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
					NmgDebug.d(TAG, "Disconnected. Reconnection required.");

					// Need to disconnect. Attempt reconnection if this was a resolution request.
					m_autoSignInEnabled = true;
					// For a games UI result this only disconnects; because auto sign-in is now
					// true and no resolution is pending, the next activity start reconnects.
					DisconnectClient(false);
					
					if (requestCode == 9001) {
						// Attempt re-connection
						NmgDebug.d(TAG, "Automatically attempting reconnect.");
						ConnectClient();
					}
				}
				else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					// Display error dialog
					m_hostActivity.runOnUiThread(new Runnable() {
						public void run() {
							// The dialog is built and shown on the UI thread; 3001 is the request
							// code it is given. The connection status is left as it is in this
							// branch.
							Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
								resultCode, m_hostActivity, 3001);

							errorDialog.show();
						}
					});
				}
				else {
					NmgDebug.d(TAG, "Unhandled result code (" + resultCode + "). Ensuring disconnection.");
					
					// Every case shows a single-button popup; the last two arguments are passed as
					// empty strings.
					switch (resultCode) {
					case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
						String title = m_hostActivity.getString(org.nordemex.NmgSystem.R.string.common_google_play_services_notification_ticker);
						// This message is a fixed English literal, unlike the other texts which
						// come from string resources.
						String appMisconfiguredText = "Sign-in failed because the app is misconfigured. Ensure your current Google+ account is a test user.";
						String genericOk = m_hostActivity.getString(android.R.string.ok);
						NmgPopupView.DisplayPopupView(
							m_hostActivity, title, appMisconfiguredText, genericOk, "", "");
						break;
					case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
						String networkFailureTitle = m_hostActivity.getString(org.nordemex.NmgSystem.R.string.common_google_play_services_notification_ticker);
						String networkFailureText = m_hostActivity.getString(org.nordemex.NmgSystem.R.string.common_google_play_services_network_error_text);
						String networkFailureOk = m_hostActivity.getString(android.R.string.ok);
						NmgPopupView.DisplayPopupView(
							m_hostActivity, networkFailureTitle, networkFailureText, networkFailureOk, "", "");
						break;
					default:
						String unknownIssueTitle = m_hostActivity.getString(org.nordemex.NmgSystem.R.string.common_google_play_services_notification_ticker);
						// The unknown-issue message is followed by a blank line and the network
						// error text.
						String unknownIssueText = m_hostActivity.getString(org.nordemex.NmgSystem.R.string.common_google_play_services_unknown_issue) +
								"\n\n" +
								m_hostActivity.getString(org.nordemex.NmgGameCenter.R.string.common_google_play_services_network_error_text);
						String unknownIssueOk = m_hostActivity.getString(android.R.string.ok);
						NmgPopupView.DisplayPopupView(
							m_hostActivity, unknownIssueTitle, unknownIssueText, unknownIssueOk, "", "");
						break;
					}
					
					// Need to disconnect if we weren't already disconnected
					m_autoSignInEnabled = false;
					// Auto sign-in is cleared first, so the disconnect is not undone by the next
					// activity start.
					DisconnectClient(false);
				}

				return true;
			}
			break; }
		}
		
		return false;
	}

	
	public void SignIn(boolean requestedByUser) {
		NmgDebug.v(TAG, "SignIn [requestedByUser=" + requestedByUser + "]");
		
		// A non-user request in the not-supported state is silently ignored; only a user request
		// shows the dialog.
		if ((m_clientStatus == NmgGameCenter.STATUS_NOT_SUPPORTED) &&
			(requestedByUser)) {
			m_hostActivity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
						m_googlePlayServicesAvailableResult,
						m_hostActivity,
						3001);

					errorDialog.show();
				}
			});
		}
		else if ((m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) ||
				 (m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED)) {
			// Only the two disconnected states start a connection; while connecting, connected or
			// not initialised the call does nothing.
			NmgDebug.d(TAG, "Signing in" + (requestedByUser ? " (user requested)." : "."));
			m_autoSignInEnabled = true;
			m_userRequestedSignIn = requestedByUser;
			ConnectClient();
		}
	}
	
	public void SignOut() {
		NmgDebug.v(TAG, "SignOut");
		
		// Sign-out is ignored when already disconnected, so no status change is reported twice.
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTING) ||
			(m_clientStatus == NmgGameCenter.STATUS_CONNECTED)) {
			// Games.signOut is only called on a connected client; a client still connecting is
			// just disconnected below.
			if ((m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
				NmgDebug.d(TAG, "Signing out.");
				Games.signOut(m_googleApiClient);
			}
			// Cleared so the next activity start does not sign the player back in.
			m_autoSignInEnabled = false;
			DisconnectClient(false);
		}
	}
	
	public void PresentAuthenticationLogin() {
		NmgDebug.v(TAG, "PresentAuthenticationLogin");
		
		// Login and a user sign-in share one path, so the not-supported dialog also appears here.
		SignIn(true);
	}
	
	public void DisplayGameCenterView() {
		NmgDebug.v(TAG, "DisplayGameCenterView");
		
		// Only the client's existence is checked, not the authentication status.
		if (m_googleApiClient != null) {
			final Intent intent = Games.Achievements.getAchievementsIntent(m_googleApiClient);
			// Uses the games UI request code, so a reconnect-required result from this screen is
			// handled in handleActivityEvents.
			m_hostActivity.startActivityForResult(intent, 65281);
		}
	}
	
	// Raw data requests (token etc.)
	
	public void LoadLocalPlayerData() {
		NmgDebug.v(TAG, "LoadLocalPlayerData");
		
		// The player and token are delivered later through LoadLocalPlayerDataCallback from the
		// background task.
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			new GetTokenAsyncTask().execute();
		}
	}
	
	// Player data requests
	private NmgGameCenter.Player CreateNmgPlayerFrom(final Player rawPlayerObject) {
		// Converts a library Player into the engine's player record; image URIs stay null when the
		// player has no icon or hi-res image.
		NmgGameCenter.Player nmgPlayer = new NmgGameCenter.Player();
		nmgPlayer.id = rawPlayerObject.getPlayerId();
		nmgPlayer.alias = rawPlayerObject.getDisplayName();
		// The library gives no age data, so this is always false.
		nmgPlayer.isUnderAge = false; // No API info
		
		nmgPlayer.thumbnailUri = null;
		if (rawPlayerObject.hasIconImage()) {
			nmgPlayer.thumbnailUri = rawPlayerObject.getIconImageUri().toString();
		}
		nmgPlayer.photoUri = null;
		if (rawPlayerObject.hasHiResImage()) {
			nmgPlayer.photoUri = rawPlayerObject.getHiResImageUri().toString();
		}
		return nmgPlayer;
	}
	
	public boolean RequestPhotosForPlayers(final String playerIds[]) {
		NmgDebug.v(TAG, "RequestPhotosForPlayers [playerIds=" + playerIds + "]");

		// Returns false without loading anything unless connected; true means one load was started
		// per id.
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			for (int playerIdx = 0; playerIdx < playerIds.length; playerIdx++) {
				final String playerId = playerIds[playerIdx];

				NmgDebug.d(TAG, "Requested photo for user: " + playerId);

				// One asynchronous load per id, so RequestPlayerPhotoCallback fires once for each
				// id, in whatever order the results arrive.
				Games.Players.loadPlayer(m_googleApiClient, playerId)
				.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
					
					public void onResult(Players.LoadPlayersResult result) {
						PlayerBuffer players = result.getPlayers();
						int statusCode = result.getStatus().getStatusCode();
						
						NmgDebug.v(TAG, "RequestPhotosForPlayers: onPlayersLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + players.toString() + "]");

						NmgGameCenter.Player returnData = null;
						if (statusCode == GamesStatusCodes.STATUS_OK) {
							try {
								// Only the first entry of the buffer is used, as a single id was
								// requested.
								returnData = CreateNmgPlayerFrom(players.get(0));
							}
							catch (Exception e) {
								NmgDebug.e(TAG, "Failed retrieving requested player photo.", e);
							}
						}
						
						// Called even on failure, with null, so the caller receives an answer for
						// each id.
						NmgGameCenter.StatusCallbacks.RequestPlayerPhotoCallback(returnData);
						
						// Closed only after conversion, because the library Player is read from
						// the buffer; the callback receives strings pulled out beforehand.
						players.close();
					}
					
				});
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns current steps as a percentage of total steps for incremental achievements.
	 */
	private float GetAchievementProgressPercentageFrom(final Achievement achievement) {
		int currentSteps = achievement.getCurrentSteps();
		int totalSteps = achievement.getTotalSteps();
		
		// Sanity checks
		if ((currentSteps == totalSteps) && (achievement.getState() != Achievement.STATE_UNLOCKED)) {
			// A full step count on an achievement that is not unlocked is reported as 0 instead of
			// 100.
			return 0.0f;
		}
		
		// Example: 3 of 10 steps gives (3 / 10) * 100 = 30.0.
		return ((float) currentSteps / (float) totalSteps) * 100.0f;
	}
	
	public boolean RequestAchievements() {
		NmgDebug.v(TAG, "RequestAchievements");
		
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			// forceReload asks the service for fresh data rather than a cached copy.
			Games.Achievements.load(m_googleApiClient, /* forceReload= */ true)
				.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					
					public void onResult(Achievements.LoadAchievementsResult result) {
						int statusCode = result.getStatus().getStatusCode();
						AchievementBuffer achBuffer = result.getAchievements();
						
						NmgDebug.v(TAG, "RequestAchievements: onAchievementsLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + achBuffer.toString() + "]");

						// Stays null when the load fails, the buffer is empty or conversion
						// throws; the callback is made in all three cases.
						NmgGameCenter.Achievement[] returnData = null;
						if (statusCode == GamesStatusCodes.STATUS_OK) {
							try {
								if (achBuffer.getCount() > 0) {
									returnData = new NmgGameCenter.Achievement[achBuffer.getCount()];
									
									for (int i = 0; i < achBuffer.getCount(); i++) {
										Achievement curAch = achBuffer.get(i);
										returnData[i] = new NmgGameCenter.Achievement();
										returnData[i].id = curAch.getAchievementId();
										returnData[i].name = curAch.getName();
										// Hidden is derived from the achievement state; hidden
										// achievements are still included in the array.
										returnData[i].hidden = (curAch.getState() == Achievement.STATE_HIDDEN);
										
										// Incremental achievements report a step percentage;
										// standard ones report 100 when unlocked, otherwise 0.
										if (curAch.getType() == Achievement.TYPE_INCREMENTAL) {
											returnData[i].progress = GetAchievementProgressPercentageFrom(curAch);
										}
										else if (curAch.getType() == Achievement.TYPE_STANDARD) {
											// Progress is either 0/1 on iOS - check closest
											returnData[i].progress = (curAch.getState() == Achievement.STATE_UNLOCKED) ? 100.0f : 0.0f;
										}
									}
								}
							}
							catch (Exception e) {
								NmgDebug.e(TAG, "Failed retrieving achievements.", e);
							}
						}
						
						// Invoked once per request whatever the status, before the buffer is
						// released.
						NmgGameCenter.StatusCallbacks.RequestAchievementsCallback(returnData);
						
						achBuffer.close();
					}
					
				});
			
			return true;
		}
		return false;
	}
	
	public boolean SubmitAchievement(final String achievementId, final float progress) {
		NmgDebug.v(TAG, "SubmitAchievement [achievementId=" + achievementId + ", progress=" + progress + "]");
		
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {

			// Request achievement information
			Games.Achievements.load(m_googleApiClient, /* forceReload= */ false)
			.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					
					public void onResult(Achievements.LoadAchievementsResult result) {
						int statusCode = result.getStatus().getStatusCode();
						AchievementBuffer achBuffer = result.getAchievements();
						
						NmgDebug.v(TAG, "SubmitAchievement: onAchievementsLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + achBuffer.toString() + "]");

						// Set whenever some callback has been or will be sent for this submission;
						// if it stays false, the single null callback at the end reports the
						// failure.
						boolean didSubmit = false;
						try {
							if (statusCode == GamesStatusCodes.STATUS_OK) {

								// Search for achievement
								for (int i = 0; i < achBuffer.getCount(); i++) {
									Achievement curAch = achBuffer.get(i);
									// Linear search by id; when no entry matches, the submission
									// ends with a null callback.
									if (achievementId.equals(curAch.getAchievementId())) {
										// Pull out achievement
										NmgGameCenter.Achievement returnData = new NmgGameCenter.Achievement();
										returnData.id = curAch.getAchievementId();
										returnData.name = curAch.getName();
										// Filled in the same way as in RequestAchievements, so the
										// success callback carries a full achievement record.
										returnData.hidden = (curAch.getState() == Achievement.STATE_HIDDEN);
										
										if (curAch.getType() == Achievement.TYPE_INCREMENTAL) {
											returnData.progress = GetAchievementProgressPercentageFrom(curAch);
										}
										else {
											// Progress is either 0/1 on iOS - check closest
											returnData.progress = (curAch.getState() == Achievement.STATE_UNLOCKED) ? 100.0f : 0.0f;
										}

										if (curAch.getType() == Achievement.TYPE_INCREMENTAL) {
											// Calculate the difference to pass
											if (progress >= returnData.progress) {

												float progressDiff = Math.abs((returnData.progress - progress));
												// Example: stored 30%, submitted 55%, 20 total steps
												// gives a difference of 25 and (25 / 100) * 20 = 5
												// steps. The cast truncates, so with 10 steps a 5%
												// difference gives 0.5, which becomes 0.
												int incrementAmount = (int) ((progressDiff / 100.0f) * (float) curAch.getTotalSteps());
												// A zero increment sends nothing and leaves
												// didSubmit false, so the caller receives null.
												if (incrementAmount > 0) {
													// Submit progress
													Games.Achievements.incrementImmediate(m_googleApiClient, achievementId, incrementAmount)
													.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
														
														public void onResult(Achievements.UpdateAchievementResult updateResult) {
															int statusCode = updateResult.getStatus().getStatusCode();
															String ach_id = updateResult.getAchievementId();
															
															NmgDebug.v(TAG, "SubmitAchievement: onAchievementUpdated: [statusCode=" + statusCode + "(" + updateResult.getStatus().getStatusMessage() + "), achievementId=" + ach_id + "]");

															final boolean updateSuccessful = updateResult.getStatus().isSuccess();
															if (updateSuccessful) {
																// Use the achievement data with updated progress percentage for immediate success result
																final NmgGameCenter.Achievement updatedAchievement = returnData;
																// The success result reports the submitted
																// percentage rather than the truncated step count
																// that was actually sent.
																updatedAchievement.progress = progress;
																NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(ach_id, updatedAchievement);
															}
															else {
																NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(ach_id, null);
															}
														}
														
													});
													// Marked before the increment completes; the result
													// arrives later through the callback above, so the
													// null fallback below is skipped.
													didSubmit = true;
												}
												else {
													NmgDebug.w(TAG, "Achievement " + achievementId + " progress increment is too small to register. Delta: " + progressDiff + "% (" + incrementAmount + ")");
												}
											}
											else {
												// Covers a lower value only; an equal value gives a
												// zero difference and is caught by the increment
												// check.
												NmgDebug.w(TAG, "Submitted progress for achievement " + achievementId + " is lower than existing value. Tried: " + progress + ". Existing: " + returnData.progress);
											}
										}

										else {
											// Standard achievements can only be unlocked
											if (curAch.getState() != Achievement.STATE_UNLOCKED) {
												// Submit unlock (as long as progress >= 100 %)
												if (progress >= 100.0f) {
													// Immediate result
													returnData.progress = 100.0f;
													// A final alias is required so the anonymous
													// callback can capture the record whose progress was
													// just set to 100.
													final NmgGameCenter.Achievement updatedAchievement = returnData;
													
													// Send unlock request
													Games.Achievements.unlockImmediate(m_googleApiClient, achievementId)
													.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
														
														public void onResult(Achievements.UpdateAchievementResult updateResult) {
															int statusCode = updateResult.getStatus().getStatusCode();
															String ach_id = updateResult.getAchievementId();
															
															NmgDebug.v(TAG, "SubmitAchievement: onAchievementUpdated: [statusCode=" + statusCode + "(" + updateResult.getStatus().getStatusMessage() + "), achievementId=" + ach_id + "]");
	
															final boolean updateSuccessful = updateResult.getStatus().isSuccess();
															// One callback either way: the record on success,
															// null on failure.
															NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(ach_id, updateSuccessful ? updatedAchievement : null);
														}
														
													});
													didSubmit = true;
												}
												else {
													// Standard achievements have no partial state on
													// this service, so nothing is sent.
													NmgDebug.w(TAG, "Submitting non-incremental achievement with progress " + progress + " which is less than 100. This is correct, but ignored for GPGS.");

													// Return result with the submitted progress
													returnData.progress = progress;
													// The caller still gets a success callback echoing
													// its own progress, and didSubmit prevents the null
													// fallback.
													NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, returnData);
													didSubmit = true;
												}
											}
											else {
												// Already unlocked: no request is made, didSubmit
												// stays false, and the caller receives null.
												NmgDebug.w(TAG, "Requesting unlocking of an already unlocked achievement.");
											}
										}
										
										// Stop search
										break;
									}
								}
							}
						}
						catch (Exception e) {
							// Any exception while reading the buffer or issuing requests ends
							// here; if nothing was submitted, the caller then gets null.
							NmgDebug.e(TAG, "Failed submitting achievement.", e);
						}
						
						if (!didSubmit) {
							NmgGameCenter.StatusCallbacks.SubmitAchievementCallback(achievementId, null);
						}
						
						// Closed on every path; the async update callbacks use only values pulled
						// out before this point.
						achBuffer.close();
					}
					
				});
			
			return true;
		}
		return false;
	}

	public boolean RequestLeaderboards() {
		NmgDebug.v(TAG, "RequestLeaderboards");
		
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			// Fetches leaderboard ids and display names only; no scores are loaded here.
			Games.Leaderboards.loadLeaderboardMetadata(m_googleApiClient, /* forceReload= */ true)
				.setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {

			@Override
			public void onResult(Leaderboards.LeaderboardMetadataResult result) {
				int statusCode = result.getStatus().getStatusCode();
				LeaderboardBuffer leadBuffer = result.getLeaderboards();

				NmgDebug.v(TAG, "RequestLeaderboards: onLeaderboardsLoaded: [statusCode=" + statusCode + "(" + result.getStatus().getStatusMessage() + "), buffer=" + leadBuffer.toString() + "]");
				
				// Null signals failure or no leaderboards; RequestLeaderboardsCallback is always
				// invoked once.
				NmgGameCenter.Leaderboard[] returnData = null;
				if (statusCode == GamesStatusCodes.STATUS_OK) {
					try {
						if (leadBuffer.getCount() > 0) {
							int leaderboardCount = leadBuffer.getCount();
							returnData = new NmgGameCenter.Leaderboard[leaderboardCount];
							
							NmgDebug.v(TAG, "Leaderboards count: " + leaderboardCount);
							
							for (int i = 0; i < leaderboardCount; i++) {
								Leaderboard curLead = leadBuffer.get(i);

								returnData[i] = new NmgGameCenter.Leaderboard();
								returnData[i].id = curLead.getLeaderboardId();
								returnData[i].title = curLead.getDisplayName();

								NmgDebug.v(TAG, "Leaderboard[" + i + "] id: " + returnData[i].id + ", title: " + returnData[i].title);
							}
						}
					}
					catch (Exception e) {
						NmgDebug.e(TAG, "Failed retrieving leaderboards.", e);
					}
				}

				NmgGameCenter.StatusCallbacks.RequestLeaderboardsCallback(returnData);
				
				leadBuffer.close();
			}
			
		});
			return true;
		}
		return false;

	}

	// Leaderboard data requests
	private class LeaderboardEntriesResult {
		/**
		 * Request id chosen by the caller, matched exactly in the cache lookups.
		 */
		public int m_requestId;
		/**
		 * Kept open after the callback, since loadMoreScores in
		 * RequestSurroundingLeaderboardEntries pages on from this buffer.
		 */
		public LeaderboardScoreBuffer m_scores;
	}
	
	private final int k_maxLeaderboardEntriesResults = 25;
	/**
	 * Shared between worker threads and caller threads; every access goes through a synchronized
	 * block on this vector.
	 */
	private Vector<LeaderboardEntriesResult> m_cachedLeaderboardEntriesResults;
	
	/**
	 * Blocks on await, so it is only called from the worker threads started by the entry requests.
	 * Returns null when there is no client, the status is not OK, or the player has no score.
	 */
	private LeaderboardScore GetPlayerScore(final String leaderboardId, final int timeSpan, final int collection) {
		if (m_googleApiClient == null) {
			return null;
		}
		
		Leaderboards.LoadPlayerScoreResult scoreResult = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
			m_googleApiClient, leaderboardId, timeSpan, collection).await();
		
		if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
			return scoreResult.getScore();
		}
		
		return null;
	}
	
	/**
	 * Returns the index of the first entry with this id, or -1. It does not lock, so callers must
	 * already hold the lock on the cache.
	 */
	private int FindCachedLeaderboardEntriesRequestIndex(final int requestId) {
		int resultCount = m_cachedLeaderboardEntriesResults.size();
		for (int i = 0; i < resultCount; i++) {
			if (m_cachedLeaderboardEntriesResults.get(i).m_requestId == requestId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Closes the cached buffer before removing the entry; after this, the id can no longer be
	 * paged with RequestSurroundingLeaderboardEntries.
	 */
	public void RemoveCachedLeaderboardEntriesRequest(int requestId) {
		synchronized (m_cachedLeaderboardEntriesResults) {
			int resultCount = m_cachedLeaderboardEntriesResults.size();
			for (int i = 0; i < resultCount; i++) {
				if (m_cachedLeaderboardEntriesResults.get(i).m_requestId == requestId) {
					m_cachedLeaderboardEntriesResults.get(i).m_scores.close();
					m_cachedLeaderboardEntriesResults.removeElementAt(i);
					break;
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. It caches the new buffer under the request id, creating the entry
	 * if needed, then converts the buffer into entry records for the caller.
	 */
	private void RequestLeaderboardEntriesCallback(final int requestId, final LeaderboardScore playerScore, final LeaderboardScoreBuffer scores) {
		// Cache the result for later use
		LeaderboardEntriesResult cachedLeadEntriesResult = null;
		synchronized (m_cachedLeaderboardEntriesResults) {
			int index;
			index = FindCachedLeaderboardEntriesRequestIndex(requestId);
			if (index == -1) {
				cachedLeadEntriesResult = new LeaderboardEntriesResult();
				cachedLeadEntriesResult.m_requestId = requestId;
				m_cachedLeaderboardEntriesResults.add(cachedLeadEntriesResult);
			}
			else {
				cachedLeadEntriesResult = m_cachedLeaderboardEntriesResults.get(index);
			}
		}
		// Set after the lock is released; a repeated request id replaces the buffer held by the
		// existing entry.
		cachedLeadEntriesResult.m_scores = scores;

		// Retrieve the scores in the frame that was requested
		int scoreCount = scores.getCount();
		NmgGameCenter.LeaderboardEntry[] scoreArray = new NmgGameCenter.LeaderboardEntry[scoreCount];
		for (int curScore = 0; curScore < scoreCount; curScore++) {
			LeaderboardScore leadScore = scores.get(curScore);
			NmgGameCenter.LeaderboardEntry scoreData = new NmgGameCenter.LeaderboardEntry();

			// Rank and raw score are longs in the library and are narrowed to int here.
			scoreData.rank = (int)leadScore.getRank();
			scoreData.score = (int)leadScore.getRawScore();
			scoreData.player = CreateNmgPlayerFrom(leadScore.getScoreHolder());
			scoreData.formattedScore = leadScore.getDisplayScore();
			
			NmgDebug.v(TAG, "Score rank[" + scoreData.rank + "] = " + scoreData.score + " by " + scoreData.player.alias);

			scoreArray[curScore] = scoreData;
		}
		
		// When the player has no score, rank and score are 0 and the text is empty; the failure
		// paths instead send null text and a null array.
		NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(
			requestId,
			playerScore != null ? (int)playerScore.getRank() : 0,
			playerScore != null ? (int)playerScore.getRawScore() : 0,
			playerScore != null ? playerScore.getDisplayScore() : "",
			scoreArray);
	}

	public boolean RequestTopLeaderboardEntries(
		final int requestUid,
		final String leaderboardId,
		final int maxResults,
		final int timeScope,
		final int playerScope) {
		
		NmgDebug.v(TAG, "RequestTopLeaderboardEntries");
		
		// The blocking loads run on a new thread so this call returns immediately; true means only
		// that the thread was started.
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			
			new Thread() {
				public void run() {
					// The player's own score is fetched first and sent together with the page in
					// one callback.
					LeaderboardScore playerScore = GetPlayerScore(leaderboardId, timeScope, playerScope);

			        Leaderboards.LoadScoresResult scoreResult = Games.Leaderboards.loadTopScores(
		    			m_googleApiClient, leaderboardId, timeScope, playerScope, maxResults).await();
			        
			        LeaderboardScoreBuffer scores = scoreResult.getScores();
			        
					// On failure any returned buffer is closed and nothing is cached, so this
					// request id cannot be paged afterwards.
					if ((scoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) || (scores == null)) {
						if (scores != null) {
							scores.close();
						}
						NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(
							requestUid,
							0 /* playerRank */, 0 /* playerScore */, null /* playerScoreTxt */, null /* returnData */);
						return;
					}
					
					NmgDebug.v(TAG, "Leaderboard loadTopScores"
							+ " Status: " + scoreResult.getStatus()
							+ " scores count: " + scores.getCount());

					// The buffer now belongs to the cache and stays open until
					// RemoveCachedLeaderboardEntriesRequest closes it.
					RequestLeaderboardEntriesCallback(requestUid, playerScore, scores);
				}
			}.start();

			return true;
		}
		return false;
	}

	public boolean RequestPlayerCenteredLeaderboardEntries(
		final int requestUid,
		final String leaderboardId,
		final int maxResults,
		final int timeScope,
		final int playerScope) {
		
		NmgDebug.v(TAG, "RequestPlayerCenteredLeaderboardEntries");
		
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			
			new Thread() {
				public void run() {
					LeaderboardScore playerScore = GetPlayerScore(leaderboardId, timeScope, playerScope);

			        // Same flow as the top-scores request, but the page is centred on the current
			        // player's position.
			        Leaderboards.LoadScoresResult scoreResult = Games.Leaderboards.loadPlayerCenteredScores(
		    			m_googleApiClient, leaderboardId, timeScope, playerScope, maxResults).await();
			        
			        LeaderboardScoreBuffer scores = scoreResult.getScores();
			        
			        if ((scoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) || (scores == null)) {
			        	if (scores != null) {
			        		scores.close();
			        	}
			        	NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(
	    					requestUid,
	    					0 /* playerRank */, 0 /* playerScore */, null /* playerScoreTxt */, null /* returnData */);
	    				return;
	    			}
			        
			        NmgDebug.v(TAG, "Leaderboard loadPlayerCenteredScores"
			        		+ " Status: " + scoreResult.getStatus()
			        		+ " scores count: " + scores.getCount());
			        
			        // The centred page is cached under requestUid and can be paged from later.
			        RequestLeaderboardEntriesCallback(requestUid, playerScore, scores);
				}
			}.start();

			return true;
		}
		return false;
	}
	
	public boolean RequestSurroundingLeaderboardEntries(
		final int requestUid,
		final int requestUidSurroundedBy,
		final String leaderboardId,
		final int maxResults,
		final int timeScope,
		final int playerScope,
		final int nmgPageDirection) {

		NmgDebug.v(TAG, "RequestSurroundingLeaderboardEntries");
		
		// Returns false without starting a thread if the client is not connected or requestUid has
		// no cached buffer.
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			
			LeaderboardScoreBuffer oldScoreBuffer = null;
			
			// Look up the buffer cached for this request id (must have been returned by a prior request)
			synchronized (m_cachedLeaderboardEntriesResults) {
				// The lookup uses requestUid, so the buffer being paged must have been cached
				// under that same id by an earlier request.
				int index = FindCachedLeaderboardEntriesRequestIndex(requestUid);
				if (index == -1) {
					return false;
				}
				oldScoreBuffer = m_cachedLeaderboardEntriesResults.get(index).m_scores;
			}
			
			final LeaderboardScoreBuffer outerOldScoreBuffer = oldScoreBuffer;
			
			new Thread() {
				public void run() {
					LeaderboardScore playerScore = GetPlayerScore(leaderboardId, timeScope, playerScope);

			        // maxResults and the page direction are passed as given; the leaderboard id
			        // and scopes are used only for the player's own score.
			        Leaderboards.LoadScoresResult scoreResult = Games.Leaderboards.loadMoreScores(
		    			m_googleApiClient, outerOldScoreBuffer, maxResults, nmgPageDirection).await();
			        
			        LeaderboardScoreBuffer scores = scoreResult.getScores();
			        
					if ((scoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) || (scores == null)) {
						if (scores != null) {
							scores.close();
						}
						NmgGameCenter.StatusCallbacks.RequestLeaderboardEntriesCallback(
							requestUid,
							0 /* playerRank */, 0 /* playerScore */, null /* playerScoreTxt */, null /* returnData */);
						return;
					}
					
					NmgDebug.v(TAG, "Leaderboard loadMoreScores"
							+ " Status: " + scoreResult.getStatus()
							+ " scores count: " + scores.getCount());

					// The new page is cached under the same requestUid, so repeated calls keep
					// paging forward or backward from the latest buffer.
					RequestLeaderboardEntriesCallback(requestUid, playerScore, scores);
				}
			}.start();
			
			return true;
		}
		return false;
	}
	
	public boolean SubmitScore(
		final String leaderboardId,
		final int score) {

		NmgDebug.v(TAG, "SubmitScore [leaderboardId=" + leaderboardId + ", score=" + score + "]");
		
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTED) && (m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
			// Submitted immediately, with the result reported asynchronously; true means only that
			// the request was sent.
			Games.Leaderboards.submitScoreImmediate(
					m_googleApiClient,
					leaderboardId,
					score)
				.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
		
			@Override
			public void onResult(Leaderboards.SubmitScoreResult result) {
				// Success means a STATUS_OK result; the callback passes only the leaderboard id
				// and this flag.
				boolean submittedSuccessfully = (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK);
				NmgGameCenter.StatusCallbacks.SubmitScoreCallback(leaderboardId, submittedSuccessfully);
				return;
			}
			
		});
			return true;
		}
		return false;
	}


	/** Attempt to connect to the service. */
	private void ConnectClient() {
		NmgDebug.v(TAG, "ConnectClient");
		// Only the two disconnected states may start a connection, so repeated calls while
		// connecting or connected do nothing.
		if ((m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED) ||
			(m_clientStatus == NmgGameCenter.STATUS_DISCONNECTED_CANCELLED)) {
			
			if ((m_googleApiClient != null) && (!m_googleApiClient.isConnected())) {
				NmgDebug.d(TAG, "Connecting games client.");
				m_googleApiClient.connect();
			}
			
			// The status becomes connecting even when connect() was skipped because the client is
			// null or already connected.
			m_clientStatus = NmgGameCenter.STATUS_CONNECTING;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		}
	}

	/**
	 * Disconnect the API client and report the signed-out status.
	 */
	private void DisconnectClient(boolean calledByUser) {
		// If disconnecting automatically, only carry on if we were previously connecting or connected
		if ((m_clientStatus == NmgGameCenter.STATUS_CONNECTING) || (m_clientStatus == NmgGameCenter.STATUS_CONNECTED) || (calledByUser)) {
			// The calledByUser flag bypasses the status guard above, so the status is set and
			// reported even when already disconnected.
			if ((m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
				NmgDebug.d(TAG, "Disconnecting games client.");
				m_googleApiClient.disconnect();
			}
			// A user cancel reports the cancelled status, which SignIn and ConnectClient still
			// accept as a disconnected state.
			m_clientStatus = calledByUser ? NmgGameCenter.STATUS_DISCONNECTED_CANCELLED : NmgGameCenter.STATUS_DISCONNECTED;
			NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
		}
	}

	@Override
	public void onConnected(Bundle extras) {
		NmgDebug.v(TAG, "onConnected");

		// Handle connection hints
		if (extras != null) {
			// A connection hint invitation is only logged; it is not passed on.
			Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
			if ((invitation != null) && (invitation.getInvitationId() != null)) {
				NmgDebug.d(TAG, "Received an invitation: " + invitation.getInvitationId());
			}
		}
		
		// Data requests become possible only after this status change.
		m_clientStatus = NmgGameCenter.STATUS_CONNECTED;
		NmgGameCenter.StatusCallbacks.AuthenticationStatusChanged(m_clientStatus);
	}
	
	public void onConnectionFailed(ConnectionResult result) {
		NmgDebug.v(TAG, "onConnectionFailed");

		String errorName = null;
		// The error name is used only for the log line below.
		switch (result.getErrorCode()) {
		case ConnectionResult.SUCCESS: errorName = "SUCCESS"; break;
		case ConnectionResult.SERVICE_MISSING: errorName = "SERVICE_MISSING"; break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: errorName = "SERVICE_VERSION_UPDATE_REQUIRED"; break;
		case ConnectionResult.SERVICE_DISABLED: errorName = "SERVICE_DISABLED"; break;
		case ConnectionResult.SIGN_IN_REQUIRED: errorName = "SIGN_IN_REQUIRED"; break;
		case ConnectionResult.INVALID_ACCOUNT: errorName = "INVALID_ACCOUNT"; break;
		case ConnectionResult.RESOLUTION_REQUIRED: errorName = "RESOLUTION_REQUIRED"; break;
		case ConnectionResult.NETWORK_ERROR: errorName = "NETWORK_ERROR"; break;
		case ConnectionResult.INTERNAL_ERROR: errorName = "INTERNAL_ERROR"; break;
		case ConnectionResult.SERVICE_INVALID: errorName = "SERVICE_INVALID"; break;
		case ConnectionResult.DEVELOPER_ERROR: errorName = "DEVELOPER_ERROR"; break;
		case ConnectionResult.LICENSE_CHECK_FAILED: errorName = "LICENSE_CHECK_FAILED"; break;
		default: errorName = "Unknown error code"; break;
		}
		
		NmgDebug.w(TAG, "Connection failed.");
		NmgDebug.d(TAG, errorName + " (" + result.getErrorCode() + ")");

		// Need to disconnect
		DisconnectClient(false);
		
		// The earlier DisconnectClient call moves the status from connecting to disconnected,
		// which lets the ConnectClient retry below pass its guard. Without a resolution the client
		// simply stays disconnected.
		if (result.hasResolution()) {
			// Example: while waiting on a SIGN_IN_REQUIRED resolution, a second SIGN_IN_REQUIRED
			// failure does not relaunch it; another code does.
			if (m_autoSignInEnabled && (m_waitingForResolution != result.getErrorCode())) {
				// Sign-in was requested, attempt resolution unless already waiting on this error
				NmgDebug.d(TAG, "Attempting connection resolution (as user requested sign-in). Was waiting for resolution of error: " + m_waitingForResolution);
				try {
					// The resolution activity's result comes back through handleActivityEvents
					// with request code 9001.
					result.startResolutionForResult(m_hostActivity, 9001);
					// Recorded only after a successful launch; if the launch throws, the retry
					// below leaves it unchanged.
					m_waitingForResolution = result.getErrorCode();
				}
				catch (IntentSender.SendIntentException e) {
					// The intent was canceled before it was sent. Attempt to connect
					// to get an updated ConnectionResult.
					NmgDebug.w(TAG, "Resolution failed. Attempting to connect the client anyway.");
					// Retries the connection to get a fresh ConnectionResult, which arrives again
					// through this method.
					ConnectClient();
				}
			}
		}
	}
	
	public void onConnectionSuspended(int cause) {
		NmgDebug.v(TAG, "onConnectionSuspended, cause: " + cause);

		// Disconnect for now, need to resolve reconnection requirements
		DisconnectClient(false);
	}
	
	// Miscellaneous support
	public boolean IsFeatureSupported(int feature) {
		switch (feature) {
		// Game center support is reported false only in the not-supported state; view and photo
		// loading are always reported supported.
		case NmgGameCenter.SUPPORTED_GAMECENTER: return (m_clientStatus != NmgGameCenter.STATUS_NOT_SUPPORTED);
		case NmgGameCenter.SUPPORTED_GAMECENTER_VIEW: return true;
		case NmgGameCenter.SUPPORTED_PHOTO_LOADING: return true;
		default:
			return false;
		}
	}
	
	/**
	 * Runs on an AsyncTask background thread because the token request below blocks.
	 */
	private class GetTokenAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Possibly will fail if not authorised
				if ((m_googleApiClient != null) && (m_googleApiClient.isConnected())) {
					// Checked again here because the client may have disconnected between
					// LoadLocalPlayerData and the task running.
					Player player = Games.Players.getCurrentPlayer(m_googleApiClient);
					NmgGameCenter.Player nmgPlayer = CreateNmgPlayerFrom(player);
					
					String email = Games.getCurrentAccountName(m_googleApiClient);
					// getToken expects the scope list prefixed with "oauth2:".
					String scopes = "oauth2:" + Games.SCOPE_GAMES;
					String token = GoogleAuthUtil.getToken(m_hostActivity, email, scopes);
					
					// The player record and token are delivered together; when the client is not
					// connected nothing is sent.
					NmgGameCenter.StatusCallbacks.LoadLocalPlayerDataCallback(
						nmgPlayer,
						token
						);
				}
			}
			catch (Exception e) {
				// A failed player or token lookup is only logged; no callback is made in that
				// case.
				NmgDebug.e(TAG, "Error getting token", e);
			}
			return null;
		}

	}

}
