/*
 * Receives a broadcast carrying campaign referral details, picks out eight known keys and forwards
 * them to NmgMarketplaceGooglePlayCampaignReceiverService, which stores them. Values are read
 * first from the query string of the intent's data URI and then from its string extras.
 */
package org.nordemex.NmgSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NmgMarketplaceGooglePlayCampaignReceiver extends BroadcastReceiver {
    
    private static final String TAG = "NmgMarketplaceGooglePlayCampaignReceiver";
    
    //------------------------------------------------------------------------------
    // BroadcastReceiver Methods
    //------------------------------------------------------------------------------
    
    @Override
    public void onReceive(Context context, Intent intent) {
        NmgDebug.v(TAG, "onReceive: [context=" + context.toString() + ']');
        
        // Only these keys are copied; anything else in the URI or the extras is dropped.
        String[] paramList = { 
                "referrer",
                "utm_campaign",
                "utm_source",
                "utm_medium",
                "utm_term",
                "utm_content",
                "gclid",
                "dclid"
        };

        Bundle campaignData = new Bundle();
        
        //
        // Try get fields from intent data query parameters.
        //
        if (intent != null) {
            Uri intentData = intent.getData();
            if (intentData != null) {
                for (int i = 0; i < paramList.length; ++i) {
                    String paramValue = intentData.getQueryParameter(paramList[i]);
                    
                    if (paramValue != null) {
                        campaignData.putString(paramList[i], paramValue);
                    }
                }
            }
            
            //
            // Try get fields from intent extras.
            //
            Bundle intentExtras = intent.getExtras();
            // Extras are read after the URI, so a key present in both keeps the extra's value. For
            // example, utm_source=a in the query and utm_source=b as an extra stores b.
            if (intentExtras != null) {
                for (int i = 0; i < paramList.length; ++i) {
                    String paramValue = intentExtras.getString(paramList[i]);
                    
                    if (paramValue != null) {
                        campaignData.putString(paramList[i], paramValue);
                    }
                }
            }
        }
        
        //
        // Delegate: NmgMarketplaceGooglePlayCampaignReceiverService
        //
        Intent delegateServiceIntent = new Intent(context, NmgMarketplaceGooglePlayCampaignReceiverService.class);
        // The service is started even when the intent was null or held none of the keys; in that
        // case it receives an empty bundle.
        delegateServiceIntent.putExtras(campaignData);
        context.startService(delegateServiceIntent);
    }
}
