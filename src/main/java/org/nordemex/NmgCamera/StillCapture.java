/*
 * Takes a still photo through the system camera app and hands a downscaled pixel array to native
 * code. TakePicture creates a temporary PNG file, records its path in m_captureCache and launches
 * an ACTION_IMAGE_CAPTURE intent that writes there. The activity result arrives through
 * handleActivityEvents: on success it starts a background task that decodes, scales and forwards
 * the pixels with CaptureSuccess, and on failure it calls CaptureFailed. Initialise must run first
 * so that the result event reaches this object.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgActivityResultCodes;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class StillCapture implements NmgActivityEventsReceiver
{
	//------------------------------------------------------
	// Constants
	private static final String TAG = "StillCapture";
	
	
	//------------------------------------------------------
	// Members
	private long m_captureObj = 0;
	/**
	 * Path of the file the camera app writes into; TakePicture sets it and the result handler
	 * reads it, so a second TakePicture before that result replaces it.
	 */
	private String m_captureCache = null;
	private Activity m_activity;
	
	
	//------------------------------------------------------
	// Native Methods
	private native void CaptureFailed(long captureObj);
	private native void CaptureSuccess(long captureObj, int captureWidth, int captureHeight, int captureFormat, int[] capturedPixels);

	
	//------------------------------------------------------
	static
	{
		onNativeInit(StillCapture.class);
	}
	
    private static native void onNativeInit(Class<?> stillCaptureClass);
 

	//------------------------------------------------------
	// StillCapture Public Methods
	//------------------------------------------------------
	public void Initialise(Activity activity, long captureObj)
    {
		m_activity = activity;
        m_captureObj = captureObj;
        
        // The mask includes activity result, the only event handled.
        NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
    }
 
    
	//------------------------------------------------------
    public void Deinitialise()
    {
    	NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    }
	
    
	//------------------------------------------------------
    public boolean TakePicture()
    {
    	try
    	{
    		// Prefers the app's external files directory and falls back to internal storage when
    		// that is null.
    		String cachePath = NmgSystem.GetExternalFilesDir(m_activity);
    		
			if(cachePath == null)
			{
				cachePath = NmgSystem.GetFilesDir(m_activity);
			}
    		
			// createTempFile adds a generated part to the name and creates a new empty file for
			// each call.
			File tempCacheFile = File.createTempFile("StillCapture", ".png", new File(cachePath));
			
			tempCacheFile.mkdirs();
			tempCacheFile.deleteOnExit();
			
			if(tempCacheFile.exists() == false || tempCacheFile.isDirectory() == true)
			{
				throw new FileNotFoundException("Unable to create temporary cache file for still capture.");
			}
			
			m_captureCache = tempCacheFile.getAbsolutePath();
			
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // EXTRA_OUTPUT makes the camera app write the full image to this file instead of
	        // returning only a small thumbnail in the result.
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempCacheFile));
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
	        
	        // Returns true once the intent is launched; the outcome arrives later as an activity
	        // result carrying this request code.
	        m_activity.startActivityForResult(intent , NmgActivityResultCodes.STILL_CAPTURE_REQUEST);
	        return true;
    	}
    	catch(Exception e)
    	{
    		NmgDebug.e(TAG, "TakePicture encountered exception.", e);
    	}

    	return false;
    }
    
    
    //------------------------------------------------------
    private class StillCaptureImageProcessingTask extends AsyncTask<Object, Void, Boolean>
    {
    	public StillCaptureImageProcessingTask(long captureObj)
    	{
    		super();
    		// Writes the handle into the enclosing StillCapture's field, which doInBackground and
    		// onPostExecute read.
    		m_captureObj = captureObj;
    	}

    	@Override
        protected Boolean doInBackground(Object... params)
        {
    		try
    		{
            	String cachePath = (String)params[0];
            	
    			File tempCacheFile = new File(cachePath);
    			
    			if(tempCacheFile.exists() == false || tempCacheFile.isDirectory() == true)
    			{
    				throw new FileNotFoundException("Unable to locate still capture cache.");
    			}

    			Uri imageUri = Uri.fromFile(tempCacheFile);
    			
            	NmgDebug.v(TAG, "Camera bitmap cached location: " + cachePath);
            	
            	ContentResolver resolver = m_activity.getContentResolver();
		    	
		    	resolver.notifyChange(imageUri, null);
		    	Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, imageUri);
            	
            	NmgDebug.v(TAG, "Camera bitmap original size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
           	
            	// we'll scale the bitmap to a manageable size before passing it back
            	int resultingWidth, resultingHeight;
            	
            	// Scales so the shorter side becomes 256 while keeping the aspect ratio and
            	// truncating the other side; e.g. 4000x3000 gives ratio 256/3000 and width 341, so
            	// 341x256. Square images take the else branch and become 256x256.
            	if(bitmap.getWidth() > bitmap.getHeight())
            	{
            		resultingHeight = 256;
                	float heightRatio = (float)resultingHeight / bitmap.getHeight();
                	resultingWidth = (int)(bitmap.getWidth() * heightRatio);
            	}
            	else
            	{
                	resultingWidth = 256;
                	float widthRatio = (float)resultingWidth / bitmap.getWidth();
                	resultingHeight = (int)(bitmap.getHeight() * widthRatio);
            	}
          	
	            bitmap = Bitmap.createScaledBitmap(bitmap, resultingWidth, resultingHeight, true);
	            NmgDebug.v(TAG, "Camera bitmap scaled size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
	            
	            // getPixels fills packed ARGB ints row by row, using a stride equal to the width.
	            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
	            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	            
	    		// return the bitmap data to our native counterpart
	    		CaptureSuccess(m_captureObj, bitmap.getWidth(), bitmap.getHeight(), 4, pixels);	
	    		
	    		// The cache file is removed only after the pixels have been handed to native code.
	    		tempCacheFile.delete();
	    		
	    		return true;
    		}
    		catch(Exception e)
    		{
    			NmgDebug.e(TAG, "Exception occurred in doInBackground.", e);
    			// Any failure, including a missing file, deletes the cache path and returns false
    			// so that onPostExecute reports it.
    			new File((String)params[0]).delete();
    		}
    		
    		return false;
        }
    	
        //------------------------------------------------------
        @Override
        protected void onPostExecute(Boolean result)
        {
        	// Runs on the main thread; success was already reported from doInBackground, so only a
        	// false result is forwarded.
        	try
        	{
	        	if(result == false)
	        	{
	        		CaptureFailed(m_captureObj);
	        	}		
        	}
        	catch(Exception e)
        	{
        		NmgDebug.e(TAG, "Exception occurred in onPostExecute.", e);
        	}
        }
    }
	
	
	//------------------------------------------------------
	// NmgActivityEventsReceiver interface
	//------------------------------------------------------
    public boolean handleActivityEvents(int event, Activity activity, Intent intent, Bundle savedInstanceState)
	{
		boolean handled = true;
		
		switch(event)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
			{
				// activity result
				int requestCode = savedInstanceState.getInt("requestCode");
				int resultCode = savedInstanceState.getInt("resultCode");
				
				// Only results for the still capture request code are claimed; every other request
				// or event returns false.
				if(requestCode == NmgActivityResultCodes.STILL_CAPTURE_REQUEST)
				{
					NmgDebug.v(TAG, "onActivityResult solved by StillCapture: " + resultCode);
					
					try
					{
						//successful capture?
						if (resultCode == Activity.RESULT_OK)
						{
							// start the processing task from the main looper
							new Handler(Looper.getMainLooper()).post(new Runnable()
				            {
				                // AsyncTask.execute must be called on the main thread, hence the
				                // post to the main looper; the task then decodes off the UI thread
				                // using the path saved by TakePicture.
				                @Override
				                public void run()
				                {
				                	// we need to perform our image processing on a non-UI thread
			                		new StillCaptureImageProcessingTask(m_captureObj).execute(m_captureCache); 
				                }
				            });
						}
						else
						{
							// A cancelled or failed capture is reported at once, and the unused
							// cache file is removed.
							CaptureFailed(m_captureObj);
							new File(m_captureCache).delete();
						}
						
					}
					catch(Exception e)
					{
						NmgDebug.e(TAG, "Exception occurred whilst processing camera response.", e);
					}
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
}
