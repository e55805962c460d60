package org.nordemex.NmgCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The shadows below take the place of the engine's callbacks, so each test sees the calls as
 * strings in s_calls instead of reaching the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NmgCameraTest.ShadowStill.class, NmgCameraTest.ShadowRt2.class, NmgCameraTest.ShadowRt.class })
public class NmgCameraTest
{
	/** The engine's callbacks, recorded (some arrive on the camera thread). */
	static final List<String> s_calls = new CopyOnWriteArrayList<>();

	@Implements(StillCapture.class)
	public static class ShadowStill
	{
		@Implementation protected void CaptureSuccess(long o, int w, int h, int format, int[] pixels) { s_calls.add("success " + o + " " + w + "x" + h + " " + format + " " + pixels.length); }
		@Implementation protected void CaptureFailed(long o) { s_calls.add("failed " + o); }
	}

	@Implements(RealtimeCapture2.class)
	public static class ShadowRt2
	{
		@Implementation protected static void CaptureStarted(long o, int w, int h) { s_calls.add("started " + o + " " + w + "x" + h); }
		@Implementation protected static void CaptureStopped(long o) { s_calls.add("stopped " + o); }
		@Implementation protected static void CaptureFrameAvailable(long o) { s_calls.add("frame " + o); }
		@Implementation protected static void CaptureFailed(long o) { s_calls.add("failed " + o); }
	}

	@Implements(RealtimeCapture.class)
	public static class ShadowRt
	{
		@Implementation protected static void CaptureStarted(long o, int w, int h) { s_calls.add("started " + o + " " + w + "x" + h); }
		@Implementation protected static void CaptureStopped(long o) { s_calls.add("stopped " + o); }
		@Implementation protected static void CaptureFrameAvailable(long o) { s_calls.add("frame " + o); }
		@Implementation protected static void CaptureFailed(long o) { s_calls.add("failed " + o); }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private Activity m_activity;

	@Before
	public void setUp()
	{
		// s_calls is static and outlives each test, so it is emptied before the activity starts.
		s_calls.clear();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_activity = m_controller.get();
	}

	@After
	public void tearDown()
	{
		// Ending the activity's lifecycle here lets each test start from a fresh activity.
		m_controller.pause().stop().destroy();
	}

	// Registers a camera2 device with a single output size, so the preview size the engine reports
	// is that size.
	private void addCamera2(String id, int facing, int orientation, Size size)
	{
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
		shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(size).build());
		shadowOf(m_activity.getSystemService(CameraManager.class)).addCamera(id, c);
	}

