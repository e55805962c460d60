package org.nordemex.NmgMovie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgMoviePlayerTest.ShadowPlayer.class)
public class NmgMoviePlayerTest
{
	/**
	 * Static, so setUp resets it before each test.
	 */
	static int s_finished;

	@Implements(NmgMoviePlayer.class)
	public static class ShadowPlayer extends org.robolectric.shadows.ShadowActivity
	{
		@Implementation protected static void MoviePlaybackDidFinish() { s_finished++; }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private Activity m_activity;
	private final List<ShadowMediaPlayer> m_players = new ArrayList<>();

	@Before
	public void setUp()
	{
		s_finished = 0;
		// The device's media: every movie lasts a second; a descriptor is known by its offset.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Player shadows are kept in creation order, so index 0 is the first player created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(shadow));
		// Each descriptor source is named by its offset, so assertions can see which offset was
		// passed.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_activity = m_controller.get();
	}

	@After
	public void tearDown()
	{
		m_controller.pause().stop().destroy();
	}

	/** Opens the movie activity the call started and gives it its surface, as the window system does. */
	private ActivityController<NmgMoviePlayer> openMovie()
	{
		// Robolectric only records the started activity; the test builds it from the intent.
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(NmgMoviePlayer.class.getName(), intent.getComponent().getClassName());
		ActivityController<NmgMoviePlayer> movie = Robolectric.buildActivity(NmgMoviePlayer.class, intent).setup();
		SurfaceView view = videoView(movie);
		// Robolectric never creates the surface, so surfaceCreated is fired by hand; playback only
		// starts after it.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(view.getHolder());
		assertTrue(m_players.get(0).isReallyPlaying());
		return movie;
	}

	private static SurfaceView videoView(ActivityController<NmgMoviePlayer> movie)
	{
		ViewGroup content = movie.get().findViewById(android.R.id.content);
		// Relies on the layout: the SurfaceView is the first child of the content view's first
		// child.
		return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private File movieFile() throws Exception
	{
		File file = new File(m_activity.getFilesDir(), "pack.bin");
		// 100 zero bytes are enough, because the media info provider supplies the duration.
		// Offsets 10 and 0 fall inside the file.
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[100]); }
		return file;
	}

	@Test
	public void assetMoviePlaysToTheEnd() throws Exception
	{
		// -1 with an asset name plays from the asset file, at the asset's own start offset. Both
		// flags false give landscape.
		NmgMoviePlayer.PlayFullscreenMovie(m_activity, "placeholder.mp4", -1, 0, false, false);
		ActivityController<NmgMoviePlayer> movie = openMovie();
		long offset = m_activity.getAssets().openFd("placeholder.mp4").getStartOffset();
		assertEquals(DataSource.toDataSource("offset " + offset), m_players.get(0).getDataSource());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, movie.get().getRequestedOrientation());

		// One full second reaches the end: the finish callback runs and the activity finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, s_finished);
		assertTrue(movie.get().isFinishing());
		movie.pause().stop().destroy();
	}

	@Test
	public void fileMovieWithControlsIsSkippedByATouch() throws Exception
	{
		// The flag is static, so each test sets it explicitly.
		NmgMoviePlayer.SetTouchSkipsMovie(false);
		NmgMoviePlayer.PlayFullscreenMovie(m_activity, movieFile().getPath(), 10, 50, true, true);
		ActivityController<NmgMoviePlayer> movie = openMovie();
		assertEquals(DataSource.toDataSource("offset 10"), m_players.get(0).getDataSource());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, movie.get().getRequestedOrientation());

		// Without skipping a touch only toggles the controls.
		SurfaceView view = videoView(movie);
		// The touch is consumed either way; without skipping, the movie keeps playing.
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertFalse(movie.get().isFinishing());

		NmgMoviePlayer.SetTouchSkipsMovie(true);
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertEquals(1, s_finished);
		assertTrue(movie.get().isFinishing());
		movie.pause().stop().destroy();
	}

	@Test
	public void leavingTheMovieEarlyReleasesItAndFinishes()
	{
		NmgMoviePlayer.PlayFullscreenMovie(m_activity, "placeholder.mp4", -1, 0, false, false);
		ActivityController<NmgMoviePlayer> movie = openMovie();
		// Leaving early still reports the finish once. After destroy the player is released to END
		// and the static instance is cleared.
		movie.get().onBackPressed();
		movie.pause().stop().destroy();
		assertEquals(1, s_finished);
		assertEquals(ShadowMediaPlayer.State.END, m_players.get(0).getState());
		assertNull(ReflectionHelpers.getStaticField(NmgMoviePlayer.class, "s_instance"));
	}

	@Test
	public void stopAndUnreadableMoviesFinish() throws Exception
	{
		NmgMoviePlayer.PlayFullscreenMovie(m_activity, movieFile().getPath(), 0, 100, false, false);
		ActivityController<NmgMoviePlayer> movie = openMovie();
		// Stopping from outside finishes the activity and counts as a finish.
		NmgMoviePlayer.StopFullscreenMovie();
		assertTrue(movie.get().isFinishing());
		movie.pause().stop().destroy();

		NmgMoviePlayer.PlayFullscreenMovie(m_activity, "missing.mp4", -1, 0, false, false);
		// A missing asset finishes the activity during setup, with no surface needed, and still
		// reports a finish.
		ActivityController<NmgMoviePlayer> missing = Robolectric.buildActivity(NmgMoviePlayer.class, shadowOf(m_activity).getNextStartedActivity()).setup();
		assertTrue(missing.get().isFinishing());
		assertEquals(2, s_finished);
		missing.pause().stop().destroy();
	}
}
