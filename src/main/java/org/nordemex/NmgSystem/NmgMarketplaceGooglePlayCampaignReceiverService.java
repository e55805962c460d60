/*
 * Stores campaign keys in private SharedPreferences. onStartCommand keeps the delivered intent in
 * m_broadcastIntent and starts a new thread running m_runnableTask. The task copies every extra
 * into the GooglePlayCampaignPrefs store as a string, commits, and stops the service.
 */
package org.nordemex.NmgSystem;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.Set;

public class NmgMarketplaceGooglePlayCampaignReceiverService extends Service {

    private static final String TAG = "NmgMarketplaceGooglePlayCampaignReceiverService";
    
    /**
     * Name of the preferences store the extras are written to; it is public, so other classes can
     * open the same store by name.
     */
    public static final String CAMPAIGN_PREFS = "GooglePlayCampaignPrefs";

    
    //------------------------------------------------------------------------------
    // Member Variables
    //------------------------------------------------------------------------------
    
    private Intent      m_broadcastIntent = null;
    /**
     * Binding returns a plain Binder whose onTransact only defers to the base class, so a bound
     * client gets no service-specific calls.
     */
    private final IBinder   m_binder = new Binder() {
    
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };   
    
    private Runnable    m_runnableTask = new Runnable() {
        
        @Override
        public void run() {
            //
            // Write campaign data intent's extras into the SharedPreferences data store.
            //
            SharedPreferences preferences = getSharedPreferences(CAMPAIGN_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            // A sticky restart delivers no intent.
            Bundle campaignData = (m_broadcastIntent != null) ? m_broadcastIntent.getExtras() : null;
            
            if (campaignData != null) {
                Set<String> dataKeySet = campaignData.keySet();
                Iterator<String> dataKeyIter = dataKeySet.iterator();
                
                while (dataKeyIter.hasNext()) {
                    String dataKey = dataKeyIter.next();
                    // Each key is written as it comes, so a later campaign overwrites earlier
                    // values of the same key and leaves other stored keys in place.
                    preferencesEditor.putString(dataKey, campaignData.getString(dataKey));
                }
            }

            //
            // Commit the data.
            //
            preferencesEditor.commit();
            
            //
            // Terminate.
            //
            stopSelf();
        }
    };                       

    
    //------------------------------------------------------------------------------
    // Service Methods
    //------------------------------------------------------------------------------
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NmgDebug.d(TAG, "onStartCommand: [intent=" + intent + "; flags=" + flags + "; startId=" + startId + ']');
      
        // The field is how the intent reaches the worker thread. commit writes synchronously,
        // which is why the work runs off the thread that calls onStartCommand.
        m_broadcastIntent = intent;

        //
        // Start the runnable task.
        //
        new Thread(null, m_runnableTask, TAG).start();
        
        // START_STICKY lets the system restart the service after it is killed; on that path the
        // task commits an empty edit and stops.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    
    //------------------------------------------------------------------------------
}
