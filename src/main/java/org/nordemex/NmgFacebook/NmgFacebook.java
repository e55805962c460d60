/*
 * Connects native code to the Facebook Android SDK for sessions, dialogs, Graph requests, Open
 * Graph publishing, invites and permission requests. Initialise stores the app id, permissions,
 * host activity and saved state, registers for activity events, and then calls Login(0), which
 * restores, reuses or builds the active Session. Each operation takes an opaque long handle from
 * the native caller and finishes by calling one of the static native callbacks with an
 * FB_RESPONSE_ code, that handle and a JSON string; on failure, GetErrorDictionary builds the code
 * and the JSON. Native share dialogs record their PendingCall in m_sessionPendingDialogs, so
 * handleActivityEvents can route an activity result back to the right handle. The dialog, request
 * and publish methods do nothing unless LoggedIn() is true, and they start network requests on the
 * UI thread through runOnUiThread.
 */
package org.nordemex.NmgFacebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.internal.AttributionIdentifiers;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

/**
 * Implements NmgActivityEventsReceiver so the activity broadcaster can forward start, stop,
 * save-state and activity-result events to handleActivityEvents, which keeps the session and
 * pending dialogs in step with the host activity.
 */
public class NmgFacebook implements NmgActivityEventsReceiver {

    /**
     * Result codes passed as errorID to the native callbacks. FB_RESPONSE_INVALID is only the
     * starting value inside GetErrorDictionary, which swaps it for FB_RESPONSE_FACEBOOK_ERROR
     * before returning, so callers never receive -1 from that method.
     */
    public static final int FB_RESPONSE_INVALID = -1;
    public static final int FB_RESPONSE_SUCCESS = 0;
    public static final int FB_RESPONSE_FACEBOOK_ERROR = 1;
    public static final int FB_RESPONSE_PLATFORM_ERROR = 2;
    public static final int FB_RESPONSE_CANCELLED = 3;
    public static final int FB_RESPONSE_REAUTHENTICATE = 4;
    public static final int FB_RESPONSE_PERMISSION_ERROR = 5;

    private static final String TAG = "NmgFacebook";

    /**
     * Used as the context for sessions and dialogs and as the target of runOnUiThread. It is null
     * before Initialise and after Deinitialise, so every method that uses it needs Initialise to
     * have run first.
     */
    private Activity                                      m_hostActivity = null;
    private String                                        m_applicationId = "";
    /**
     * Bundle given to Initialise. Login restores a session from it when there is no active
     * session, and the activity-stop event saves the active session back into this same bundle.
     */
    private Bundle                                        m_savedInstanceState = null;
    /**
     * Read permissions copied from Initialise and passed to every openForRead call made by Login.
     */
    private ArrayList<String>                             m_sessionRequestedPermissions = null;
    /**
     * Long-lived session listener. It is attached on activity start and detached on activity stop.
     * Login and RequestNewPermissions also swap it out for a one-shot listener and put it back
     * once that listener has handled its result.
     */
    private NmgSessionStatusListener                      m_sessionStatusCallback = null;
    /**
     * Maps the PendingCall returned by presenting a native dialog to the native handle that
     * started it. handleActivityEvents removes an entry once an activity result has been matched
     * to it.
     */
    private HashMap<FacebookDialog.PendingCall, Long>     m_sessionPendingDialogs = new HashMap<FacebookDialog.PendingCall, Long>();

