/*
 * Holds the host activity and a GoogleCloudMessaging instance in static fields, and drives push
 * registration through NmgMarketplaceGooglePlayInstanceIDRegistrationService. Initialise must run
 * first: it records the activity, checks Google Play services and only then creates the messaging
 * instance. Register and Unregister do nothing until that instance exists. Deinitialise closes the
 * instance and clears both fields, after which Register and Unregister are no-ops again.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NmgMarketplaceGooglePlayNotifications {
    private static final String TAG = "NmgMarketplaceGooglePlayNotifications";
    
    //------------------------------------------------------------------------------
    // Member Variables
    //------------------------------------------------------------------------------
    
    private static GoogleCloudMessaging s_googleCloudMessaging = null;
    private static Activity             s_hostActivity = null;
    
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * 1000 * 3600 * 24 * 7 is 604,800,000 milliseconds, seven days; the product stays within int
     * range before it is widened to long.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private static final String EXTRA_MESSAGE = "message";
    
    //------------------------------------------------------------------------------
    // Android Activity Lifecycle Methods
    //------------------------------------------------------------------------------
   
    public static boolean Initialise(Activity hostActivity) {
        try {
            // The activity is stored before the check, so it stays set even when Initialise
            // returns false, while the messaging instance stays null.
            s_hostActivity = hostActivity;

            // Check device for Google Play Services, it's required.
            if (!CheckGooglePlayServicesInstalled(hostActivity)) {
                NmgDebug.w(TAG, "Google Play Services not installed or not supported.");
                return false;
            }

            s_googleCloudMessaging = GoogleCloudMessaging.getInstance(s_hostActivity);
        }
        catch (Exception e) {
            NmgDebug.e(TAG, "Could not initialise Google Cloud Messaging components.", e);
            return false;
        }
        return true;
    }
    
    public static void Deinitialise() {
        if (s_googleCloudMessaging != null) {
            s_googleCloudMessaging.close();
            s_googleCloudMessaging = null;
        }
        
        s_hostActivity = null;
    }
    
//------------------------------------------------------------------------------
// Helpers
//------------------------------------------------------------------------------

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3001;

    /**
     * Returns true only when the availability check reports SUCCESS; otherwise it returns false at
     * once and posts work to the main looper. The error dialog is shown only for user-recoverable
     * codes, with 3001 as the request code it reports back to the activity. Other codes produce no
     * dialog, only the caller's warning.
     */
    private static boolean CheckGooglePlayServicesInstalled(final Activity activity) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        
        if (resultCode != ConnectionResult.SUCCESS) {
            // This needs to run on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                }
            });
            
            return false;
        }
        return true;
    }
    
    public static void Register() {
        try {
            if (s_googleCloudMessaging != null) {
                // No extra is added, so the service fetches a token rather than deleting it.
                Intent intent = new Intent(s_hostActivity, NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);            
                s_hostActivity.startService(intent);
            }
        }
        catch (Exception e) {
            NmgDebug.e(TAG, "Register attempt failed.", e);
        }
    }
    
    public static void Unregister() {
        try {
            if (s_googleCloudMessaging != null) {
                NmgDebug.d(TAG, "Unregistering device messaging.");

                // The native token is cleared before the delete is queued, so native code stops
                // using it even if the delete later fails.
                NmgNotification.SetDeviceToken("");
                
                Intent intent = new Intent(s_hostActivity, NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
                intent.putExtra(NmgMarketplaceGooglePlayInstanceIDRegistrationService.UNREGISTER_TOKEN_KEY, true);
                s_hostActivity.startService(intent);
            }
        }
        catch (Exception e) {
            NmgDebug.e(TAG, "Unregister attempt failed.", e);
        }
    }
}
