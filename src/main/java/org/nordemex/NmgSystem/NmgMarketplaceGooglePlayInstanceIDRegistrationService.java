/*
 * Fetches or deletes the GCM registration token for the sender ID, handling one intent at a time
 * on the IntentService worker thread. A fetched token is handed to NmgNotification.SetDeviceToken.
 * Deletion is requested with the boolean extra under UNREGISTER_TOKEN_KEY.
 */
package org.nordemex.NmgSystem;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

//------------------------------------------------------------------------------
public class NmgMarketplaceGooglePlayInstanceIDRegistrationService extends IntentService {
    
    private static final String TAG = "NmgMarketplaceGooglePlayInstanceIDRegistrationService";
    public static final String UNREGISTER_TOKEN_KEY = "unregister";
    
//------------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------------

    public NmgMarketplaceGooglePlayInstanceIDRegistrationService() {
        super(TAG);
    }

//------------------------------------------------------------------------------
// IntentService Methods
//------------------------------------------------------------------------------
    
    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // Locks on the constant TAG string, so fetches and deletes in this process do not
            // overlap, even across service instances.
            synchronized (TAG) {
                // A missing extra reads as false, so a plain start intent fetches a token.
                boolean unregister = intent.getBooleanExtra(UNREGISTER_TOKEN_KEY, false);

                InstanceID instanceID = InstanceID.getInstance(this);

                String senderId = NmgMarketplaceGooglePlay.UnobfuscatedGcmAppId();
                if (senderId == null || senderId.isEmpty()) {
                    // Thrown inside the try, so an absent or empty sender ID ends in the log line
                    // below, and nothing is fetched or deleted.
                    throw new IllegalStateException("Sender id not supplied");
                }

                String GCMScope = "GCM";

                if (unregister) {
                    NmgDebug.v(TAG, "Deleting GCM token");
                    instanceID.deleteToken(senderId, GCMScope);
                }
                else {
                    NmgDebug.v(TAG, "Retrieving GCM token");
                    String token = instanceID.getToken(senderId, GCMScope, null);
                    NmgDebug.v(TAG, "Got GCM Registration Token.");

                    try {
                        NmgNotification.SetDeviceToken(token);
                    }
                    catch (UnsatisfiedLinkError e) {
                        NmgDebug.e(TAG, "Device registration came when native lib was not loaded", e);
                    }
                }
            }
        }
        catch (Exception e) {
            NmgDebug.e(TAG, "Error ocurred", e);
        }
    }
}
//------------------------------------------------------------------------------
