package com.lanviren.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *	Starts a worker thread that looks up the advertising ID and stores the result,
 *	then starts the Lanviren session.
 */
@SuppressWarnings("unused")
class FindDeviceId_AIFA {

	private volatile boolean resultReady = false;
	private volatile String threadDeviceId = "None";
	private volatile String threadKeySpace = "NONE";
	
	public void findDeviceId(final Context ctx, final String apiKey, final String apiSecret) {
		final ApSingleton as = ApSingleton.getInstance(ctx);
		
		///< Nothing is done until the session info has been set
		if (as.info != null){ 
				
			///< The thread that is created has a handle onto this Result Setter functor
			ResultSetter rs = new ResultSetter() {
				public void setResult(String id, String keySpace) {
					threadDeviceId = id;
					threadKeySpace = keySpace;
					resultReady = true;
					
					SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("LanvirenAppPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					
					// A keyspace of "NONE" marks a failed lookup; only a found ID is copied into
					// the singleton and marks the Play Store as usable.
					if (threadKeySpace.equals("NONE")) { ///< If ID was not found, cannot use Google Play Store
						editor.putBoolean("PLAYSTORE", false);
						as.playStoreAvailable = false;
					} else {
						as.AIFA = threadDeviceId;
						editor.putBoolean("PLAYSTORE", true);
						as.playStoreAvailable = true;
					}	
					editor.commit();
					
					// The session is started only after the result and preference are stored, so
					// it sees the final Play Store state.
					Lanviren.startStartSession(ctx, as.info.apiKey, as.info.secret);

					
				}
			};
			
				///< The following invokes a worker thread and calls setResult of ResultSetter above (2 back levels)
				try {
					FindDeviceId_ThreadWithResult adi = new FindDeviceId_ThreadWithResult(ctx);
					adi.setResultSetter(rs);
					// Cleared before the thread starts so the getters block until this lookup
					// delivers.
					resultReady = false;
					adi.start();
					
					} catch (Exception e) {
					// If the thread cannot be created or started, the setter runs here on the
					// calling thread, so it already stores the preference and starts the session;
					// the steps below repeat that with Play Store forced off.
					rs.setResult(Lanviren.getDeviceId(), Lanviren.getKeySpace());
					
					resultReady = true;
					
					SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("LanvirenAppPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("PLAYSTORE", false);
				
					as.playStoreAvailable = false;
					editor.commit();
					
					Lanviren.startStartSession(ctx, apiKey, apiSecret);
					
			}
		}
	}
	
	/**
	 * Waits until the advertising ID thread has delivered its result
	 * and returns the device ID.
	 */
	public  String getDeviceId() {
		ApSingleton.getInstance(ApSingleton.getContext());
		
		// Busy-waits without a sleep until setResult has run; if no lookup ever delivers, this
		// spins forever.
		while(!resultReady) {}
		
		return threadDeviceId;
		
	}
	
	/**
	 * Waits until the advertising ID thread has delivered its result
	 * and returns the keyspace.
	 */
	public  String getKeySpace() {
		ApSingleton.getInstance(ApSingleton.getContext());
		
		// Same busy-wait as getDeviceId; returns "NONE" when no ID was found.
		while(!resultReady) {}
		
		return threadKeySpace;
		
	}
}
