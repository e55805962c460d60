package org.nordemex.NmgMovie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.ref.WeakReference;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One shadow records frame callbacks; the other makes the media player reject a stop the way a
 * device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NmgMovieTextureRendererTest.ShadowRenderer.class, NmgMovieTextureRendererTest.ShadowDevicePlayer.class })
public class NmgMovieTextureRendererTest
{
	// Holds the movieObj passed with each frame; it matches the constructor's fifth argument.
	static final List<Long> s_frames = new ArrayList<>();

	@Implements(NmgMovieTextureRenderer.class)
	public static class ShadowRenderer
	{
		@Implementation protected static void MovieFrameAvailable(long movieObj) { s_frames.add(movieObj); }
	}

	/** The device's native player, which refuses a stop before a movie was set up. */
	@Implements(MediaPlayer.class)
	public static class ShadowDevicePlayer extends ShadowMediaPlayer
	{
		/**
		 * A renderer that stops a player it never prepared throws here and fails the test.
		 */
		@Implementation protected void _stop()
		{
			if (getState() == State.IDLE || getState() == State.INITIALIZED || getState() == State.ERROR) throw new IllegalStateException();
			super._stop();
		}
	}

	// The values GetStatus returns.
	private static final int READY = 0, READING = 1, FINISHED = 2;

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private Activity m_activity;
	private final List<ShadowMediaPlayer> m_players = new ArrayList<>();

	@Before
	public void setUp()
	{
		s_frames.clear();
		// The device's media: every movie lasts a second and is 64x36.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
		{
			// Robolectric's player has no video size by default, so the private fields are set to
			// give 64x36.
			ReflectionHelpers.setField(shadow, "videoWidth", 64);
			ReflectionHelpers.setField(shadow, "videoHeight", 36);
			m_players.add(shadow);
		});
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_activity = m_controller.get();
	}

	@After
	public void tearDown()
	{
		m_controller.pause().stop().destroy();
	}

	@Test
	public void moviePlaysIntoTheTextureAndRestarts()
	{
		// 4 comes back as the movieObj of each frame.
		NmgMovieTextureRenderer renderer = new NmgMovieTextureRenderer(m_activity, "placeholder.mp4", -1, 0, 4, 5);
		// The constructor prepares and starts the player, so the status is READY at once.
		assertEquals(READY, renderer.GetStatus());
		assertTrue(m_players.get(0).isReallyPlaying());
		assertEquals(64, renderer.GetMovieWidth());
		assertEquals(36, renderer.GetMovieHeight());

		// A decoded frame arrives through the SurfaceTexture as on the device.
		SurfaceTexture texture = ReflectionHelpers.getField(renderer, "m_surfaceTexture");
		// Robolectric produces no frames; this posts the texture's frame event, which is delivered
		// once the main looper idles.
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(4L), s_frames);
		// Update after a frame moves the status to READING.
		renderer.Update();
		assertEquals(READING, renderer.GetStatus());

		// One full second plays the movie to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(FINISHED, renderer.GetStatus());
		// Restart reuses the same player while it is still open.
		renderer.Restart();
		assertEquals(READY, renderer.GetStatus());
		assertTrue(m_players.get(0).isReallyPlaying());

		renderer.Shutdown();
		// Shutdown clears the movie size to 0.
		assertEquals(0, renderer.GetMovieWidth());
		// After a shutdown a restart opens the movie again.
		renderer.Restart();
		assertEquals(READY, renderer.GetStatus());
		// After a shutdown, a second player is created.
		assertTrue(m_players.get(1).isReallyPlaying());
		renderer.Shutdown();
	}

	@Test
	public void unreadableMovieReportsFinished()
	{
		// The file does not exist, so the status is FINISHED right after construction.
		NmgMovieTextureRenderer renderer = new NmgMovieTextureRenderer(m_activity, "/missing/movie.mp4", 0, 100, 4, 5);
		assertEquals(FINISHED, renderer.GetStatus());
		// A restart of the movie that never loaded reports it finished again.
		renderer.Restart();
		assertEquals(FINISHED, renderer.GetStatus());
		renderer.Shutdown();
	}
}
