/*
 * Streams a camera preview into an external GL texture and reports its lifecycle to native code
 * through the handle passed to Initialise. Initialise picks a camera id: the preferred type first,
 * then the first back camera, then the first front camera. SetupCaptureDevice opens that camera,
 * picks a preview size and binds it to a SurfaceTexture whose frame callback notifies native code.
 * Start and Stop begin and end the preview and report the preview size or the stop to native code,
 * while Update latches the newest frame each tick. Activity stop and start events release the
 * camera and reopen it, and Deinitialise releases everything.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class RealtimeCapture implements NmgActivityEventsReceiver, OnFrameAvailableListener
{
	////////////////
	//	CLASS data
	private static final String TAG = "RealtimeCapture";

	/**
	 * Each native callback receives m_captureObj so native code can find its capture object, and
	 * CaptureStarted also receives the preview size that was applied.
	 */
	public static native void CaptureStarted(long captureObj, int width, int height);
	public static native void CaptureStopped(long captureObj);
	public static native void CaptureFrameAvailable(long captureObj);
	public static native void CaptureFailed(long captureObj);

	/**
	 * The native hook is registered only below Lollipop, and no other path in this class calls
	 * onNativeInit.
	 */
	static
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			onNativeInit(RealtimeCapture.class);
	}
	
	private static native void onNativeInit(Class clazz);
	

	////////////////////////
	//	Interface methods
	public RealtimeCapture() {}

	/**
	 * The activity listener is registered before any camera is found, so Deinitialise is still
	 * needed when Initialise returns early. On an early return m_cameraId stays -1, and Start then
	 * returns false.
	 */
	public void Initialise(Activity activity, long captureObj, int preferredCameraType, 
		int requiredCaptureType, long externalGlTexture)
	{
		m_activity = activity;
		m_captureObj = captureObj;
		m_previewSurfaceGlTextureId = externalGlTexture;
		NmgActivityEventsBroadcast.RegisterEventsListener(this, 3);
		
		// On these two models the preview keeps the preferred-for-video or default size and skips
		// the screen-size matching in SetupCaptureDevice.
		if(Build.MODEL.equals("SM-T210") || Build.MODEL.equals("SM-T110"))
		{
			m_alwaysUsePreferredOrDefaultPreviewSize = true;
		}
		
		// Camera types: 1 = front, 2 = back.
		Integer[] frontCamerasList = GetCamerasOfType(NmgCamera.FRONT_FACING);
		Integer[] backCamerasList = GetCamerasOfType(NmgCamera.BACK_FACING);
		if(frontCamerasList.length == 0 && backCamerasList.length == 0)
		{
			NmgDebug.e(TAG, "No cameras found for real-time capture.");
			return;
		}

		// For example, if front is preferred but only back cameras exist, the first two checks
		// leave -1 and the back-camera fallback picks backCamerasList[0].
		int cameraIdToTry = -1;

		// Try for the preferred camera type.
		if(preferredCameraType == NmgCamera.FRONT_FACING)
		{
			if(frontCamerasList.length > 0)
				cameraIdToTry = frontCamerasList[0];
		}

		if(cameraIdToTry < 0)
		{
			if(preferredCameraType == NmgCamera.BACK_FACING)
			{
				if(backCamerasList.length > 0)
					cameraIdToTry = backCamerasList[0];
			}
		}

		// Didn't get the preferred camera type. Try the back camera. If that fails, then go with the first front camera.
		if(cameraIdToTry < 0)
		{
			if(backCamerasList.length > 0)
				cameraIdToTry = backCamerasList[0];
		}
		if(cameraIdToTry < 0)
		{
			if(frontCamerasList.length > 0)
				cameraIdToTry = frontCamerasList[0];
		}
		
		if(cameraIdToTry < 0)
		{
			NmgDebug.e(TAG, "Could not evaluate a camera of choice.");
			return;
		}

		SetupCaptureDevice(cameraIdToTry, requiredCaptureType);
	}

	/**
	 * Resetting m_cameraId and m_captureType stops a later Start from reopening the camera,
	 * because Start reopens only when m_cameraId is not -1.
	 */
	public void Deinitialise()
	{
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);

		try
		{
			m_cameraId = -1;
			m_captureType = -1;
			if(m_camera != null)
			{
				m_camera.release();
				m_camera = null;
			}
			m_restartCamera = false;

			if(m_previewSurface != null)
			{
				m_previewSurface.release();
				m_previewSurface = null;
			}
		}
		catch(Exception ex)
		{
			NmgDebug.e(TAG, "Deinitialise encountered exception.", ex);
		}
	}

	/**
	 * After a Stop the camera is reopened from the kept id and capture type. The display
	 * orientation is set before the preview starts, and native code learns the size actually in
	 * use. Returns false if no camera could be opened or any step throws.
	 */
	public boolean Start()
	{
		try
		{
			if(m_camera == null && m_cameraId != -1)
				SetupCaptureDevice(m_cameraId, m_captureType);

			if(m_camera == null)
				return false;

			AdjustRotation();

			m_camera.startPreview();

			Camera.Parameters cameraParams = m_camera.getParameters();
			Camera.Size previewSize = cameraParams.getPreviewSize();
			CaptureStarted(m_captureObj, previewSize.width, previewSize.height);
		}
		catch(Exception ex)
		{
			NmgDebug.e(TAG, "Start encountered exception.", ex);
			return false;
		}

		return true;
	}

	/**
	 * Releases the camera but keeps m_cameraId and m_captureType, so a later Start can reopen the
	 * same camera. CaptureStopped is sent only if a camera was open.
	 */
	public void Stop()
	{
		try
		{
			if(m_camera != null)
			{
				m_camera.stopPreview();
				m_camera.release();
				CaptureStopped(m_captureObj);
				m_camera = null;
			}

			m_restartCamera = false;
		}
		catch(Exception ex)
		{
			NmgDebug.e(TAG, "Stop encountered exception.", ex);
		}
	}

	/**
	 * Only tells native code that a frame is ready. The frame itself is latched later by Update
	 * calling updateTexImage.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		try
		{
			CaptureFrameAvailable(m_captureObj);
		}
		catch(Exception exception)
		{
			NmgDebug.e(TAG, "Exception occurred in onFrameAvailable.", exception);
		}
	}

	/**
	 * Returns the current display orientation in degrees, even when there is no surface.
	 * SurfaceTexture requires updateTexImage to run on the thread that owns the GL context. The
	 * texture transform is copied into m_stMatrix.
	 */
	public int Update()
	{
		int ret = AdjustRotation();

		try
		{
			if(m_previewSurface != null)
			{
				m_previewSurface.updateTexImage();
				m_previewSurface.getTransformMatrix(m_stMatrix);
			}
		}
		catch(Exception ex)
		{
			NmgDebug.e(TAG, "Exception occurred updating texture/transform.", ex);
		}

		return ret;
	}

	// NmgActivityEventsReceiver methods
	@Override
	public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extra)
	{
		switch(eventType)
		{
			// A stop releases the camera while the app is in the background and marks it for
			// restart. A start restarts it only if a stop released it.
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
			{
				if(m_camera != null)
				{
					// Stop the camera capture events.
					Stop();
					m_restartCamera = true;
				}
				break;
			}
	
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
			{
				if(m_restartCamera)
				{
					// Restart the camera capture events in response to app resumed.
					m_restartCamera = false;
					Start();
				}
				break;
			}
	
			default:
				break;
		}
	
		return false;
	}
	
	/////////////////////////
	//	Utility methods
	public static Integer[] GetCamerasOfType(int camType)
	{
		// Camera ids come back in ascending order. The result is empty when there are no cameras
		// or camType matches neither facing constant.
		int nCams = Camera.getNumberOfCameras();
		ArrayList<Integer> camsList = new ArrayList<Integer>(nCams);
		if(nCams > 0)
		{
			CameraInfo cameraInfo = new CameraInfo();
			for(int i=0; i<nCams; ++i)
			{
				Camera.getCameraInfo(i, cameraInfo);
				if((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && camType == NmgCamera.BACK_FACING) ||
				   (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && camType == NmgCamera.FRONT_FACING))
					camsList.add(i);
			}
		}
		
		return camsList.toArray(new Integer[camsList.size()]);
	}
	
	/**
	 * Builds the new camera in a local and assigns it to the fields only after every step
	 * succeeds. On failure m_camera keeps its previous value.
	 */
	private void SetupCaptureDevice(final int cameraIdToTry, final int captureType)
	{
		final RealtimeCapture realtimeCaptureInstance = this;
		Camera newCamera = null;
		
		try
		{
			newCamera = Camera.open(cameraIdToTry);
			newCamera.setErrorCallback(new Camera.ErrorCallback()
			{
				@Override
				public void onError(int error, Camera camera)
				{
					NmgDebug.e(TAG, "Camera (" + camera + ") failed with error code: " + error);
					// The error is handled only if it comes from the current camera, so errors
					// from an already released camera are ignored. Setting the flag before Start
					// makes the reopen skip screen-size matching.
					if(camera == m_camera)
					{
						CaptureFailed(m_captureObj);

						// Stop the capture.
						realtimeCaptureInstance.Stop();

						// Attempt to restart, and Start will try to force the use of the preferred or default preview size.
						m_alwaysUsePreferredOrDefaultPreviewSize = true;
						realtimeCaptureInstance.Start();
					}
				}
			});

			NmgDebug.v(TAG, "Opened camera with id: " + cameraIdToTry);

			Camera.Parameters cameraParams = newCamera.getParameters();
			// The recording hint is set before the preferred video size is read from the same
			// parameters.
			cameraParams.setRecordingHint(true);
			Camera.Size prefSize = cameraParams.getPreferredPreviewSizeForVideo();
			Camera.Size defSize = cameraParams.getPreviewSize();
			if(prefSize != null)
			{
				// For example, preferred 1920x1080 against default 640x480 compares 1920 > 640, so
				// the preferred size is applied. A preferred size whose long side is not larger is
				// ignored.
				if(Math.max(prefSize.width, prefSize.height) > Math.max(defSize.width, defSize.height))
					cameraParams.setPreviewSize(prefSize.width, prefSize.height);
			}
			newCamera.setParameters(cameraParams);

			Camera.Size finalSize = cameraParams.getPreviewSize();
			if(!m_alwaysUsePreferredOrDefaultPreviewSize)
			{
				int defaultDisplayWidth = NmgSystem.GetDefaultDisplayWidth(m_activity);
				int defaultDisplayHeight = NmgSystem.GetDefaultDisplayHeight(m_activity);

				// For example, a 640x480 preview on a 1080x1920 display gives 640 < 1920. The
				// preview is landscape and the screen is portrait, so the XOR is true and
				// 1920x1080 is requested.
				if(Math.max(finalSize.width, finalSize.height) < Math.max(defaultDisplayWidth, defaultDisplayHeight))
				{
					boolean mustFallBackToSupportedSizes = false;
					try
					{
						// Keep the preview's own orientation when matching the screen size.
						boolean previewSizeWasLandscape = finalSize.width > finalSize.height;
						boolean screenIsLandscape = defaultDisplayWidth > defaultDisplayHeight;
							
						if(previewSizeWasLandscape ^ screenIsLandscape)
							cameraParams.setPreviewSize(defaultDisplayHeight, defaultDisplayWidth);
						else
							cameraParams.setPreviewSize(defaultDisplayWidth, defaultDisplayHeight);

						newCamera.setParameters(cameraParams);
					}
					catch(Exception ex)
					{
						NmgDebug.w(TAG, "Exception trying to set screen-size preview dimensions. Recalculating.", ex);
						mustFallBackToSupportedSizes = true;
					}

					// Supported sizes are tried in list order, and those with a shorter long side
					// than the current size are skipped. Each size that applies without error
					// becomes finalSize. The loop stops at the first size covering both display
					// dimensions; otherwise the last size tried stays in cameraParams.
					if(mustFallBackToSupportedSizes)
					{
						List<Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
						for(Size size : supportedPreviewSizes)
						{
							NmgDebug.v(TAG, "Trying \"supported\" preview size " + size.width + "x" + size.height);
							if(Math.max(size.width, size.height) < Math.max(finalSize.width, finalSize.height))
								continue;

							try
							{
								cameraParams.setPreviewSize(size.width, size.height);
								newCamera.setParameters(cameraParams);

								finalSize = size;
								if(Math.max(finalSize.width, finalSize.height) >= Math.max(defaultDisplayWidth, defaultDisplayHeight))
								{
									if(Math.min(finalSize.width, finalSize.height) >= Math.min(defaultDisplayWidth, defaultDisplayHeight))
										break;
								}
							}
							catch(Exception ex)
							{
								NmgDebug.w(TAG, "Exception when trying to set preview size to " + size.width + "x" + size.height, ex);
								continue;
							}
						}
					}
				}
			}

			finalSize = cameraParams.getPreviewSize();
			NmgDebug.v(TAG, "Final chosen preview size:" + finalSize.width + "x" + finalSize.height);

			// The surface is created once and reused when the camera is reopened. Only
			// Deinitialise or a failed setup releases it.
			if(m_previewSurface == null)
			{
				m_previewSurface = new SurfaceTexture((int)m_previewSurfaceGlTextureId);
				m_previewSurface.setOnFrameAvailableListener(this);
			}
			
			newCamera.setPreviewTexture(m_previewSurface);

			m_camera = newCamera;
			m_cameraId = cameraIdToTry;
			m_captureType = captureType;

			NmgDebug.d(TAG, "Setup real-time capture via camera id: " + m_cameraId);
		}
		catch(Exception e)
		{
			NmgDebug.e(TAG, "Exception occurred attempting to setup capture device.", e);

			// The shared surface is also released, so the next setup creates a fresh one.
			if(newCamera != null)
				newCamera.release();

			if(m_previewSurface != null)
			{
				m_previewSurface.release();
				m_previewSurface = null;
			}
		}
	}

	/**
	 * Maps the display rotation index to a camera display orientation. For example, a back camera
	 * at 90 with rotation 1 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with rotation 0
	 * gives degrees 270, then (360 - 270) % 360 = 90. If the lookup throws, the exception is
	 * logged and 0 is returned.
	 */
	private int AdjustRotation()
	{
		int ret = 0;
		try
		{
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(m_cameraId, camInfo);
			int rotation = NmgSystem.GetDefaultDisplayRotation(m_activity);

			// Compute the rotation of the display. 0-3 -> 0-270.
			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				int degrees = (camInfo.orientation + rotation*90) % 360;
				ret = (360 - degrees) % 360; // compensate the mirror
			}
			else
			{ // back-facing
				ret = (camInfo.orientation - rotation*90 + 360) % 360;
			}
			
			if (m_camera != null)
				m_camera.setDisplayOrientation(ret);
		}
		catch(Exception ex)
		{
			NmgDebug.e(TAG, "Exception occurred adjusting camera display orientation.", ex);
		}

		return ret;
	}

	////////////////
	//	data
	private Activity m_activity;
	private Camera m_camera = null;
	private int m_cameraId = -1;
	private int m_captureType = -1;
	/**
	 * Set only by the activity-stop event, and cleared by Stop, Deinitialise and the
	 * activity-start handler.
	 */
	private boolean m_restartCamera = false;
	/**
	 * Stored as a long but cast to int when the SurfaceTexture is created.
	 */
	private long m_previewSurfaceGlTextureId = -1;
	private SurfaceTexture m_previewSurface;
	private long m_captureObj = 0;
	/**
	 * Once set by the device-model check or by a camera error, this is never cleared anywhere in
	 * this class.
	 */
	private boolean m_alwaysUsePreferredOrDefaultPreviewSize = false;
	private float[] m_stMatrix = new float[16];
}