    /**
     * Turns either a Graph request error or an exception into a Bundle with an int "errorID" and a
     * string "errorJSON". The request error is checked first, and the exception is examined only
     * when error is null. For example, a null error with a FacebookOperationCanceledException
     * yields errorID 3 and errorJSON "{}".
     */
    public static Bundle GetErrorDictionary(Context context, FacebookRequestError error, Exception exception) {
        int errorID = FB_RESPONSE_INVALID;
        JSONObject errorJSON = new JSONObject();

        try {
            // There are two cases for a request error. One with a request result and a non-null
            // body becomes a platform error carrying the server body plus extra fields. One
            // without a request result becomes a Facebook error carrying only its message.
            if (error != null) {
                if (error.getRequestResult() != null) {
                    JSONObject errorJSONFB = error.getRequestResultBody();
                    if (errorJSONFB != null) {
                        String errorName = "";
                        // Maps the SDK error category to the name stored under "fberrorCategory".
                        // CLIENT is reported as the user-cancelled name, and the default branch
                        // gives any other category the generic "other" name.
                        switch (error.getCategory()) {
                            case AUTHENTICATION_REOPEN_SESSION:
                                errorName = "FBErrorCategoryAuthenticationReopenSession";
                                break;
                            case BAD_REQUEST:
                                errorName = "FBErrorCategoryBadRequest";
                                break;
                            case CLIENT:
                                errorName = "FBErrorCategoryUserCancelled";
                                break;
                            case SERVER:
                                errorName = "FBErrorCategoryServer";
                                break;
                            case OTHER:
                                errorName = "FBErrorCategoryFacebookOther";
                                break;
                            case THROTTLING:
                                errorName = "FBErrorCategoryThrottling";
                                break;
                            case PERMISSION:
                                errorName = "FBErrorCategoryPermissions";
                                break;
                            case AUTHENTICATION_RETRY:
                                errorName = "FBErrorCategoryRetry";
                                break;
                            default:
                                errorName = "FBErrorCategoryFacebookOther";
                        }

                        // Re-parses the body's string form, so the keys added below go into a new
                        // object rather than into the SDK's own JSONObject.
                        errorJSON = new JSONObject(errorJSONFB.toString());
                        errorJSON.put("fberrorCategory", errorName);

                        // A message id of 0 means there is no user-facing string resource, so the
                        // key is added only when a resource exists. Resolving it goes through
                        // context, so context must be non-null on this path.
                        if (error.getUserActionMessageId() != 0) {
                            errorJSON.put("fberrorUserMessage",
                                    context.getResources().getString(
                                            error.getUserActionMessageId()
                                    )
                            );
                        }

                        // Stored as the strings "yes" and "no" rather than as a JSON boolean.
                        errorJSON.put("fberrorShouldNotifyUser",
                                (error.shouldNotifyUser()) ?
                                        "yes" :
                                        "no"
                        );

                        errorJSON.put("httpErrorCode", error.getRequestStatusCode());

                        // Reached only when both the request result and its body were non-null. A
                        // result with a null body leaves errorID at FB_RESPONSE_INVALID, and the
                        // fallback below then applies.
                        errorID = FB_RESPONSE_PLATFORM_ERROR;
                    }
                } else {
                    // A request error without a result but with a message becomes
                    // FB_RESPONSE_FACEBOOK_ERROR with {"error": message}. If the message is also
                    // null, nothing is set and the fallback applies.
                    if (error.getErrorMessage() != null) {
                        errorID = FB_RESPONSE_FACEBOOK_ERROR;

                        errorJSON.put("error", error.getErrorMessage());
                    }
                }
            } else if (exception != null) {
                // Default for any exception; the branches below override it for cancellation and
                // for authorization failures.
                errorID = FB_RESPONSE_PLATFORM_ERROR;

                // Cancellation carries no detail, so errorJSON stays "{}".
                if (exception instanceof FacebookOperationCanceledException) {
                    errorID = FB_RESPONSE_CANCELLED;
                } else if (exception instanceof FacebookAuthorizationException) {
                    // Exact comparison against the exception's toString text. On a match, the code
                    // stays FB_RESPONSE_PLATFORM_ERROR and a marker key is added. Any other
                    // authorization failure becomes FB_RESPONSE_PERMISSION_ERROR with its
                    // localized message.
                    if (exception.toString().compareTo("com.facebook.FacebookAuthorizationException: Couldn't find the URL.") == 0) {
                        errorJSON.put("com.facebook.sdk:InvalidOperationException", "NSURLError");
                    } else {
                        errorID = FB_RESPONSE_PERMISSION_ERROR;

                        errorJSON.put("\"FBErrorCategoryPermissions\"",
                                exception.getLocalizedMessage()
                        );
                    }
                } else {
                    // Any other exception keeps FB_RESPONSE_PLATFORM_ERROR and records its
                    // localized message.
                    errorJSON.put("\"error\"",
                            exception.getLocalizedMessage()
                    );
                }
            }

        } catch (JSONException exc) {
            // A JSON failure is only logged. The errorID and whatever keys were already added are
            // still returned below.
            NmgDebug.e(TAG, "Failed adding error dictionary data.", exc);
        }

        Bundle output = new Bundle();

        // Example: an error whose request result is non-null but whose body is null sets nothing
        // above, so it leaves here as FB_RESPONSE_FACEBOOK_ERROR with "{}". Passing null for both
        // error and exception ends the same way.
        if (errorID == FB_RESPONSE_INVALID) {
            // Unable to determine the type of error; fall back to a generic Facebook error.
            NmgDebug.w(TAG, "GetErrorDictionary was unable to choose the errorCode, putting generic FB_RESPONSE_FACEBOOK_ERROR instead of FB_RESPONSE_INVALID");
            // print out some stuff to facilitate debug
            NmgDebug.w(TAG, "Error was: " + error);
            if (error != null) {
                NmgDebug.w(TAG, "ErrorRequestResult was: " + error.getRequestResult());
                NmgDebug.w(TAG, "ErrorRequestResultBody was: " + error.getRequestResultBody());
            }
            NmgDebug.w(TAG, "Exception was: " + exception);
            errorID = FB_RESPONSE_FACEBOOK_ERROR;
        }

        // Every caller in this class reads back exactly these two keys and forwards them to a
        // native callback.
        output.putInt("errorID", errorID);
        output.putString("errorJSON", errorJSON.toString());

        return output;
    }

    // Returns true if you can present a native Facebook Open Graph dialog, false otherwise.
    public boolean CanPresentOpenGraphShareDialog() {
        // Checks against m_hostActivity, so it needs Initialise to have run.
        NmgDebug.i(TAG, "CanPresentOpenGraphShareDialog");
        return FacebookDialog.canPresentOpenGraphActionDialog(
                m_hostActivity,
                FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG
        );
    }

    // Removes currently saved instances of sessions.
    public void ClearSession() {
        // Unlike Logout, this clears the token even when the session is already closed, so the
        // SDK's stored token is removed as well.
        NmgDebug.i(TAG, "ClearSession");

        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    // After this function is called and you make no calls back into the facebook plugin you can consider it deinitialised.
    public void Deinitialise() {
        // Detaches the long-lived listener before dropping the active session, so it gets no
        // further state changes. Unregistering stops handleActivityEvents being called.
        // m_savedInstanceState and m_sessionPendingDialogs are left as they are.
        NmgDebug.i(TAG, "Deinitialise");

        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(m_sessionStatusCallback);
        }

        Session.setActiveSession(null);

        NmgActivityEventsBroadcast.UnregisterEventsListener(this);

        m_applicationId = "";
        m_hostActivity = null;
        m_sessionStatusCallback = null;
        m_sessionRequestedPermissions = null;
    }

