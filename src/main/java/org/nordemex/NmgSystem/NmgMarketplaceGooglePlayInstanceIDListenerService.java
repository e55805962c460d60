/*
 * Reacts to an Instance ID token refresh by starting
 * NmgMarketplaceGooglePlayInstanceIDRegistrationService with no unregister extra, so that service
 * fetches a new token and passes it to native code.
 */
package org.nordemex.NmgSystem;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

//------------------------------------------------------------------------------
public class NmgMarketplaceGooglePlayInstanceIDListenerService extends InstanceIDListenerService {
    
    private static final String TAG = "NmgMarketplaceGooglePlayInstanceIDListenerService";
    
    @Override
    public void onTokenRefresh() {
        NmgDebug.v(TAG, "OnTokenRefresh");
        
        Intent intent = new Intent(this, NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
        startService(intent);
    }
}
//------------------------------------------------------------------------------
