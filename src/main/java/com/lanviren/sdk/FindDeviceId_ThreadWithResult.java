package com.lanviren.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 *	A wrapper class for execution of getAdvertisingIdInfo() inside a worker thread.
 */
class FindDeviceId_ThreadWithResult extends Thread {

	private ResultSetter setter;
	private Context ctx = null;

    FindDeviceId_ThreadWithResult(Context c) {
		ctx = c;
	}

    public void setResultSetter(ResultSetter r) {

		setter = r;
	}

	/**
	 * Attempts to retrieve the advertising ID through AdvertisingIdClient,
	 * unless the Play Store is known to be unavailable.
	 */
	@Override
	public void run() {
		
		ApSingleton as = ApSingleton.getInstance(ctx);
		
		AdvertisingIdClient.Info idInfo = null;
		
		try {
			
			// A Play Store already known to be unavailable skips the lookup and reports
			// "None"/"NONE" at once.
			if (!as.playStoreAvailable) {
				setter.setResult("None", "NONE");
				return;
			}
			
			///< Otherwise, attempt to call this method
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext());
				
		///< Case: IOException, GooglePlayServicesNotAvailableException and GooglePlayServicesRepairableException
		} catch (IOException e) {
	    	// Every failure reports the same "None"/"NONE" pair, so the caller treats all of them
	    	// as Play Store unavailable.
	    	setter.setResult("None", "NONE");
	    	return;
	  }
	  catch (GooglePlayServicesNotAvailableException e) {
		  
		  setter.setResult("None", "NONE");
		  return;
      
	  } catch (GooglePlayServicesRepairableException e) {
		  
		  setter.setResult("None", "NONE");
		  return;
      
	  } catch (Exception e) {
		  setter.setResult("None", "NONE");
          return;
	  }
		
		// Reached only when getAdvertisingIdInfo returned without throwing.
		String aid = idInfo.getId();
		// The limit-ad-tracking flag is stored before the result is delivered, so the setter and
		// session start see it.
		as.isLAT = idInfo.isLimitAdTrackingEnabled();
    
		// Keyspace "AIFA" marks a real advertising ID.
		setter.setResult(aid, "AIFA");
	}
}