    /**
     * Returns null when there is no active session. Otherwise it returns the session's token
     * without checking whether the session is open; LoggedIn makes that check.
     */
    public String GetActiveSessionAccessToken() {
        String ret = null;
        Session session = Session.getActiveSession();
        if (session != null) {
            ret = session.getAccessToken();
        }
        return ret;
    }

    // Returns an opaque device identifier for use in Mobile Provider Advertising API.
    public String GetAdvertiserId() {
        String ret = null;
        // Uses m_hostActivity as the context, so it needs Initialise first. The result is null
        // when the SDK returns no identifiers.
        AttributionIdentifiers identifiers = AttributionIdentifiers.getAttributionIdentifiers(m_hostActivity);
        if (identifiers != null) {
            ret = identifiers.getAndroidAdvertiserId();
        }
        return ret;
    }

    /**
     * Order matters here. The app id goes into Settings before any Session is built, the fields
     * Login reads are filled in, and Login runs last. Listener registration happens before the try
     * block, so it stays in place even if a later step throws.
     */
    public void Initialise(
            String appId,
            String[] permissionsRequest,
            boolean enablePlatformCompatibility,
            Activity hostActivity,
            Bundle savedInstanceState
    ) {
        NmgDebug.i(TAG, "Initialise");

        m_applicationId = appId;
        // Sets the process-wide SDK application id. It is set here, before Login builds or
        // restores a Session.
        Settings.setApplicationId(m_applicationId);
        m_hostActivity = hostActivity;

        // Listen for the onStart (1), onStop (2) and onActivityResult (32) events.
        NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);

