/*
 * Streams a live camera2 preview into an OpenGL external texture supplied by native code and
 * reports each stage back through static native callbacks keyed by a native object handle.
 * Initialise picks a camera, starts a background handler thread for camera callbacks and opens the
 * device; Start builds a preview request and capture session on that device; Update latches the
 * newest frame into the texture; Stop and Deinitialise tear it down. The calling thread and the
 * callback thread share volatile fields, and the calling thread polls them with 10 ms sleeps until
 * the open, close or failure callbacks change them. An activity stop closes an open camera, and
 * the next activity start restarts it.
 */
package org.nordemex.NmgCamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class RealtimeCapture2 implements NmgActivityEventsReceiver, SurfaceTexture.OnFrameAvailableListener
{
	
	//------------------------------------------------------
	// Constants
	private static final String TAG = "RealtimeCapture2";
	
	
	//------------------------------------------------------
	// Members
	private Activity m_activity;
	/**
	 * Native handle passed unchanged as the first argument of every native callback.
	 */
	private long m_captureObj = 0;
	/**
	 * Sensor orientation in degrees, read from the camera characteristics; Start swaps the
	 * reported width and height when it is 90 or 270.
	 */
	private int m_cameraRotation;
	/**
	 * Preview size picked by ChooseSize; Start uses it both for the texture buffer size and for
	 * the size reported to native code.
	 */
	private Size m_currentSize;
	
	/**
	 * Set by onOpened and cleared by onClosed, onDisconnected and onError on the handler thread;
	 * volatile so the polling loops in SetupCaptureDevice, Stop and Deinitialise see the change.
	 */
	private volatile CameraDevice m_camera = null;
	/**
	 * Set when the session is configured and cleared by its onClosed or onConfigureFailed; Stop
	 * polls it to learn that the close has finished.
	 */
	private volatile CameraCaptureSession m_captureSession = null;
	private Surface m_previewSurface;
	private CaptureRequest m_previewRequest;
	
	private HandlerThread m_backgroundThread;
	private Handler m_backgroundHandler;
	
	/**
	 * Id of the camera being opened or in use; it becomes null after onError, after a disconnect
	 * before opening, or in Deinitialise, which ends the open wait loop and stops Start from
	 * reopening.
	 */
	private volatile String m_cameraId = null;
	private int m_cameraType;
	/**
	 * -1 means no capture is set up; the value is kept so Start can pass it back to
	 * SetupCaptureDevice when it reopens the camera.
	 */
	private int m_captureType = -1;
	/**
	 * Supported mode lists from the camera characteristics; they may be null, which
	 * isModeSupported treats as no support.
	 */
	private int[] m_availableAeModes;
	private int[] m_availableAfModes;
	
	/**
	 * GL texture name from native code; it is cast to int when the SurfaceTexture is created.
	 */
	private long m_previewSurfaceGlTextureId = -1;
	private SurfaceTexture m_previewSurfaceTexture;
	/**
	 * Set only when an activity stop closed an open camera, so that the next start restarts it;
	 * Stop and Deinitialise clear it.
	 */
	private boolean m_restartCamera = false;
	/**
	 * Receives the SurfaceTexture's 4x4 transform matrix on each Update.
	 */
	private float[] m_stMatrix = new float[16];


	//------------------------------------------------------
	// Native Methods
	private native static void onNativeInit(Class<?> rtCaptureClass);
	
	public native static void CaptureFailed(long captureObj);
	public native static void CaptureStarted(long captureObj, int captureWidth, int captureHeight);
	public native static void CaptureStopped(long captureObj);
	public native static void CaptureFrameAvailable(long captureObj);
	
	
	//------------------------------------------------------
	static
	{
		// camera2 classes only exist from API 21, so native registration is skipped on older
		// releases.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			onNativeInit(RealtimeCapture2.class);
		}
	}
	
	
	//------------------------------------------------------
	// RealtimeCapture Public Methods
	//------------------------------------------------------
	static class CompareSizesByArea implements Comparator<Size>
	{
		/**
		 * Orders sizes by pixel area, e.g. 640x480 (307200) sorts before 1280x720 (921600).
		 */
		@Override
		public int compare(Size lhs, Size rhs)
		{
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
				(long) rhs.getWidth() * rhs.getHeight());
		}
	}
	
	
	//------------------------------------------------------
	public void Initialise(final Activity activity, final long captureObj, final int cameraType, final int captureType, final long externalGlTexture)
	{
		m_activity = activity;
		m_captureObj = captureObj;
		m_previewSurfaceGlTextureId = externalGlTexture;
		
		// The mask matches the start and stop cases handled in handleActivityEvents.
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP);
		
		// Both lists are empty when enumeration throws, in which case initialisation stops before
		// any thread is started.
		String[] frontCameras = GetCamerasOfType(activity, NmgCamera.FRONT_FACING);
		String[] backCameras = GetCamerasOfType(activity, NmgCamera.BACK_FACING);
		
		if(frontCameras.length == 0 && backCameras.length == 0)
		{
			NmgDebug.e(TAG, "No cameras found for real-time capture.");
			return;
		}

		String setupCameraId = null;
		
		// Selection falls back in this order: the requested type, then any back camera, then any
		// front camera; e.g. a FRONT_FACING request on a device with only a back camera opens that
		// back camera and records BACK_FACING in m_cameraType.
		if(cameraType == NmgCamera.FRONT_FACING && frontCameras.length > 0)
		{
			setupCameraId = frontCameras[0];
			m_cameraType = cameraType;
		}
		
		if(setupCameraId == null && cameraType == NmgCamera.BACK_FACING && backCameras.length > 0)
		{
			setupCameraId = backCameras[0];
			m_cameraType = cameraType;
		}
		
		if(setupCameraId == null && backCameras.length > 0)
		{
			setupCameraId = backCameras[0];
			m_cameraType = NmgCamera.BACK_FACING;
		}
		
		if(setupCameraId == null && frontCameras.length > 0)
		{
			setupCameraId = frontCameras[0];
			m_cameraType = NmgCamera.FRONT_FACING;
		}
		
		if(setupCameraId == null)
		{
			NmgDebug.e(TAG, "Could not evaluate a camera of choice.");
			return;
		}
		
		
		// This creates a thread which will handle all of the camera events/requests
		m_backgroundThread = new HandlerThread("CameraEventsThread");
		// The handler thread must run before SetupCaptureDevice, because openCamera and the
		// session callbacks are delivered on its looper while the calling thread polls.
		m_backgroundThread.start();
		m_backgroundHandler = new Handler(m_backgroundThread.getLooper());
	
		SetupCaptureDevice(setupCameraId, captureType);
	}
	
	
	//------------------------------------------------------
	public void Deinitialise()
	{
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		
		try
		{
			// close any in-use capture
			m_cameraId = null;
			m_captureType = -1;
			
			// Closing the device lets onClosed clear m_camera on the handler thread, so that
			// thread must still be running here; it is quit only afterwards.
			if(m_camera != null)
			{
				m_camera.close();
				
				// wait for the camera to be closed
				while(m_camera != null)
				{
					WaitWithMessage("Waiting for camera to be closed...");
				}
			}
			
			m_restartCamera = false;
			
			if(m_previewSurfaceTexture != null)
			{
				m_previewSurfaceTexture.release();
				m_previewSurfaceTexture = null;
			}
			
			if(m_previewSurface != null)
			{
				m_previewSurface.release();
				m_previewSurface = null;
			}
		}
		catch(Exception e)
		{
			NmgDebug.e(TAG, "Deinitialise encountered exception.", e);
		}

		// the thread is only created once a camera has been chosen
		if(m_backgroundThread == null)
		{
			return;
		}

		// quitSafely lets callbacks already queued finish before the looper stops, and join blocks
		// until the thread ends, so they complete before Deinitialise returns.
		m_backgroundThread.quitSafely();
		
		try
		{
			m_backgroundThread.join();
			m_backgroundThread = null;
			m_backgroundHandler = null;
		}
		catch (InterruptedException e)
		{
			NmgDebug.e(TAG, "Stopping thread encountered exception.", e);
		}
	}
	
	
	//------------------------------------------------------
	private void SetupCaptureDevice(final String cameraId, final int captureType)
	{
		try
		{	
			CameraManager manager = (CameraManager)m_activity.getSystemService(Context.CAMERA_SERVICE);
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
		
			m_cameraRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			m_availableAeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
			m_availableAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

			// The display size sets both the aspect ratio that ChooseSize matches and the minimum
			// size it prefers.
			int displayWidth = NmgSystem.GetDefaultDisplayWidth(m_activity);
			int displayHeight = NmgSystem.GetDefaultDisplayHeight(m_activity);
			
			// iterate through the supported image sizes
			m_currentSize = ChooseSize(configurationMap.getOutputSizes(SurfaceTexture.class), displayWidth, displayHeight);
			NmgDebug.v(TAG, "Final chosen preview size:" + m_currentSize.getWidth() + "x" + m_currentSize.getHeight());

			// The texture is kept across Stop and Start, so a restart reuses the one already bound
			// to the native GL texture.
			if(m_previewSurfaceTexture == null)
			{
				m_previewSurfaceTexture = new SurfaceTexture((int)m_previewSurfaceGlTextureId);
				m_previewSurfaceTexture.setOnFrameAvailableListener(this);
			}
			
			// This calls onOpened()..
			m_cameraId = cameraId;
			// m_cameraId is set before openCamera so the wait loop below runs; onError or a
			// disconnect before opening sets it back to null to end the loop.
			m_captureType = captureType;
			manager.openCamera(cameraId, m_cameraStateCallback, m_backgroundHandler);
			
			// wait for the camera to be opened
			while(m_camera == null && m_cameraId != null)
			{
				WaitWithMessage("Waiting for camera to be opened...");
			}
			
			// After a failed open this logs a null id, since the failure callbacks clear
			// m_cameraId.
			NmgDebug.d(TAG, "Setup real-time capture via camera id: " + m_cameraId);
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occurred attempting to setup capture device.", e);
			
			// On failure only the texture created here is released; the camera fields stay as the
			// callbacks left them.
			if(m_previewSurfaceTexture != null)
			{
				m_previewSurfaceTexture.release();
				m_previewSurfaceTexture = null;
			}
		}
	}
	

	//------------------------------------------------------
	private Size ChooseSize(Size[] mapSizes, int displayWidth, int displayHeight)
	{
		// Returns the smallest size covering the display in both dimensions, otherwise the largest
		// smaller one. Example with a 1920x1080 display: 1280x720 and 1920x1080 pass the aspect
		// check (1280*1080/1920 = 720), 4032x3024 fails it (2268 is not 3024), and only 1920x1080
		// is at least the display size, so it is returned.
		int sizeComparisonCount = 2;
		
		// first pass only considers sizes with the display's aspect ratio, second pass considers all sizes
		for(int sizeComparison = 0; sizeComparison < sizeComparisonCount; ++sizeComparison)
		{
			ArrayList<Size> suitableMapSizes = new ArrayList<Size>();
			ArrayList<Size> unsuitableMapSizes = new ArrayList<Size>();
			
			for(Size mapSize : mapSizes)
			{	
				// The aspect test uses integer division, so a size matches only when its height
				// equals the truncated scaled width exactly.
				if(sizeComparison == 1 || mapSize.getHeight() == mapSize.getWidth() * displayHeight / displayWidth)
				{
					
					if(mapSize.getWidth() >= displayWidth && mapSize.getHeight() >= displayHeight)
					{
						suitableMapSizes.add(mapSize);
					}
					else
					{
						unsuitableMapSizes.add(mapSize);
					}
				}
			}
			
			if(suitableMapSizes.size() > 0)
			{
				return Collections.min(suitableMapSizes, new CompareSizesByArea());
			}
			else if(unsuitableMapSizes.size() > 0)
			{
				return Collections.max(unsuitableMapSizes, new CompareSizesByArea());
			}
		}
		
		// Reached only when mapSizes is empty, because the second pass places every size in one of
		// the two lists.
		return mapSizes[0];
	}


	//------------------------------------------------------
	public boolean Start()
	{
		try
		{
			// After Stop the id is still set, so Start reopens the same camera with the stored
			// capture type; after Deinitialise or onError the id is null and Start returns false.
			if(m_camera == null && m_cameraId != null)
			{
				SetupCaptureDevice(m_cameraId, m_captureType);
			}
			
			if(m_camera == null)
			{
				return false;
			}
			
			// A surface left by an earlier Start without a Stop is released before a new one wraps
			// the texture.
			if(m_previewSurface != null)
			{
				// release previous surface
				m_previewSurface.release();
			}
			
			// The buffer size is set to the chosen output size so that the camera writes frames at
			// that resolution.
			m_previewSurfaceTexture.setDefaultBufferSize(m_currentSize.getWidth(), m_currentSize.getHeight());
			m_previewSurface = new Surface(m_previewSurfaceTexture);

			CaptureRequest.Builder builder = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			builder.addTarget(m_previewSurface);
			builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

			int[] afModes = new int[]
			{
				CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
				CaptureRequest.CONTROL_AF_MODE_AUTO,
				CaptureRequest.CONTROL_AF_MODE_OFF
			};
		
			// Takes the first supported mode in the preference list; e.g. a camera listing only
			// AUTO and OFF for autofocus gets AUTO, and with no match the key keeps the template
			// default.
			for(int m : afModes)
			{
				if(isModeSupported(m, m_availableAfModes) == true)
				{
					builder.set(CaptureRequest.CONTROL_AF_MODE, m);
					break;
				}
			}
			
			int[] aeModes = new int[]
			{
				CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH,
				CaptureRequest.CONTROL_AE_MODE_ON,
				CaptureRequest.CONTROL_AE_MODE_OFF
			};
			
			for(int m : aeModes)
			{
				if(isModeSupported(m, m_availableAeModes) == true)
				{
					builder.set(CaptureRequest.CONTROL_AE_MODE, m);
					break;
				}
			}
			
			m_previewRequest = builder.build();
	
			ArrayList<Surface> surfaceList = new ArrayList<Surface>(1);
			surfaceList.add(m_previewSurface);
		
			// This spawns onConfigured() directly if successful or onConfigureFailed() otherwise..
			m_camera.createCaptureSession(surfaceList, m_captureSessionStateCallback, m_backgroundHandler);
			
			// CaptureStarted is sent once the session request is issued, before onConfigured runs;
			// a later configuration failure reaches native code as CaptureFailed.
			int resizedWidth, resizedHeight;
			
			// Sizes are reported in display orientation: with a 90 degree sensor, a 1920x1080
			// stream is reported as 1080x1920.
			if(m_cameraRotation == 90 || m_cameraRotation == 270)
			{
				resizedWidth = m_currentSize.getHeight();
				resizedHeight = m_currentSize.getWidth();
			}
			else
			{
				resizedWidth = m_currentSize.getWidth();
				resizedHeight = m_currentSize.getHeight();
			}
			
			CaptureStarted(m_captureObj, resizedWidth, resizedHeight);
			return true;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Start encountered exception.", e);
			return false;
		}
	}
	
	
	//------------------------------------------------------
	private CameraDevice.StateCallback m_cameraStateCallback = new CameraDevice.StateCallback()
	{
		// Runs on the handler thread; setting m_camera ends the open wait loop in
		// SetupCaptureDevice.
		@Override
		public void onOpened(CameraDevice camera)
		{
			NmgDebug.v(TAG, "Opened camera with id: " + camera.getId());
			m_camera = camera;
		}

		// Clearing m_camera ends the close wait loops in Stop and Deinitialise.
		@Override
		public void onClosed(CameraDevice camera)
		{
			NmgDebug.v(TAG, "Closed camera with id: " + camera.getId());
			m_camera = null;
		}

		@Override
		public void onDisconnected(CameraDevice camera)
		{
			NmgDebug.v(TAG, "Disconnected camera with id: " + camera.getId());
			// A disconnect in place of onOpened, e.g. another app holds the camera, ends the open
			// wait loop; after a disconnect in use, Start may reopen it.
			if(m_camera == null)
			{
				m_cameraId = null;
			}
			
			m_camera = null;
			camera.close();
		}

		// Clears the id as well, so the open wait loop ends and Start does not reopen this camera
		// until Initialise runs again.
		@Override
		public void onError(CameraDevice camera, int error)
		{	
			NmgDebug.e(TAG, "Camera (id: " + camera.getId() + ") failed with error code: " + error);
			m_cameraId = null;
			m_camera = null;
			camera.close();
			CaptureFailed(m_captureObj);
		}
	};
	
	
	//------------------------------------------------------
	private CameraCaptureSession.StateCallback m_captureSessionStateCallback = new CameraCaptureSession.StateCallback()
	{
		@Override
		public void onActive(CameraCaptureSession session)
		{
			NmgDebug.v(TAG, "Session onActive, camera with id: " + session.getDevice().getId());
		}

		// Clearing the field ends the wait loop in Stop.
		@Override
		public void onClosed(CameraCaptureSession session)
		{
			NmgDebug.v(TAG, "Session onClosed, camera with id: " + session.getDevice().getId());
			m_captureSession = null;
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session)
		{
			NmgDebug.e(TAG, "Session onConfigureFailed, camera with id: " + session.getDevice().getId());
			m_captureSession = null;
			CaptureFailed(m_captureObj);
		}

		// If the camera closed or failed while the session was being configured, native code is
		// told the capture failed and no preview is started.
		@Override
		public void onConfigured(CameraCaptureSession session)
		{
			NmgDebug.v(TAG, "Session onConfigured, camera with id: " + session.getDevice().getId());
			
			m_captureSession = session;
			
			if(m_camera == null)
			{
				CaptureFailed(m_captureObj);
				return;
			}
			
			m_captureSession = session;
			
			// Initialise our capture request
			try
			{
				// The repeating request keeps streaming preview frames into the texture, and each
				// frame triggers onFrameAvailable.
				m_captureSession.setRepeatingRequest(m_previewRequest, null, m_backgroundHandler);
			}
			catch (CameraAccessException e)
			{
				NmgDebug.e(TAG, "Camera (id: " + session.getDevice().getId() + ") failed when starting preview.", e);
				CaptureFailed(m_captureObj);
			}
		}

		@Override
		public void onReady(CameraCaptureSession session)
		{
			NmgDebug.v(TAG, "Session onReady, camera with id: " + session.getDevice().getId());
		}

		@Override
		public void onSurfacePrepared(CameraCaptureSession session, Surface surface)
		{
			NmgDebug.v(TAG, "Session onSurfacePrepared, camera with id: " + session.getDevice().getId());
			m_captureSession = session;
		}
	};
	
	
	//------------------------------------------------------
	public void Stop()
	{
		try
		{
			// The order is close and await the session, release the preview surface, then close
			// the device, so the surface is released only after no session writes to it.
			if(m_captureSession != null)
			{
				m_captureSession.close();
				
				// wait for the session to be closed
				while(m_captureSession != null)
				{
					WaitWithMessage("Waiting for session to be closed...");
				}
			}
			
			if(m_previewSurface != null)
			{
				m_previewSurface.release();
				m_previewSurface = null;
			}
			
			if(m_camera != null)
			{
				m_camera.close();
				
				// wait for the camera to be closed
				while(m_camera != null)
				{
					WaitWithMessage("Waiting for camera to be closed...");
				}
				
				// Sent only when a camera was open, so a second Stop in a row does not send it
				// again.
				CaptureStopped(m_captureObj);
			}
			
			m_restartCamera = false;
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Stop encountered exception.", e);
		}
		
	}
	
	
	//------------------------------------------------------
	public void onFrameAvailable(SurfaceTexture surface)
	{
		// The SurfaceTexture calls this when the camera queues a frame; it only notifies native
		// code, and Update latches the frame into the texture later.
		try
		{
			CaptureFrameAvailable(m_captureObj);
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occurred in onFrameAvailable.", e);
		}
	}
	
	
	//------------------------------------------------------
	public int Update()
	{
		// Converts the display rotation index to degrees, e.g. a returned 1 gives 90.
		int screenRotation = 90 * NmgSystem.GetDefaultDisplayRotation(m_activity);
		
		try
		{
			// updateTexImage must run on a thread where the GL context owning the texture is
			// current; it latches the latest frame, and the matrix maps texture coordinates for
			// that frame.
			if(m_previewSurfaceTexture != null)
			{
				m_previewSurfaceTexture.updateTexImage();
				m_previewSurfaceTexture.getTransformMatrix(m_stMatrix);
			}
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occurred updating texture/transform.", e);
		}
		
		return screenRotation;
	}
	
	
	@Override
	public boolean handleActivityEvents(int event, Activity activity, Intent intent, Bundle savedInstanceState)
	{
		// Always returns false after acting on the event.
		switch(event)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
				if(m_restartCamera == true)
				{
					m_restartCamera = false;
					Start();
				}
				break;
				
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
				// Stop resets m_restartCamera, so the flag is set only after it returns.
				if(m_camera != null)
				{
					Stop();
					m_restartCamera = true;
				}
				
				break;
		}
		
		return false;
	}
	
	//---------------------------------------------------------------------
	// Android Camera Static Helper Functions
	//---------------------------------------------------------------------
	public static String[] GetCamerasOfType(final Activity activity, final int deviceType)
	{
		try
		{
			// get a reference to the device camera manager
			final CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);

			// get the names of all available devices
			String[] cameraList = manager.getCameraIdList();
			ArrayList<String> list = new ArrayList<String>(cameraList.length);
			
			// Cameras facing neither front nor back match neither type; ids keep getCameraIdList
			// order, and Initialise takes index 0.
			for(String name : cameraList)
			{
				// retrieve the device characteristics
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(name);

				// determine whether this is a front facing or back facing camera
				int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				
				// if the identified face matches the supplied id
				if((facing == CameraCharacteristics.LENS_FACING_BACK && deviceType == NmgCamera.BACK_FACING) ||
					(facing == CameraCharacteristics.LENS_FACING_FRONT && deviceType == NmgCamera.FRONT_FACING) )
				{
					// add the camera name to the list
					list.add(name);
				}
			}
			
			return list.toArray(new String[list.size()]);
		}
		catch (CameraAccessException e)
		{
			NmgDebug.e(TAG, "Could not enumerate cameras", e);
		}
		
		// Returned on CameraAccessException, which Initialise treats as no cameras of this type.
		return new String[0];
	}
	
	
	//---------------------------------------------------------------------
	private void WaitWithMessage(String msg)
	{
		NmgDebug.v(TAG, msg);
		
		try
		{
			// Interruption is logged and swallowed, so the calling poll loop simply checks its
			// condition again.
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			NmgDebug.e(TAG, "Waiting interrupted", e);
		}
	}
	
	
	//---------------------------------------------------------------------
	private boolean isModeSupported(int mode, int[] modeList)
	{
		// A null list, e.g. a characteristic the camera did not report, counts as no supported
		// modes.
		if(modeList == null)
		{
			return false;
		}
		
		for(int m : modeList)
		{
			if(m == mode)
			{
				return true;
			}
		}
		
		return false;
	}
}
