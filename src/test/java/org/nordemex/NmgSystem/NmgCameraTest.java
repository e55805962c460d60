package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The shadow replaces NmgCamera's engine callbacks, so each one lands in s_calls as text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgCameraTest.ShadowNmgCamera.class)
public class NmgCameraTest
{
	/**
	 * Static because the shadow's methods are static. setUp clears it so each test sees only its
	 * own calls.
	 */
	static final List<String> s_calls = new ArrayList<>();

	@Implements(NmgCamera.class)
	public static class ShadowNmgCamera
	{
		@Implementation protected static void CameraDidCancel() { s_calls.add("cancel"); }
		/**
		 * Records the size, format and pixel count. A 256x256 image shows as 65536 pixels.
		 */
		@Implementation protected static void CameraProcessImage(int w, int h, int format, int[] pixels) { s_calls.add("image " + w + "x" + h + " " + format + " " + pixels.length); }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private Activity m_activity;
	private final NmgCamera m_camera = new NmgCamera();

	@Before
	public void setUp()
	{
		s_calls.clear();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_activity = m_controller.get();
		// Initialised once the launcher exists. tearDown deinitialises it before the activity is
		// destroyed.
		m_camera.Initialise();
	}

	@After
	public void tearDown()
	{
		m_camera.Deinitialise();
		m_controller.pause().stop().destroy();
	}

	/**
	 * Cameras must be registered with ShadowCamera before any query or open can see them.
	 */
	private static void addCamera(int id, int facing, int orientation)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * Starts the capture view, checks the request it sends, and plays the camera app writing its
	 * photo into the file.
	 */
	private IntentForResult startCaptureView(File file) throws Exception
	{
		assertTrue(m_camera.StartCameraCaptureView(m_activity, file.getPath()));
		IntentForResult r = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(56835, r.requestCode);
		// The camera app writes its photo through the content:// URI the platform made of the file's.
		Uri output = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		try (OutputStream out = m_activity.getContentResolver().openOutputStream(output))
		{
			out.write("photo".getBytes(StandardCharsets.UTF_8));
		}
		// The write through the content URI must land in the given file itself.
		assertEquals("photo", Files.readString(file.toPath()));
		return r;
	}

	@Test
	public void captureViewReturnsTheScaledImage() throws Exception
	{
		File file = new File(m_activity.getFilesDir(), "shot.png");
		assertTrue(file.createNewFile());
		// A result of RESULT_OK with an empty data intent is enough for the image to be read from
		// the file.
		shadowOf(m_activity).receiveResult(startCaptureView(file).intent, Activity.RESULT_OK, new Intent());

		assertEquals(List.of("image 256x256 4 65536"), s_calls);
		// The file is deleted once the image has been handed to the engine.
		assertFalse(file.exists());
	}

	@Test
	public void cancelledCaptureViewReportsCancel() throws Exception
	{
		// A cancelled result carries no data intent. Only the cancel callback is recorded, and no
		// image is.
		shadowOf(m_activity).receiveResult(startCaptureView(new File(m_activity.getFilesDir(), "shot.png")).intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("cancel"), s_calls);
	}

	@Test
	public void cameraQueriesAndCameraRoll() throws Exception
	{
		// With no camera registered, neither facing is found.
		assertFalse(NmgCamera.HasCamera(false));
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
		assertTrue(NmgCamera.HasCamera(true));
		// The front camera is mirrored: (360 - 90) % 360.
		assertEquals(270, NmgCamera.GetFrameDisplayRotation(m_activity, true, 0));
		// With display rotation 0, the back camera's orientation of 90 passes through unchanged.
		assertEquals(90, NmgCamera.GetFrameDisplayRotation(m_activity, false, 0));

		String folder = NmgCamera.GetPathToCameraFolder();
		assertTrue(folder.endsWith("/DCIM/Camera") && new File(folder).isDirectory());
		File image = new File(folder, "shot.png");
		assertTrue(image.createNewFile());
		// The media scanner is asked to index exactly this one path.
		NmgCamera.SaveImageToCameraRoll(m_activity, image.getPath());
		assertEquals(Set.of(image.getPath()), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void realtimeCaptureFollowsTheActivity()
	{
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		assertTrue(m_camera.RealtimeStartCapture(m_activity, true, 0));
		// Front was asked for, so camera 1 is opened rather than camera 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(m_camera.RealtimeIsCapturing());
		assertEquals(640, m_camera.RealtimeGetPreviewWidth());
		assertEquals(480, m_camera.RealtimeGetPreviewHeight());

		// Pausing and stopping the activity releases the camera. Starting and resuming it reopens
		// the same camera.
		m_controller.pause().stop();
		assertFalse(m_camera.RealtimeIsCapturing());
		m_controller.start().resume();
		assertTrue(m_camera.RealtimeIsCapturing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		m_camera.RealtimeStopCapture();
		assertFalse(m_camera.RealtimeIsCapturing());
		// The preview size reads 0 once capture has stopped.
		assertEquals(0, m_camera.RealtimeGetPreviewWidth());
	}

	@Test
	public void realtimeCaptureFallsBackToAnotherCamera()
	{
		// With no camera at all, the start fails.
		assertFalse(m_camera.RealtimeStartCapture(m_activity, true, 0));
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		// Only a back camera exists, yet a request for the front camera still opens it.
		assertFalse(NmgCamera.HasCamera(true));
		assertTrue(m_camera.RealtimeStartCapture(m_activity, true, 0));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		m_camera.RealtimeStopCapture();
	}
}