        // A null permissionsRequest, or any other failure in this block, is only logged, and Login
        // is then never called.
        try {
            Settings.setPlatformCompatibilityEnabled(enablePlatformCompatibility);

            m_sessionRequestedPermissions = new ArrayList<String>();
            // Copies the array because Session.OpenRequest.setPermissions is given a List.
            for(int i = 0; i < permissionsRequest.length; i++) {
                m_sessionRequestedPermissions.add(permissionsRequest[i]);
            }

            // Kept so Login can restore from it and the activity-stop event can save into it.
            m_savedInstanceState = savedInstanceState;

            // Built before Login runs, so Login's one-shot listener has a long-lived listener to
            // hand over to.
            m_sessionStatusCallback = new NmgSessionStatusListener(m_hostActivity);

            // Logging requests to debug permission issues.
            Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

            // Should be last. Implicit request of log in.
            Login(0);
        } catch (Exception exc) {
            NmgDebug.e(TAG, "Failed attempting to initialise NmgFacebook.", exc);
        }
    }

    // Returns true if we are still logged in to facebook.
    public boolean LoggedIn() {
        // True only when an active session exists and isOpened() reports it open. Opening, created
        // and closed states all count as not logged in.
        boolean loggedIn = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            loggedIn = session.isOpened();
        }
        return loggedIn;
    }

    // Attempt to restore an existing session, or if we don't have one create a new session and login.
    public void Login(final long dialogObj) {
        // A non-zero dialogObj forces the session to open even without a cached token. With 0, the
        // session opens only when a cached token was found.
        NmgDebug.i(TAG, "Login");

        // One-shot listener. It copies dialogObj into the inherited m_dialogUserData and then
        // delegates to the base listener. Once the state is no longer OPENING and there is no
        // exception, it replaces itself on the session with m_sessionStatusCallback, so later
        // changes go only through the long-lived listener. After an exception it stays attached.
        NmgSessionStatusListener sessionCallback = new NmgSessionStatusListener(m_hostActivity) {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                m_dialogUserData = dialogObj;
                super.call(session, state, exception);

                if (state != SessionState.OPENING && session != null && exception == null) {
                    session.removeCallback(this);
                    session.addCallback(m_sessionStatusCallback);
                }
            }
        };

        Session session = Session.getActiveSession();
        boolean sessionOpenedOrCreated = false;
        // An opened or closed session cannot be opened again, so this flag marks a session that
        // must be replaced by a new one below.
        if (session != null && (session.isOpened() || session.isClosed())) {
            sessionOpenedOrCreated = true;
        }

        // A session in an unopened state, such as CREATED or CREATED_TOKEN_LOADED, is opened in
        // place with the stored permissions instead of being rebuilt.
        if (session != null && !sessionOpenedOrCreated) {
            // We have an existing session that is neither opened nor closed.

            Session.OpenRequest openRequest = new Session.OpenRequest(m_hostActivity)
                    .setCallback(sessionCallback)
                    .setPermissions(m_sessionRequestedPermissions);
            session.openForRead(openRequest);
        } else {
            // Session does not exist or it has been opened/closed

            if (session == null && m_savedInstanceState != null) {
                NmgDebug.i(TAG, "Restoring an old session");
                session = Session.restoreSession(m_hostActivity, null, sessionCallback, m_savedInstanceState);
            }

            // Example: after Logout the active session is closed, so the flag is true and a new
            // Session with the stored app id replaces it. An already open session is replaced in
            // the same way.
            if (session == null || sessionOpenedOrCreated) {
                session = new Session.Builder(m_hostActivity).setApplicationId(m_applicationId).build();
            }

            // Made active before opening, so getActiveSession in the listeners and in the other
            // methods sees this session.
            Session.setActiveSession(session);

            // Open only when a cached token was loaded or a dialog request is pending.
            boolean dialogRequest = (dialogObj != 0);
            // Example: Login(0) with a cached token opens silently. Login(0) without one leaves
            // the session CREATED and shows nothing. Login with a non-zero handle opens in every
            // case, which may show the login UI.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || dialogRequest) {
                Session.OpenRequest openRequest = new Session.OpenRequest(m_hostActivity)
                        .setCallback(sessionCallback)
                        .setPermissions(m_sessionRequestedPermissions);
                session.openForRead(openRequest);
            }
        }
    }

    // Closes the active session and clears its token information.
    public void Logout() {
        // Does nothing on an already closed session. ClearSession, by contrast, clears the token
        // regardless of state.
        NmgDebug.i(TAG, "Logout");

        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    // Present a dialog. (Will call the DialogCallback(...) native function when complete or if error)
    public void PresentDialog(
            final String dialogType,
            final Bundle params,
            final long dialogObj) {
        // WebDialog must be built and shown on the UI thread. When called from any other thread,
        // the method posts itself there, and the repeated call takes the else branch.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            m_hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PresentDialog(dialogType, params, dialogObj);
                }
            });
        } else {
            NmgDebug.i(TAG, "PresentDialog: " + dialogType);

            // When not logged in, nothing is shown and DialogCallback is not called for this
            // handle.
            if (LoggedIn()) {
                // dialogType names the web dialog action, and params is passed through unchanged
                // as its parameters.
                WebDialog.Builder builder = new WebDialog.Builder(
                        m_hostActivity,
                        Session.getActiveSession(),
                        dialogType,
                        params
                );
                builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        NmgDebug.v(TAG, "onCompleted: [dialogType=" + dialogType + "]");
                        // On success, the returned values are not forwarded; only
                        // FB_RESPONSE_SUCCESS and an empty string reach native code. A
                        // cancellation exception maps to FB_RESPONSE_CANCELLED in
                        // GetErrorDictionary.
                        if (error == null) {
                            DialogCallback(FB_RESPONSE_SUCCESS, dialogObj, "");
                        } else {
                            Bundle errorDic = GetErrorDictionary(m_hostActivity, null, error);
                            DialogCallback(
                                    errorDic.getInt("errorID"),
                                    dialogObj,
                                    errorDic.getString("errorJSON")
                            );
                        }
                    }
                });

                // Runs on the UI thread because of the thread check above.
                builder.build().show();
            }
        }
    }

    // Open Graph share dialog. (Will call the DialogCallback(...) native function when complete or if error)
    public void PresentOpenGraphShareDialog(Bundle params,
                                            long dialogObj) {
        NmgDebug.i(TAG, "PresentOpenGraphShareDialog");

        // Without an open session, nothing happens and DialogCallback is not called.
        if (LoggedIn()) {
            OpenGraphAction action;

            // Try creating the OpenGraphObject. Fails if params missing or invalid in some way.
            try {
                // Builds the action type as namespace:action. For example, nameSpace "game" and
                // action "beat" give "game:beat".
                String actionName = String.format(
                        "%s:%s",
                        params.getString("nameSpace"),
                        params.getString("action")
                );

                action = GraphObject.Factory.create(OpenGraphAction.class);
                action.setType(actionName);
                // With a targetObjectID, the action references an existing object id under the
                // targetType property. Otherwise a new object is created for posting, with the
                // action name as its type and the title, image, url and description from params.
                if (params.containsKey("targetObjectID")) {
                    action.setProperty(
                            params.getString("targetType"),
                            params.getString("targetObjectID")
                    );
                } else {
                    OpenGraphObject ogObject = OpenGraphObject.Factory.createForPost(
                            OpenGraphObject.class, actionName,
                            params.getString("title"),
                            params.getString("imageURL"),
                            params.getString("url"),
                            params.getString("description")
                    );
                    action.setProperty(params.getString("targetType"), ogObject);
                }
            } catch (Exception exc) {
                NmgDebug.e(TAG, "Failed to construct required OpenGraphObject.", exc);
                // On a construction failure, no dialog is shown and no callback is made for
                // dialogObj.
                return;
            }

            try {
                FacebookDialog.OpenGraphActionDialogBuilder builder;
                builder = new FacebookDialog.OpenGraphActionDialogBuilder(
                        m_hostActivity,
                        action,
                        params.getString("targetType")
                );
                // When the native dialog cannot be presented, nothing is shown and no callback is
                // made. There is no web fallback here, unlike in PresentShareDialog.
                if (builder.canPresent()) {
                    FacebookDialog dialog = builder.build();
                    // present() returns the PendingCall that handleActivityEvents later matches
                    // against the activity result, so the handle is stored under it.
                    m_sessionPendingDialogs.put(dialog.present(), dialogObj);
                }
            } catch (Exception exc) {
                NmgDebug.e(TAG, "Failed to construct or present OpenGraph share dialog.", exc);
            }
        }
    }

    // Share dialog. (Will call the DialogCallback(...) native function when complete or if error)
    public void PresentShareDialog(Bundle params,
                                   long dialogObj) {
        NmgDebug.i(TAG, "PresentShareDialog");

        // Without an open session, nothing happens and DialogCallback is not called.
        if (LoggedIn()) {
            boolean canPresentShareDialog = false;
            // Try constructing native share dialog. If this fails then fall back to feed dialog.
            try {
                FacebookDialog.ShareDialogBuilder builder;
                builder = new FacebookDialog.ShareDialogBuilder(m_hostActivity);

                // Name, caption and description are always set from params, even when their values
                // are null. Link and picture are set only when their keys are present.
                builder.setName(params.getString("name"));
                builder.setCaption(params.getString("caption"));

                builder.setDescription(params.getString("description"));

                if (params.containsKey("link")) {
                    builder.setLink(params.getString("link"));
                }

                if (params.containsKey("picture")) {
                    builder.setPicture(params.getString("picture"));
                }

                // Only a presentable native dialog is tracked in m_sessionPendingDialogs; its
                // result arrives later through handleActivityEvents.
                if (builder.canPresent()) {
                    canPresentShareDialog = true;

                    FacebookDialog dialog = builder.build();
                    m_sessionPendingDialogs.put(dialog.present(), dialogObj);
                }
            } catch (Exception exc) {
                NmgDebug.w(TAG, "Failed to construct or present share dialog. Falling back.", exc);
            }

            // Reached when canPresent was false or when anything in the block above threw. The
            // feed dialog receives the same params bundle unchanged.
            if (!canPresentShareDialog) {
                // Can't present the dialog under some circumstance, fallback to feed dialog.
                WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(
                        m_hostActivity,
                        Session.getActiveSession(),
                        params);

                // Same reporting as PresentDialog: success sends an empty string, and failures go
                // through GetErrorDictionary.
                builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        NmgDebug.v(TAG, "onCompleted: [values=" + values + ", error=" + error + "]");
                        if (error == null) {
                            DialogCallback(FB_RESPONSE_SUCCESS, dialogObj, "");
                        } else {
                            Bundle errorDic = GetErrorDictionary(
                                    m_hostActivity, null, error
                            );
                            DialogCallback(
                                    errorDic.getInt("errorID"),
                                    dialogObj,
                                    errorDic.getString("errorJSON")
                            );
                        }
                    }
                });

                // The dialog is built on the UI thread too, since building it needs a Looper.
                m_hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Building happens inside the posted Runnable, so the feed dialog is
                        // created and shown on the UI thread.
                        builder.build().show();
                    }
                });
            }
        }
    }

    // Publish an install of this app.
    public void PublishInstall(final String applicationID) {
        // Activates app event logging for the host activity; the applicationID argument is not
        // passed to the SDK call.
        NmgDebug.i(TAG, "PublishInstall");
        // Uses m_hostActivity as the context, so it needs Initialise to have run.
        AppEventsLogger.activateApp(m_hostActivity);
    }

    // Publish an open graph action.
    public void PublishOpenGraphAction(String action,
                                       final String graphPathFinishString,
                                       Bundle params,
                                       Bundle objectOptions,
                                       String objectHTTPMethod,
                                       String objectID,
                                       final long requestObj) {
        NmgDebug.i(TAG, "PublishOpenGraphAction");

        // Without an open session, no request is made and OpenGraphCallback is not called.
        if (LoggedIn()) {

            HttpMethod        objectOptionsHTTPMethod;
            // Only the exact uppercase strings "GET", "POST" and "DELETE" are recognised, and any
            // other string selects GET. The chosen method is used for both the create request and
            // the publish request.
            if (objectHTTPMethod.equals("GET")) {
                objectOptionsHTTPMethod = HttpMethod.GET;
            } else if (objectHTTPMethod.equals("POST")) {
                objectOptionsHTTPMethod = HttpMethod.POST;
            } else if (objectHTTPMethod.equals("DELETE")) {
                objectOptionsHTTPMethod = HttpMethod.DELETE;
            } else {
                objectOptionsHTTPMethod = HttpMethod.GET;
            }

            // Without an object ID, a request creates the object first.
            // If that request succeeds a new request will be made to publish the action.
            // The result of the publish request is passed to the finish callback.

            final String targetType = action.substring(action.indexOf(":") + 1);
            // targetType, computed just above, is the text after the first colon in action. For
            // example, "game:recipe" gives "recipe". When action has no colon, indexOf returns -1,
            // substring starts at 0, and the whole string is used.
            boolean explicitShare = params.getString("fb:explicitly_shared").equals("true");

            // With an objectID, a single publish request references the existing object. objectID
            // must be non-null for isEmpty to be called.
            if (!objectID.isEmpty()) {
                Bundle objParams = new Bundle();
                // The object is passed as a parameter named by targetType; for example, recipe=123
                // for targetType "recipe" and objectID "123".
                objParams.putString(targetType, objectID);

                if (explicitShare) {
                    objParams.putString("fb:explicitly_shared", "true");
                }

                // Posts to graphPathFinishString rather than to action. The action path is used
                // only when an object must first be created.
                final Request publishReq = new Request(
                        Session.getActiveSession(),
                        graphPathFinishString,
                        objParams,
                        objectOptionsHTTPMethod,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                FacebookRequestError error = response.getError();
                                if (error == null) {
                                    // On success, the whole response graph object is forwarded as
                                    // JSON.
                                    String resultJSON = response.getGraphObject().getInnerJSONObject().toString();
                                    OpenGraphCallback(FB_RESPONSE_SUCCESS,
                                            requestObj,
                                            resultJSON);
                                } else {
                                    Bundle errorDic = GetErrorDictionary(m_hostActivity, error, null);
                                    OpenGraphCallback(
                                            errorDic.getInt("errorID"),
                                            requestObj,
                                            errorDic.getString("errorJSON"));
                                }
                            }
                        }
                );
                // Requests are started from the UI thread, and the callback runs when the request
                // completes.
                m_hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        publishReq.executeAsync();
                    }
                });
            } else {
                // First request of a chain of two. It sends params to the action path to create
                // the object. Its callback reads the new "id" and only then builds and starts the
                // publish request, so the second request never runs if the first fails.
                Request createUserObjectRequest = new Request(
                        Session.getActiveSession(),
                        action,
                        params,
                        objectOptionsHTTPMethod,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                FacebookRequestError error = response.getError();
                                if (error == null) {
                                    try {
                                        // getString throws JSONException when the response has no
                                        // "id". That is caught below and reported as
                                        // FB_RESPONSE_PLATFORM_ERROR with a plain message instead
                                        // of JSON.
                                        String id = response.getGraphObject().getInnerJSONObject().getString("id");
                                        Bundle params = new Bundle();
                                        // Same parameter shape as the direct path: the new
                                        // object's id under the targetType key, plus the
                                        // explicit-share flag when requested.
                                        params.putString(targetType, id);

                                        if (explicitShare) {
                                            params.putString("fb:explicitly_shared", "true");
                                        }

                                        // Publishes against graphPathFinishString with the same
                                        // HTTP method as the create request.
                                        final Request publishReq = new Request(
                                                Session.getActiveSession(),
                                                graphPathFinishString,
                                                params,
                                                objectOptionsHTTPMethod,
                                                new Request.Callback() {
                                                    @Override
                                                    public void onCompleted(Response response) {
                                                        FacebookRequestError error = response.getError();
                                                        if (error == null) {
                                                            String resultJSON = response.getGraphObject().getInnerJSONObject().toString();
                                                            OpenGraphCallback(
                                                                    FB_RESPONSE_SUCCESS,
                                                                    requestObj,
                                                                    resultJSON
                                                            );
                                                        } else {
                                                            Bundle errorDic = GetErrorDictionary(m_hostActivity, error, null);
                                                            OpenGraphCallback(
                                                                    errorDic.getInt("errorID"),
                                                                    requestObj,
                                                                    errorDic.getString("errorJSON")
                                                            );
                                                        }
                                                    }
                                                }
                                        );

                                        // Posted to the UI thread like the first request, so the
                                        // whole chain is started from there.
                                        m_hostActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                publishReq.executeAsync();
                                            }
                                        });
                                    } catch (JSONException e) {
                                        NmgDebug.w(TAG, "Expected 'id' not present in response.", e);
                                        OpenGraphCallback(
                                                FB_RESPONSE_PLATFORM_ERROR,
                                                requestObj,
                                                "Expected 'id' not present in response."
                                        );
                                    }
                                } else {
                                    // A failure to create the object ends the chain here, and its
                                    // error is reported to the same requestObj.
                                    Bundle errorDic = GetErrorDictionary(m_hostActivity, error, null);
                                    OpenGraphCallback(
                                            errorDic.getInt("errorID"),
                                            requestObj,
                                            errorDic.getString("errorJSON")
                                    );
                                }
                            }
                        }
                );

                m_hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        createUserObjectRequest.executeAsync();
                    }
                });
            }
        }
    }


    // Make a request of the Facebook Graph. Can be to get, post or delete some things.
    public void Request(String requestType, Bundle params, String HTTPmethod, final long requestObj, final boolean readAfterPost) {
        NmgDebug.i(TAG, "Request: " + requestType);

        // Without an open session, no request is made and RequestCallback is not called.
        if (LoggedIn()) {
            HttpMethod httpMethod;
            // Only the exact uppercase strings "GET", "POST" and "DELETE" are recognised, and any
            // other string selects GET.
            if (HTTPmethod.equals("GET")) {
                httpMethod = HttpMethod.GET;
            } else if (HTTPmethod.equals("POST")) {
                httpMethod = HttpMethod.POST;
            } else if (HTTPmethod.equals("DELETE")) {
                httpMethod = HttpMethod.DELETE;
            } else {
                httpMethod = HttpMethod.GET;
            }

            // requestType is used as the Graph path, and params as the request parameters.
            final Request request = new Request(
                    Session.getActiveSession(),
                    requestType,
                    params,
                    httpMethod,
                    new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            NmgDebug.v(TAG, "Request: onCompleted: [requestType=" + requestType + "]");
                            FacebookRequestError error = response.getError();
                            // Request errors are converted by GetErrorDictionary and reported with
                            // the same requestObj.
                            if (error != null) {
                                Bundle errorDic = GetErrorDictionary(
                                        m_hostActivity,
                                        error,
                                        null
                                );
                                RequestCallback(
                                        errorDic.getInt("errorID"),
                                        requestObj,
                                        errorDic.getString("errorJSON")
                                );
                            } else {
                                try {
                                    // A null graph object here throws, and the catch below reports
                                    // it through GetErrorDictionary as an exception.
                                    JSONObject object = response.getGraphObject().getInnerJSONObject();
                                    String objectID = null;
                                    if (object.has("id")) {
                                        objectID = object.getString("id");
                                    }
                                    // Example: a POST whose response is {"id":"42"} with
                                    // readAfterPost true starts a GET of "42" and reports that
                                    // object's JSON instead. A response without "id", or
                                    // readAfterPost false, reports the first response body
                                    // directly.
                                    if (objectID == null || !readAfterPost) {
                                        RequestCallback(
                                                FB_RESPONSE_SUCCESS,
                                                requestObj,
                                                object.toString()
                                        );
                                    } else {
                                        // The follow-up read uses the returned id as its path,
                                        // with no parameters and GET. It reports to the same
                                        // requestObj, so native code receives a single callback
                                        // for the pair.
                                        Request readFinishRequest = new Request(
                                                Session.getActiveSession(),
                                                objectID,
                                                null,
                                                HttpMethod.GET,
                                                new Request.Callback() {
                                                    @Override
                                                    public void onCompleted(Response response) {
                                                        FacebookRequestError error = response.getError();
                                                        if (error != null) {
                                                            Bundle errorDic = GetErrorDictionary(
                                                                    m_hostActivity,
                                                                    error,
                                                                    null
                                                            );
                                                            RequestCallback(
                                                                    errorDic.getInt("errorID"),
                                                                    requestObj,
                                                                    errorDic.getString("errorJSON")
                                                            );
                                                        } else {
                                                            JSONObject object = response.getGraphObject().getInnerJSONObject();
                                                            RequestCallback(
                                                                    FB_RESPONSE_SUCCESS,
                                                                    requestObj,
                                                                    object.toString()
                                                            );
                                                        }
                                                    }
                                                }
                                        );
                                        // Started from the UI thread, like the first request.
                                        m_hostActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                readFinishRequest.executeAsync();
                                            }
                                        });
                                    }
                                } catch (Exception exc) {
                                    // Any exception while handling the first response becomes
                                    // FB_RESPONSE_PLATFORM_ERROR through GetErrorDictionary's
                                    // exception branch.
                                    NmgDebug.e(TAG, "Failed to finalise request.", exc);
                                    Bundle errorDic = GetErrorDictionary(m_hostActivity, null, exc);
                                    RequestCallback(
                                            errorDic.getInt("errorID"),
                                            requestObj,
                                            errorDic.getString("errorJSON")
                                    );
                                }
                            }
                        }
                    }
            );

            // executeAsync is called from the UI thread, whichever thread called Request.
            m_hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    request.executeAsync();
                }
            });
        }
    }

    // Request an invite. (Will call the RequestInviteCallback(...) native function when complete or if error)
    public void RequestInvite(String requestTitle, String requestMessage, final Bundle params, final long inviteObj) {
        // The requests dialog is built and shown on the UI thread. A call from another thread
        // posts itself there, and the repeated call takes the else branch.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            m_hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RequestInvite(requestTitle, requestMessage, params, inviteObj);
                }
            });
        } else {
            NmgDebug.i(TAG, "RequestInvite");

            // Without an open session, nothing is shown and RequestInviteCallback is not called.
            if (LoggedIn()) {
                WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(
                        m_hostActivity,
                        Session.getActiveSession(),
                        params
                );
                // Title and message come from the arguments rather than from params.
                builder.setTitle(requestTitle);
                builder.setMessage(requestMessage);
                builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        NmgDebug.v(TAG, "onCompleted: [requestTitle=" + requestTitle + "]");
                        // On success, the values from the dialog are not forwarded; only
                        // FB_RESPONSE_SUCCESS and an empty string reach native code.
                        if (error == null) {
                            RequestInviteCallback(
                                    FB_RESPONSE_SUCCESS,
                                    inviteObj,
                                    ""
                            );
                        } else {
                            Bundle errorDic = GetErrorDictionary(
                                    m_hostActivity,
                                    null,
                                    error
                            );
                            RequestInviteCallback(
                                    errorDic.getInt("errorID"),
                                    inviteObj,
                                    errorDic.getString("errorJSON")
                            );
                        }
                    }
                });

                // Runs on the UI thread because of the thread check above.
                builder.build().show();
            }
        }
    }

    // Request for new permissions. (Will call the PermissionsRequestCallback(...) native function when complete or if error)
    public void RequestNewPermissions(String[] permissions, String defaultAudienceStr, boolean forRead, final long permissionsRequestObj) {
        NmgDebug.i(TAG, "RequestNewPermissions");

        Session session = Session.getActiveSession();
        // Without an active session, nothing is requested and PermissionsRequestCallback is not
        // called. An unopened session still goes through.
        if (session != null) {
            SessionDefaultAudience defaultAudience = null;
            // Matching ignores case. For example, "fbsessiondefaultaudienceonlyme" selects
            // ONLY_ME. Any unrecognised string, including an empty one, selects EVERYONE.
            if (defaultAudienceStr.compareToIgnoreCase("FBSessionDefaultAudienceNone") == 0) {
                defaultAudience = SessionDefaultAudience.NONE;
            } else if (defaultAudienceStr.compareToIgnoreCase("FBSessionDefaultAudienceOnlyMe") == 0) {
                defaultAudience = SessionDefaultAudience.ONLY_ME;
            } else if (defaultAudienceStr.compareToIgnoreCase("FBSessionDefaultAudienceFriends") == 0) {
                defaultAudience = SessionDefaultAudience.FRIENDS;
            } else {
                defaultAudience = SessionDefaultAudience.EVERYONE;
            }

            // Copies the array because NewPermissionsRequest is given a List.
            ArrayList<String> permissionList = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                permissionList.add(permissions[i]);
            }

            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                    m_hostActivity,
                    permissionList
            );


            // Detach the regular status callback while the permissions request is pending.
            session.removeCallback(m_sessionStatusCallback);
            // One-shot listener. It reports success whenever no exception is given, without
            // checking which permissions the session now holds. After reporting, it puts the
            // long-lived listener back so later state changes go there.
            newPermissionsRequest.setCallback(new NmgSessionStatusListener(m_hostActivity) {
                @Override
                public void call(Session session, SessionState state, Exception error) {
                    if (error == null) {
                        PermissionsRequestCallback(
                                FB_RESPONSE_SUCCESS,
                                permissionsRequestObj,
                                ""
                        );
                    } else {
                        Bundle errorDic = GetErrorDictionary(m_hostActivity, null, error);
                        PermissionsRequestCallback(
                                errorDic.getInt("errorID"),
                                permissionsRequestObj,
                                errorDic.getString("errorJSON")
                        );
                    }

                    // Switch back to the NMG callback
                    session.removeCallback(this);
                    // Re-attaches the listener removed before the request, so the session ends up
                    // with the same listener it had before.
                    session.addCallback(m_sessionStatusCallback);

                }
            });

            // The audience parsed above is applied to the request.
            newPermissionsRequest.setDefaultAudience(defaultAudience);

            // The forRead flag decides between a read request and a publish request. The same
            // listener and audience are used in both cases.
            if (forRead) {
                session.requestNewReadPermissions(newPermissionsRequest);
            } else {
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    @Override
    public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extraData) {
        // Returns true when the event was consumed here, and false otherwise.
        switch (eventType) {
            // On activity start, the long-lived listener is attached to the active session. The
            // event is not reported as consumed.
            case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START: {
                NmgDebug.v(TAG, "onActivityStart");

                Session session = Session.getActiveSession();
                if (session != null) {
                    session.addCallback(m_sessionStatusCallback);
                }
            } break;

            // On activity stop, the session is saved into the bundle kept from Initialise, and
            // then the long-lived listener is detached. This case always reports the event as
            // consumed.
            case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP: {
                NmgDebug.v(TAG, "onActivityStop");

                Session session = Session.getActiveSession();
                if (session != null) {
                    Session.saveSession(session, m_savedInstanceState);
                    session.removeCallback(m_sessionStatusCallback);
                }
                return true;
            }

            // Saves the active session into the bundle supplied with the save-state event.
            case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE: {
                NmgDebug.v(TAG, "onSaveInstanceState");
                Session.saveSession(Session.getActiveSession(), extraData);
            }break;

            // The request and result codes come from the extraData keys "requestCode" and
            // "resultCode", so extraData must be non-null when a session exists.
            case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT: {
                NmgDebug.v(TAG, "onActivityResult");

                Session session = Session.getActiveSession();
                if (session != null) {
                    final int requestCode = extraData.getInt("requestCode");
                    int resultCode = extraData.getInt("resultCode");

                    // The session gets the first chance at the result, for example after a login
                    // or permissions activity. Pending dialogs are checked only when the session
                    // does not handle it.
                    if (session.onActivityResult(m_hostActivity, requestCode, resultCode, intent)) {
                        NmgDebug.v(TAG, "onActivityResult solved by Session.");
                        return true;
                    } else {
                        // Each pending dialog is offered the result in turn, using a callback
                        // bound to its own handle. The entry is removed only immediately before
                        // returning, so the iteration never continues after the map changes.
                        for(Map.Entry<FacebookDialog.PendingCall, Long> entry : m_sessionPendingDialogs.entrySet()) {
                            final long dialogObj = entry.getValue();

                            // Built fresh for each entry so it captures that entry's native
                            // handle.
                            FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
                                @Override
                                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                                    Log.v(TAG, "onComplete: [pendingCall=" + pendingCall + "]");
                                    DialogCallback(FB_RESPONSE_SUCCESS, dialogObj, "");
                                }

                                @Override
                                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                                    Log.v(TAG, "onError: [pendingCall=" + pendingCall + ", error=" + error + "]");
                                    Bundle errorDic = GetErrorDictionary(
                                            m_hostActivity, null, error
                                    );
                                    DialogCallback(
                                            errorDic.getInt("errorID")  ,
                                            dialogObj   ,
                                            errorDic.getString("errorJSON")
                                    );
                                }
                            };

                            // FacebookDialog.handleActivityResult reports whether this pending
                            // call owned the result. Only that entry is removed, and the others
                            // stay pending.
                            if (FacebookDialog.handleActivityResult(m_hostActivity, entry.getKey(), requestCode, intent, dialogCallback)) {
                                NmgDebug.v(TAG, "onActivityResult solved by FacebookDialog.");
                                m_sessionPendingDialogs.remove(entry.getKey());
                                return true;
                            }
                        }
                    }
                }
            } break;

            default: {
            } break;
        }

        // Reached for start and save-state events and for results that nothing above handled, so
        // the broadcaster sees them as not consumed.
        return false;
    }

    /**
     * Native method called once from the static initializer below with this class object.
     */
    private native static void onNativeInit(Class<?> clazz);

    /**
     * Native callback for every dialog result. It receives an FB_RESPONSE_ code, the caller's
     * handle, and either an empty string or error JSON.
     */
    public static native void DialogCallback(
            int     errorID,
            long    dialogObj,
            String  errorJSON
    );

    /**
     * Native callback for PublishOpenGraphAction. The string is the response JSON on success, and
     * error JSON or a plain message on failure.
     */
    public static native void OpenGraphCallback(
            int     errorID,
            long    requestObj,
            String  errorJSON
    );

    /**
     * Native callback for RequestNewPermissions. It is called once per request, when the one-shot
     * listener fires.
     */
    public static native void PermissionsRequestCallback(
            int     errorID,
            long    permissionsRequestObj,
            String  errorJSON
    );

    /**
     * Native callback for Request. On success, the string is the response object's JSON, or the
     * follow-up read's JSON when readAfterPost applies.
     */
    public static native void RequestCallback(
            int     errorID,
            long    requestObj,
            String  errorJSON
    );

    /**
     * Native callback for RequestInvite. The string is empty on success and error JSON on failure.
     */
    public static native void RequestInviteCallback(
            int     errorID,
            long    inviteObj,
            String  errorJSON
    );

    static {
        // Runs when the class is first initialised. The native library must already be loaded by
        // then, or calling this native method throws UnsatisfiedLinkError.
        NmgFacebook.onNativeInit(NmgFacebook.class);
    }
}
