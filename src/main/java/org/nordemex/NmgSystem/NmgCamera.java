/*
 * Wraps Android's legacy Camera API for two paths. The first launches the system camera app to
 * take a still picture, then reads it back from a file, scales it so its shorter side is 256
 * pixels, and hands the pixel ints to native code. The second is a realtime preview: the camera
 * streams into a SurfaceTexture bound to an external OpenGL texture, the frame-available callback
 * sets a flag under this object's monitor, and RealtimeRenderCameraFrame latches the newest frame
 * and draws it as a full-screen quad. Activity stop closes the preview but keeps the chosen camera
 * id, so activity start can reopen it. Static helpers register images with the gallery and find or
 * create a camera folder under DCIM.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Each instance holds at most one open camera session at a time. Hardware errors arrive through
 * onError and lifecycle events through handleActivityEvents.
 */
public class NmgCamera implements Camera.ErrorCallback, NmgActivityEventsReceiver {
	private static final String TAG = "NmgCamera";

	/**
	 * These are implemented in native code. CameraDidCancel is called whenever a still capture
	 * ends without an image, whether the user cancelled or loading failed.
	 */
	public native static void CameraDidCancel();
	public native static void CameraProcessImage(
			int width, int height,
			int capture_format, int[] rgbImageData);

	private static native void onNativeInit(Class t);
	static {
		// Runs once, when the class is loaded, before any instance exists.
		onNativeInit(NmgCamera.class);
	}

	private static final int CAPTURE_FORMAT_RGB  = 1;
	private static final int CAPTURE_FORMAT_RGBA = 2;
	private static final int CAPTURE_FORMAT_ARGB = 3;

	/**
	 * GetPathToCameraFolder tries these folder names under DCIM in this order, first to find one
	 * and then to create one.
	 */
	private static final String[] PossibleCameraFolders = {"Camera", "100MEDIA", "100ANDRO"};





	/**
	 * Only the start, stop and activity result events reach handleActivityEvents.
	 */
	public void Initialise () {
		// Listen for showing (start), hiding (stop) and activity result events
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
	}

	/**
	 * Only stops event delivery; a running preview stays open until RealtimeStopCapture.
	 */
	public void Deinitialise () {
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
	}