	private static void addCamera1(int id, int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Every camera1 device is mounted at 90 degrees; the 270 that
		// realtimeCapturePreviewsAndFollowsTheActivity expects follows from this.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Delivers a frame as the device does: through the SurfaceTexture's native event. */
	private static void deliverFrame(Object capture, String field)
	{
		SurfaceTexture st = ReflectionHelpers.getField(capture, field);
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
		// The frame listener runs on the main looper, so the post is only seen after it idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleCameraThread(RealtimeCapture2 capture)
	{
		// The camera2 open and session callbacks are queued on this thread's looper and only run
		// when it is idled.
		HandlerThread t = ReflectionHelpers.getField(capture, "m_backgroundThread");
		shadowOf(t.getLooper()).idle();
	}

	private IntentForResult takePicture(StillCapture capture)
	{
		assertTrue(capture.TakePicture());
		IntentForResult r = shadowOf(m_activity).getNextStartedActivityForResult();
		// receiveResult finds the request code through this intent, so tests must hand back
		// r.intent itself.
		assertEquals(56835, r.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		return r;
	}

	private static File cacheFile(StillCapture capture)
	{
		// The field holds the cache file's path as a String.
		return new File((String) ReflectionHelpers.getField(capture, "m_captureCache"));
	}

	@Test
	public void stillCaptureReturnsTheScaledImage() throws Exception
	{
		// Runs the decode task on the calling thread; idling the main looper then delivers its
		// result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StillCapture capture = new StillCapture();
		capture.Initialise(m_activity, 7);
		IntentForResult r = takePicture(capture);
		// The camera app writes its photo through the content:// URI the platform made of the cache file's.
		Uri output = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		try (OutputStream out = m_activity.getContentResolver().openOutputStream(output))
		{
			out.write("photo".getBytes(StandardCharsets.UTF_8));
		}
		File cache = cacheFile(capture);
		assertEquals("photo", Files.readString(cache.toPath()));

		shadowOf(m_activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		// Deinitialise runs before the assertions, because the cache file is expected gone
		// afterwards.
		capture.Deinitialise();

		// The camera's 100x100 image comes back with its shorter side scaled to 256.
		assertEquals(List.of("success 7 256x256 4 65536"), s_calls);
		assertFalse(cache.exists());
	}

	@Test
	public void stillCaptureReportsCancelAndUnreadableImages()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StillCapture capture = new StillCapture();
		capture.Initialise(m_activity, 7);
		// A cancel is reported as a failure without reading any file.
		shadowOf(m_activity).receiveResult(takePicture(capture).intent, Activity.RESULT_CANCELED, null);

		IntentForResult r = takePicture(capture);
		// With the cache file gone the image can't be read, which gives the second "failed 7".
		assertTrue(cacheFile(capture).delete());
		shadowOf(m_activity).receiveResult(r.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		capture.Deinitialise();

		assertEquals(List.of("failed 7", "failed 7"), s_calls);
	}

	@Test
	public void cameraQueriesAndCameraRoll() throws Exception
	{
		// With no camera registered, no facing is reported.
		assertFalse(NmgCamera.HasCamera(m_activity, NmgCamera.BACK_FACING));
		addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(640, 480));
		assertTrue(NmgCamera.HasCamera(m_activity, NmgCamera.BACK_FACING));
		assertFalse(NmgCamera.HasCamera(m_activity, NmgCamera.FRONT_FACING));

		String roll = NmgCamera.GetCameraRollPath();
		assertTrue(roll.endsWith("/DCIM/Camera") && new File(roll).isDirectory());

		File image = new File(roll, "Shot.png");
		// A path to a file that doesn't exist yet is refused.
		assertFalse(NmgCamera.SaveImageToCameraRoll(m_activity, image.getPath()));
		assertTrue(image.createNewFile());
		assertTrue(NmgCamera.SaveImageToCameraRoll(m_activity, image.getPath()));
		// Only the saved image is handed to the media scanner.
		assertEquals(Set.of(image.getPath()), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void realtimeCapture2PreviewsAndFollowsTheActivity()
	{
		addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(1280, 720));
		addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270, new Size(640, 480));
		RealtimeCapture2 capture = new RealtimeCapture2();
		// The front camera, id "1", is chosen over the back one.
		capture.Initialise(m_activity, 9, NmgCamera.FRONT_FACING, NmgCamera.CAPTURE_FORMAT_RGBA, 5);
		assertTrue(capture.Start());
		idleCameraThread(capture);
		deliverFrame(capture, "m_previewSurfaceTexture");
		assertEquals(0, capture.Update());

		// Pausing and stopping the activity stops the preview, and starting and resuming it opens
		// the preview again; that is the second "stopped 9" and "started 9".
		m_controller.pause().stop();
		m_controller.start().resume();
		// The reopen only finishes once the camera thread runs its queued callbacks.
		idleCameraThread(capture);
		capture.Stop();
		capture.Deinitialise();

		// The front camera, mounted at 270 degrees, reports its 640x480 preview upright.
		assertEquals(List.of("started 9 480x640", "frame 9", "stopped 9", "started 9 480x640", "stopped 9"), s_calls);
	}

	@Test
	public void realtimeCapture2FallsBackAndReportsFailure()
	{
		RealtimeCapture2 none = new RealtimeCapture2();
		none.Initialise(m_activity, 1, NmgCamera.BACK_FACING, 0, 5);
		// Start fails when no camera exists.
		assertFalse(none.Start());
		none.Deinitialise();

		addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(1280, 720));
		assertArrayEquals(new String[] { "0" }, RealtimeCapture2.GetCamerasOfType(m_activity, NmgCamera.BACK_FACING));
		assertArrayEquals(new String[0], RealtimeCapture2.GetCamerasOfType(m_activity, NmgCamera.FRONT_FACING));
		RealtimeCapture2 capture = new RealtimeCapture2();
		// Front is asked for but only a back camera exists, so the capture uses camera "0" at
		// 1280x720.
		capture.Initialise(m_activity, 2, NmgCamera.FRONT_FACING, 0, 5);
		assertTrue(capture.Start());
		idleCameraThread(capture);
		capture.Stop();

		// The camera opens, then the device reports an error: the capture fails and stays down.
		assertTrue(capture.Start());
		idleCameraThread(capture);
		CameraDevice device = ReflectionHelpers.getField(capture, "m_camera");
		CameraDevice.StateCallback callback = ReflectionHelpers.getField(capture, "m_cameraStateCallback");
		callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
		idleCameraThread(capture);
		// After a device error the capture stays down: Start keeps returning false.
		assertFalse(capture.Start());
		capture.Deinitialise();

		assertEquals(List.of("started 2 1280x720", "stopped 2", "started 2 1280x720", "failed 2"), s_calls);
	}

	@Test
	public void realtimeCapture2GivesUpOnACameraDisconnectedWhileOpening() throws Exception
	{
		addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(1280, 720));
		RealtimeCapture2 capture = new RealtimeCapture2();
		// Another app holds the camera: the device reports a disconnect instead of the open.
		CameraDevice.StateCallback callback = ReflectionHelpers.getField(capture, "m_cameraStateCallback");
		// Swapped in before Initialise, which opens the camera through this callback; onOpened
		// turns into a disconnect.
		ReflectionHelpers.setField(capture, "m_cameraStateCallback", new CameraDevice.StateCallback()
		{
			@Override public void onOpened(CameraDevice camera) { callback.onDisconnected(camera); }
			@Override public void onDisconnected(CameraDevice camera) { callback.onDisconnected(camera); }
			@Override public void onError(CameraDevice camera, int error) { callback.onError(camera, error); }
		});
		// The open waits on its caller's thread, so it runs on its own one here: a hang fails the test.
		Thread open = new Thread(() -> capture.Initialise(m_activity, 2, NmgCamera.BACK_FACING, 0, 5));
		open.setDaemon(true);
		open.start();
		// The daemon thread and the 5 second join keep a hung open from blocking the run.
		open.join(5000);
		assertFalse(open.isAlive());
		assertFalse(capture.Start());
		capture.Deinitialise();
		// A camera lost while opening reports nothing to the engine.
		assertEquals(List.of(), s_calls);
	}

	@Test
	public void realtimeCapturePreviewsAndFollowsTheActivity()
	{
		addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Only camera 1 faces the front.
		assertArrayEquals(new Integer[] { 1 }, RealtimeCapture.GetCamerasOfType(NmgCamera.FRONT_FACING));
		RealtimeCapture capture = new RealtimeCapture();
		capture.Initialise(m_activity, 3, NmgCamera.FRONT_FACING, 0, 5);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Front camera at 90 degrees on an unrotated display: (360 - 90) % 360.
		assertEquals(270, capture.Update());
		assertTrue(capture.Start());
		// The camera1 capture keeps its SurfaceTexture in a field with a different name.
		deliverFrame(capture, "m_previewSurface");

		m_controller.pause().stop();
		m_controller.start().resume();

		// A camera error is reported, and the capture restarts.
		Camera camera = ReflectionHelpers.getField(capture, "m_camera");
		// The platform Camera keeps the registered error callback in this field; calling it stands
		// in for the camera service.
		Camera.ErrorCallback onError = ReflectionHelpers.getField(camera, "mErrorCallback");
		onError.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
		capture.Stop();
		capture.Deinitialise();

		assertEquals(List.of("started 3 640x480", "frame 3", "stopped 3", "started 3 640x480",
							 "failed 3", "stopped 3", "started 3 640x480", "stopped 3"), s_calls);
	}
}
