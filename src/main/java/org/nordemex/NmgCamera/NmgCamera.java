/*
 * Camera checks and camera-roll file handling, with the class handed to native code through
 * onNativeInit when it first loads. HasCamera chooses between RealtimeCapture and RealtimeCapture2
 * by API level and counts the matching cameras. SaveImageToCameraRoll registers an existing image
 * file with the gallery. GetCameraRollPath finds or creates a folder under DCIM. The methods share
 * no mutable state, and HasCamera and SaveImageToCameraRoll catch exceptions and return false
 * instead.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgCamera
{							
	static
	{
		// Runs once when the class loads, before any static method here runs, so the native side
		// gets the class early.
		NmgCamera.onNativeInit(NmgCamera.class);
	}	
	
	/**
	 * Codes passed as cameraType; NUMBER_OF_CAMERA_TYPES counts every code, including the invalid
	 * zero.
	 */
	public static final int INVALID_CAMERA_TYPE = 0;
	public static final int FRONT_FACING = 1;
	public static final int BACK_FACING = 2;
	public static final int NUMBER_OF_CAMERA_TYPES = 3;
	
	public static final int INVALID_CAPTURE_FORMAT = 0;
	public static final int CAPTURE_FORMAT_RGB = 1;
	public static final int CAPTURE_FORMAT_RGBA = 2;
	public static final int CAPTURE_FORMAT_ARGB = 3;
	public static final int NUMBER_OF_CAPTURE_FORMATS = 4;
	
	public static final int MINIMUM_API_LEVEL_FOR_CAMERA2 = 21;
	
	public void Initialise() 
	{	
	}
	
	public void Deinitialise()
	{
	}
	
	public static boolean HasCamera(Activity activity, int cameraType)
	{		
		boolean hasCamera = false;
		
		try
		{
			// Below API 21 the older capture class is queried without the activity; from 21 up the
			// activity goes to RealtimeCapture2. Either way a camera exists when the returned
			// array is non-empty.
			if (Build.VERSION.SDK_INT < MINIMUM_API_LEVEL_FOR_CAMERA2)
			{
				hasCamera = RealtimeCapture.GetCamerasOfType(cameraType).length > 0;
			}
			else
			{
				hasCamera = RealtimeCapture2.GetCamerasOfType(activity, cameraType).length > 0;
			}
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "HasCamera encountered exception.", e);
			hasCamera = false;
		}
		
		return hasCamera;
	}	
	
	
	public static boolean SaveImageToCameraRoll(final Activity activity, final String filepath)
    {
		try
		{
			File file = new File(filepath);
			// A missing file returns false before any gallery work is attempted.
			if (!file.exists())
			{
				return false;
			}
			
			// From API 29 the media store refuses a given _data path, so the media scanner
			// registers the existing file with the gallery instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The scan runs asynchronously with no callback, so true means only that the scan
				// was requested.
				MediaScannerConnection.scanFile(activity, new String[] { file.toString() }, null, null);
				return true;
			}
			
			// A bare filename gives a null parent; the exception that follows is caught and the
			// method returns false.
			File parentDir = file.getParentFile();
			// The path is lower-cased before hashing, so /sdcard/DCIM/Camera and
			// /sdcard/dcim/camera get the same bucket id.
			String bucketPath = parentDir.toString().toLowerCase();
			String bucketDisplayName = parentDir.getName().toLowerCase();
			
			ContentValues image = new ContentValues();
	        image.put(MediaStore.Images.Media.BUCKET_ID, bucketPath.hashCode());
	        image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketDisplayName);
	        image.put(MediaStore.Images.Media.SIZE, file.length());       
	        image.put(MediaStore.Images.Media.DATA, file.toString());
	        		
			// Register the new image with the gallery
			activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

			return true;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "SaveImageToCameraRoll encountered exception.", e);
			return false;
		}
    }	
	
	private static final String TAG = "NmgCamera";
	
	/**
	 * Checked in this order, so an existing Camera folder wins over the other two.
	 */
	private static final String[] PossibleCameraFolders =
		{
			"Camera",
			"100MEDIA",
			"100ANDRO",		
		};
	
	private static native void onNativeInit(Class cls);
	
	public static String GetCameraRollPath()
	{
		String cameraRollPath = null;
		File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // Create it if it doesn't exist
        if (!picturesDir.exists()) 
        {
            picturesDir.mkdirs();
        }
        
        // Check commonly used camera roll folder names
        for (int i = 0; i < PossibleCameraFolders.length; ++i)
        {
        	String cameraDirStr = picturesDir.getAbsolutePath() + "/" + PossibleCameraFolders[i];
        	
        	File cameraDir = new File(cameraDirStr);
        	if (cameraDir.exists())
        	{
        		cameraRollPath = cameraDirStr;
        		break;
        	}
        }
        
        // Create a camera roll folder if one doesn't already exist
        if (cameraRollPath == null)
        {
        	// Runs only when no candidate already exists. It creates each folder in turn, keeps
        	// the first one that exists afterwards, and returns null if all of them fail.
        	for (int i = 0; i < PossibleCameraFolders.length; ++i)
            {
            	String cameraDirStr = picturesDir.getAbsolutePath() + "/" + PossibleCameraFolders[i];
            
            	File cameraDir = new File(cameraDirStr);
            	cameraDir.mkdirs();
            	if (cameraDir.exists())
            	{
            		cameraRollPath = cameraDirStr;
               		break;
            	}
            }
        }
        
        return cameraRollPath;
	}
}