	/**
	 * Returns true only for an activity result carrying CAMERA_ACTIVITY_REQUEST_CODE, cancelled
	 * ones included. Start and stop events always report false.
	 */
	@Override
	public boolean handleActivityEvents(int eventCode, Activity activity, Intent intent, Bundle bundle) {
		boolean processed = false;
		switch (eventCode) {
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
			// m_cameraId is -1 unless a realtime capture was requested and not stopped explicitly,
			// so this only reopens a preview that a lifecycle stop closed.
			if (m_cameraId != -1)
				RealtimeStartCapture(activity);
			break;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
			if (m_isCameraCapturing) {
				// RealtimeStopCapture resets m_cameraId to -1. Saving and restoring it here keeps
				// the camera choice, so the next start event reopens the same camera instead of
				// leaving the preview off.
				int cameraId = m_cameraId;
				RealtimeStopCapture();
				m_cameraId = cameraId;
			}
			break;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
			// This event carries the result in the bundle, not in the intent; a missing key reads as
			// 0.
			int requestCode = bundle.getInt("requestCode");
			int resultCode = bundle.getInt("resultCode");

			// Results for other request codes are left alone, with processed still false.
			if (requestCode == CAMERA_ACTIVITY_REQUEST_CODE) {
					NmgDebug.v("NmgCamera", "onActivityResult solved by NmgCamera: " + resultCode);
					if (resultCode == Activity.RESULT_OK) //onActivityResult is called after the Camera activity has run
					{
						try {
							NmgDebug.v("NmgCamera", "s_cameraCaptureTemporaryFile: " + s_cameraCaptureTemporaryFile);

							//Load the captured image through the MediaStore
							File imageFile = new File(s_cameraCaptureTemporaryFile);
							Uri imageUri = Uri.fromFile(imageFile);

							ContentResolver cr = activity.getContentResolver();
							cr.notifyChange(imageUri, null);
							Bitmap bitmapOriginal = android.provider.MediaStore.Images.Media.getBitmap(cr, imageUri);
							NmgDebug.v("NmgCamera", "Camera bitmap original size: " + bitmapOriginal.getWidth() + "x" + bitmapOriginal.getHeight());

							// Scales so the shorter side becomes 256 and the aspect ratio is kept.
							// For example, 4000x3000 gives h=256 and w=256/3000*4000=341.33,
							// truncated to 341. A portrait 3000x4000 gives 256x341, and a square
							// image takes the else branch and becomes 256x256.
							int w = 256;
							int h = 256;
							if (bitmapOriginal.getWidth() > bitmapOriginal.getHeight())
							{
								h = 256;
								w = (int) (h / (float) bitmapOriginal.getHeight() * bitmapOriginal.getWidth());
							}
							else
							{
								w = 256;
								h = (int) (w / (float) bitmapOriginal.getWidth() * bitmapOriginal.getHeight());
							}

							Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapOriginal, w, h, true);
							// The scaled bitmap is already in memory, so the temporary file the
							// camera app wrote is no longer needed.
							imageFile.delete();

							NmgDebug.v("NmgCamera", "Camera bitmap scaled size: " + bitmapScaled.getWidth() + "x" + bitmapScaled.getHeight());


							// getPixels fills row-major with a stride of the width, one packed
							// ARGB colour int per pixel.
							int[] pixels = new int[bitmapScaled.getWidth()*bitmapScaled.getHeight()];
							bitmapScaled.getPixels(pixels, 0, bitmapScaled.getWidth(), 0, 0, bitmapScaled.getWidth(), bitmapScaled.getHeight());

							//call c++ camera capture complete callback to handle the image appropriately
							NmgCamera.CameraProcessImage(bitmapScaled.getWidth(), bitmapScaled.getHeight(), 4, pixels);
						}
						catch (Exception ex) {
							NmgDebug.e("NmgCamera", "cameraCaptureTemporaryFileUri FAILED", ex);
							NmgCamera.CameraDidCancel();
						}
						// Cleared whether loading succeeded or failed.
						s_cameraCaptureTemporaryFile = null;
					} else {
						NmgCamera.CameraDidCancel();
					}
				processed = true;
			}
			break;
		}
		return processed;
	}

	private static final int CAMERA_ACTIVITY_REQUEST_CODE = 56835;
	/**
	 * Static, so it is shared by all instances. It holds the path the camera app writes to until
	 * the result comes back through handleActivityEvents.
	 */
	private static String s_cameraCaptureTemporaryFile = null;

	/**
	 * Returns true once the camera intent has been launched. The picture arrives later through
	 * handleActivityEvents, which only sees it if this instance was registered with Initialise.
	 */
	public boolean StartCameraCaptureView (Activity activity, String fullPath) {
		boolean success = false;
		try {
			// Stored before the launch so the result handler knows which file to read. If the
			// launch throws, the path stays set and false is returned.
			s_cameraCaptureTemporaryFile = fullPath;

			File fileToSave = new File(fullPath);
			Uri fileUri = Uri.fromFile(fileToSave);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the full image to this file, and the result handler reads it
			// back from the same path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			activity.startActivityForResult(intent, CAMERA_ACTIVITY_REQUEST_CODE);
			success = true;
		} catch (Exception e) {
			NmgDebug.e("NmgCamera", "StartCameraCaptureView encountered exception.", e);
		}
		return success;
    }

	/**
	 * Registers an existing image file with the device gallery; the file itself is not copied or
	 * moved.
	 */
	public static void SaveImageToCameraRoll (Activity activity, String fullPathToImage) {
		File imageFile = new File(fullPathToImage);
		File parent = imageFile.getParentFile();

		// From API 29 the media store refuses a given _data path, so the media scanner registers
		// the file with the gallery instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			MediaScannerConnection.scanFile(activity, new String[] { imageFile.toString() }, null, null);
			return;
		}

		// Below API 29 the row is inserted directly. The bucket id is the hash of the lowercased
		// parent path and the display name is the lowercased folder name, so images in one folder
		// share an album.
		String album_path = parent.toString().toLowerCase();
		String album_name = parent.getName().toLowerCase();
		
		ContentValues image = new ContentValues();
	  image.put(MediaStore.Images.ImageColumns.BUCKET_ID, album_path.hashCode());
	  image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album_name);
	  image.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());
	  image.put(MediaStore.Images.ImageColumns.DATA, imageFile.toString());

	  activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
	}

	/**
	 * First looks for an existing folder in PossibleCameraFolders order, then tries to create each
	 * in the same order. Returns null if none exists or can be created. For example, if only
	 * DCIM/100MEDIA exists, its absolute path is returned.
	 */
	public static String GetPathToCameraFolder()
	{
		String camera_folder = null;

		File dcimFolder = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM);

		// The mkdirs result is not checked; the second pass's mkdirs would also try to create DCIM
		// as a parent.
		if (!dcimFolder.exists())
			dcimFolder.mkdirs();

		for (int i = 0; i < PossibleCameraFolders.length; i++)
		{
			camera_folder = dcimFolder.getAbsolutePath() + "/" + PossibleCameraFolders[i];
			File folderFile = new File(camera_folder);
			if (folderFile.exists())
				break;
			// Reset so that a loop that finishes without a match leaves null, which triggers the
			// creation pass.
			camera_folder = null;
		}
		if (camera_folder == null)
		{
			for (int i = 0; i < PossibleCameraFolders.length; i++)
			{
				camera_folder = dcimFolder.getAbsolutePath() + "/" + PossibleCameraFolders[i];
				File folderFile = new File(camera_folder);
				folderFile.mkdirs();
				if (folderFile.exists())
						break;
				camera_folder = null;
			}
		}
		return camera_folder;
	}



	/**
	 * -1 means no camera is chosen. It survives lifecycle stops so that a start can reopen the
	 * camera.
	 */
	private int m_cameraId = -1;
	private Camera m_camera;
	private Activity m_hostActivity;

	private SurfaceTexture m_surfaceTexture;
	/**
	 * Written by the frame-available callback and read by RealtimeRenderCameraFrame, always under
	 * this object's monitor.
	 */
	private boolean m_updateSurface = false;
	
	/**
	 * The external-texture target from the OES_EGL_image_external extension, which GLES20 has no
	 * constant for.
	 */
	private static int GL_TEXTURE_EXTERNAL_OES = 36197;

	private int m_program;


	private FloatBuffer m_triangleVertices;
	/**
	 * A clip-space quad drawn as a triangle strip. V is 0 at the top (y=1) and 1 at the bottom,
	 * flipping the image vertically.
	 */
	private static final float k_triangleVerticesData[] = {
		// X, Y, Z, U, V
		-1.0f, -1.0f, 0, 0.f, 1.f,
		-1.0f,  1.0f, 0, 0.f, 0.f,
		 1.0f, -1.0f, 0, 1.f, 1.f,
		 1.0f,  1.0f, 0, 1.f, 0.f,
	};

	/**
	 * m_mvpMatrix is reset to identity each frame. m_stMatrix holds the SurfaceTexture transform
	 * and is identity until the first frame is latched.
	 */
	private float[] m_mvpMatrix = new float[16];
	private float[] m_stMatrix = new float[16];

	private int m_aPositionHandle;
	private int m_aTextureHandle;
	private int m_uMVPMatrixHandle;
	private int m_uSTMatrixHandle;

	private int m_textureID = -1;
	private boolean m_isCameraCapturing;

	private static final int FLOAT_SIZE_BYTES = 4;

	private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
	/**
	 * Offsets are counted in floats, not bytes, because they set the FloatBuffer position; the
	 * stride is in bytes for glVertexAttribPointer.
	 */
	private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
	/**
	 * Passes positions through uMVPMatrix and maps texture coordinates through uSTMatrix, the
	 * per-frame transform from the SurfaceTexture.
	 */
	private static final String k_vertexShader =
			"uniform mat4 uMVPMatrix;\n"+
			"uniform mat4 uSTMatrix;\n"+
			"attribute vec4 aPosition;\n"+
			"attribute vec4 aTextureCoord;\n"+
			"varying vec2 vTextureCoord;\n"+
			"void main () {\n"+
			"  gl_Position = uMVPMatrix * aPosition;\n"+
			"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"+
			"}\n";
	/**
	 * samplerExternalOES needs the extension directive so camera frames can be sampled without
	 * copying them into a 2D texture.
	 */
	private static final String k_fragmentShader =
			"#extension GL_OES_EGL_image_external : require\n"+
			"precision mediump float;\n"+
			"varying vec2 vTextureCoord;\n"+
			"uniform samplerExternalOES sTexture;\n"+
			"void main () {\n"+
			"  gl_FragColor = texture2D (sTexture, vTextureCoord);\n"+
			"}\n";

	/**
	 * Shaders are compiled lazily on the first call, so a GL context must be current on the
	 * calling thread. Passing true to GetCameraId falls back to another camera when none faces the
	 * requested way.
	 */
	public boolean RealtimeStartCapture (Activity activity, boolean front, int width)
	{
		if (m_triangleVertices == null)
			InitShaders();

		m_cameraId = GetCameraId(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, true);

		return RealtimeStartCapture(activity);
	}

	private boolean RealtimeStartCapture (Activity activity) {
		// Returns false without touching any state when no camera was chosen.
		if (m_cameraId < 0) {
			return false;
		}

		m_hostActivity = activity;

		try {
			m_camera = Camera.open(m_cameraId);
			NmgDebug.v(TAG, "Opened camera with id: " + m_cameraId);

			Camera.Parameters cameraParameters = m_camera.getParameters();
			// The preferred video preview size is used only when its longer side exceeds the
			// current preview's.
			cameraParameters.setRecordingHint(true);
			Camera.Size prefSize = cameraParameters.getPreferredPreviewSizeForVideo();
			Camera.Size curSize = cameraParameters.getPreviewSize();
			if (prefSize != null &&
					Math.max(prefSize.width, prefSize.height) >
					Math.max(curSize.width, curSize.height)) {
			  cameraParameters.setPreviewSize(prefSize.width, prefSize.height);
			}
			m_camera.setParameters(cameraParameters);

			Camera.Size previewSize = cameraParameters.getPreviewSize();
      int screenWidth = NmgSystem.GetDefaultDisplayWidth(activity);
      int screenHeight = NmgSystem.GetDefaultDisplayHeight(activity);
      // If the preview's longer side is below the screen's, it tries the screen size with the
      // preview's orientation. For example, a 1920x1080 screen with a 640x480 preview gives XOR
      // false, so 1920x1080 is set; with a 480x640 preview, XOR is true, so 1080x1920 is set.
      if (Math.max(previewSize.width, previewSize.height) < Math.max(screenWidth, screenHeight))
      {
        try {
          if ((screenWidth > screenHeight) ^ (previewSize.width > previewSize.height))
            cameraParameters.setPreviewSize(screenHeight, screenWidth);
          else
            cameraParameters.setPreviewSize(screenWidth, screenHeight);
          m_camera.setParameters(cameraParameters);
        } catch (Exception ex) {
          // setParameters throws on unsupported sizes. The fallback takes the first supported size
          // whose longer side covers the screen's and skips sizes that also throw.
          NmgDebug.d("NmgCamera", "Exception when trying to set preview size to screen size. Looking for a large enough preview size in supported sizes.", ex);
          List<Camera.Size> supportedSizes = cameraParameters.getSupportedPreviewSizes();
          for (Camera.Size size : supportedSizes) {
            if (Math.max(size.width, size.height) >= Math.max(screenWidth, screenHeight)) {
              try {
                cameraParameters.setPreviewSize(size.width, size.height);
                m_camera.setParameters(cameraParameters);
                break;
              } catch (Exception ignored) {}
            }
          }
        }
      }

			int textures[] = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			m_textureID = textures[0];
			GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, m_textureID);
			CheckGlError("glBindTexture m_textureID");

			// Can't do mipmapping with camera source
			GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// The callback may fire on another thread, which is why the flag is set under the
			// monitor.
			m_surfaceTexture = new SurfaceTexture(m_textureID);
			m_surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
				@Override
				public void onFrameAvailable(SurfaceTexture st) {
					synchronized (NmgCamera.this) {
						m_updateSurface = true;
					}
				}
			});

			m_camera.setErrorCallback(this);

			m_camera.setPreviewTexture(m_surfaceTexture);
			// Cleared before the preview starts so that no earlier frame signal is carried over.
			synchronized (this) {
				m_updateSurface = false;
			}
			m_camera.startPreview();
			m_isCameraCapturing = true;
		} catch (Exception ex) {
			NmgDebug.e(TAG, "Exception when trying to open Camera", ex);
			// Any failure, including a CheckGlError throw, releases whatever was created and sets
			// m_cameraId to -1, so a later activity start does not retry.
			RealtimeStopCapture();
			return false;
		}
		return true;
	}

	/**
	 * Each resource is released only if it is present, so this works after a partial start or a
	 * repeated call.
	 */
	public void RealtimeStopCapture () {
		if (m_camera != null) {
			m_camera.stopPreview();
			m_isCameraCapturing = false;
			m_camera.release();
			m_camera = null;
		}

		m_cameraId = -1;

		if (m_surfaceTexture != null) {
			m_surfaceTexture.release();
			m_surfaceTexture = null;
		}

		// Deleting the texture needs the same GL context that created it to be current.
		if (m_textureID != -1) {
			GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glDeleteTextures(1, new int[]{m_textureID}, 0);
			CheckGlError("glDeleteTextures");
			m_textureID = -1;
		}
	}

	public boolean RealtimeIsCapturing() {
		return m_isCameraCapturing;
	}

	/**
	 * Needs InitShaders to have run and a capture to be started. updateTexImage runs only when a
	 * new frame was signalled, so the texture keeps the last frame otherwise.
	 */
	public void RealtimeRenderCameraFrame () {
		synchronized (this) {
			if (m_updateSurface) {
				m_surfaceTexture.updateTexImage();
				m_surfaceTexture.getTransformMatrix(m_stMatrix);
				m_updateSurface = false;
			}
		}

		GLES20.glUseProgram(m_program);
		CheckGlError("glUseProgram");

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, m_textureID);

		((Buffer) m_triangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		// Positions start at float 0 with a 20-byte stride, so each vertex reads X, Y and Z.
		GLES20.glVertexAttribPointer(m_aPositionHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, m_triangleVertices);
		CheckGlError("glVertexAttribPointer maPosition");
		GLES20.glEnableVertexAttribArray(m_aPositionHandle);
		CheckGlError("glEnableVertexAttribArray maPositionHandle");

    ((Buffer) m_triangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
		GLES20.glVertexAttribPointer(m_aTextureHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, m_triangleVertices);
		CheckGlError("glVertexAttribPointer maTextureHandle");
		GLES20.glEnableVertexAttribArray(m_aTextureHandle);
		CheckGlError("glEnableVertexAttribArray maTextureHandle");

		// With an identity MVP, the quad fills the whole viewport.
		Matrix.setIdentityM(m_mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(m_uMVPMatrixHandle, 1, false, m_mvpMatrix, 0);
		CheckGlError("glUniformMatrix4fv m_uMVPMatrixHandle");
		GLES20.glUniformMatrix4fv(m_uSTMatrixHandle, 1, false, m_stMatrix, 0);
		CheckGlError("glUniformMatrix4fv m_uSTMatrixHandle");

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		CheckGlError("glDrawArrays");
	}

	/**
	 * Returns 0 when no camera is open; otherwise it reads the parameters from the camera on each
	 * call.
	 */
	public int RealtimeGetPreviewWidth()
	{
		if (m_camera == null)
			return 0;
		return m_camera.getParameters().getPreviewSize().width;
	}

	public int RealtimeGetPreviewHeight()
	{
		if (m_camera == null)
			return 0;
		return m_camera.getParameters().getPreviewSize().height;
	}

	/**
	 * Returns the first camera whose facing matches. Without a match, it returns the last
	 * non-matching index when alternative is true, and -1 otherwise. For example, with cameras 0
	 * and 1 both facing back and front requested with alternative, it returns 1; with no cameras
	 * it returns -1.
	 */
	private static int GetCameraId (int facing, boolean alternative) {
		int cameraCount = Camera.getNumberOfCameras();
		int foundId = -1;

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; ++i) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				return i;
			}
			else if (alternative)
			{
				foundId = i;
			}
		}
		return foundId;
	}

	/**
	 * Only an exact facing match counts, because no alternative is allowed here.
	 */
	public static boolean HasCamera (boolean front) {
		return GetCameraId(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, false) != -1;
	}

	/**
	 * Combines the sensor orientation with the display rotation. A front camera with orientation
	 * 270 at ROTATION_90 gives (270+90)%360=0, then (360-0)%360=0; the second step mirrors the
	 * result. A back camera with orientation 90 at ROTATION_0 gives 90.
	 */
	public static int GetFrameDisplayRotation (Activity activity, boolean front, int width)
	{
		int cameraId = GetCameraId(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, true);

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		int displayRotation = NmgSystem.GetDefaultDisplayRotation(activity);
		int degrees = 0;
		switch (displayRotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		return result;
	}

	@Override
	public void onError(final int error, final Camera camera) {
		NmgDebug.e(TAG, "Error " + error + " occurred for Camera: " + camera);

		// Restarts only when a session was open, reopening the same camera id on the activity
		// stored by the last start.
		if (m_camera != null && m_cameraId != -1) {
			int cameraId = m_cameraId;
			RealtimeStopCapture();
			m_cameraId = cameraId;
			RealtimeStartCapture(m_hostActivity);
		}
	}

	private void InitShaders () {
		NmgDebug.e(TAG, "Init Shaders");

		// The buffer is direct and in native byte order because GL reads it straight from memory.
		m_triangleVertices = ByteBuffer.allocateDirect(k_triangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) m_triangleVertices.put(k_triangleVerticesData)).position(0);
		Matrix.setIdentityM(m_stMatrix, 0);

		m_program = CreateProgram(k_vertexShader, k_fragmentShader);
		// If linking fails, m_program stays 0 and the handles are left unset. A missing attribute
		// or uniform throws.
		if (m_program != 0) {
			NmgDebug.e(TAG, "Shader Program id: " + m_program);

			m_aPositionHandle = GLES20.glGetAttribLocation(m_program, "aPosition");
			CheckGlError("glGetAttribLocation aPosition");
			if (m_aPositionHandle == -1) {
				throw new RuntimeException("Could not get attrib location for aPosition");
			}

			m_aTextureHandle = GLES20.glGetAttribLocation(m_program, "aTextureCoord");
			CheckGlError("glGetAttribLocation aTextureCoord");
			if (m_aTextureHandle == -1) {
				throw new RuntimeException("Could not get attrib location for aTextureCoord");
			}

			m_uMVPMatrixHandle = GLES20.glGetUniformLocation(m_program, "uMVPMatrix");
			CheckGlError("glGetUniformLocation uMVPMatrix");
			if (m_uMVPMatrixHandle == -1) {
				throw new RuntimeException("Could not get attrib location for uMVPMatrix");
			}

			m_uSTMatrixHandle = GLES20.glGetUniformLocation(m_program, "uSTMatrix");
			CheckGlError("glGetUniformLocation uSTMatrix");
			if (m_uSTMatrixHandle == -1) {
				throw new RuntimeException("Could not get attrib location for uSTMatrix");
			}
		}
	}

	/**
	 * Returns 0 when the shader cannot be created or compiled; a failed shader is deleted first.
	 */
	private int LoadShader (int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				NmgDebug.e(TAG, "Could not compile shader " + shaderType + ":");
				NmgDebug.e(TAG, GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Returns 0 when either shader or the link fails; otherwise it returns the linked program id.
	 */
	private int CreateProgram (String vertexSource, String fragmentSource) {
		int vertexShader = LoadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			NmgDebug.e(TAG, "Vertex shader 0");
			return 0;
		}
		int pixelShader = LoadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (pixelShader == 0) {
			NmgDebug.e(TAG, "Pixel shader 0");
			return 0;
		}

		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			CheckGlError("glAttachShader");
			GLES20.glAttachShader(program, pixelShader);
			CheckGlError("glAttachShader");
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				NmgDebug.e(TAG, "Could not link program: ");
				NmgDebug.e(TAG, GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		NmgDebug.e(TAG, "program id: " + program);
		return program;
	}

	/**
	 * Throws on any GL error. Inside RealtimeStartCapture the throw is caught and the capture is
	 * stopped; from RealtimeRenderCameraFrame it reaches the caller.
	 */
	private void CheckGlError (String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			String msg = op + ": glError " + error;
			NmgDebug.e(TAG, msg);
			throw new RuntimeException(msg);
		}
	}
}
