/*
 * Plays a movie fullscreen in its own activity and tells native code when it ends.
 * PlayFullscreenMovie stores the source and options in static fields and then starts the activity.
 * onCreate reads those fields, builds a touchable SurfaceView and prepares a MediaPlayer from
 * either an asset or a byte range of a file. Playback starts in surfaceCreated and pauses in
 * surfaceDestroyed. onCompletion is the single teardown path: it notifies native code, releases
 * the player and finishes the activity. Its null guard makes any later call, such as the one from
 * onDestroy, do nothing.
 */
package org.nordemex.NmgMovie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.FileInputStream;

import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class NmgMoviePlayer extends Activity implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback
{
	private static final String TAG = "NmgMoviePlayer";
	
	/**
	 * The movie settings reach the activity through these static fields, not through intent
	 * extras. They are read in onCreate, so a second PlayFullscreenMovie call before then
	 * overwrites the first.
	 */
	private static String s_movieFileName;
	private static long s_movieFileOffset;
	private static long s_movieFileLength;
	private static boolean s_requestPortrait;
	private static boolean s_withControls;
    /**
     * Set to true by the static initializer. When it is false, a touch toggles the controller
     * instead of skipping the movie.
     */
    private static boolean s_touchSkipsMovie;
	
	/**
	 * Set in onCreate and cleared in onCompletion, so StopFullscreenMovie only reaches an activity
	 * whose player has not been torn down yet.
	 */
	private static NmgMoviePlayer s_instance;
	
	private SurfaceView m_videoView;
	private MediaController m_mediaController; 
	private MediaPlayer m_mediaPlayer;
	
	/**
	 * A negative movieFileOffset makes onCreate treat movieFileName as an asset path.
	 * s_touchSkipsMovie is not reset here and keeps whatever value SetTouchSkipsMovie last gave
	 * it.
	 */
	public static void PlayFullscreenMovie(Activity activity, String movieFileName, long movieFileOffset, long movieFileLength, boolean bRequestPortrait, boolean bWithControls)
	{
		s_movieFileName = movieFileName;
		s_movieFileOffset = movieFileOffset;
		s_movieFileLength = movieFileLength;
		s_requestPortrait = bRequestPortrait;
		s_withControls = bWithControls;
		
		Intent intent = new Intent(activity, NmgMoviePlayer.class);
		
		activity.startActivity(intent);
	}
	
    public static void StopFullscreenMovie()
    {
        if (s_instance != null)
        {
            // onCompletion ignores its argument, so passing null still runs the full teardown and
            // the native finish notification.
            s_instance.onCompletion(null);
        }
    }
    
    public static void SetTouchSkipsMovie(boolean skip)
    {
        s_touchSkipsMovie = skip;
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		s_instance = this;
		
		setRequestedOrientation(s_requestPortrait?ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				
		m_videoView = new SurfaceView(this){
			@Override
			public boolean onTouchEvent(MotionEvent motionEvent){
				try
				{
				    // Returning true consumes the touch. When skipping is off and there is no
				    // controller, control falls through to return false.
				    if ( s_touchSkipsMovie)
				    {
				        // Skip the movie when the user touches the screen
	                    onCompletion(m_mediaPlayer);
	                    
	                    return true;
				    }
				    else
				    {
	                    if (m_mediaController != null)
	                    {
	                        if (m_mediaController.isShowing())
	                        {
	                            m_mediaController.hide();
	                        }
	                        else
	                        {
	                            m_mediaController.show();
	                        }
	                        return true;
	                    }
				    }
				}
				catch (Exception e)
				{
				}
			    
				// Any exception thrown while handling the touch is swallowed, and the touch is
				// then reported as not consumed.
				return false;
			}
		};
				
		SurfaceHolder holder = m_videoView.getHolder();
        // The player needs a display before it can render, so starting playback is left to
        // surfaceCreated.
        holder.addCallback(this);
		
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setScreenOnWhilePlaying(true);
    	m_mediaPlayer.setOnCompletionListener(this);
    	
		try
		{
			// For assets, the asset descriptor supplies its own start and length, so
			// s_movieFileLength is ignored. Otherwise the given byte range of a filesystem file is
			// played, which lets a movie sit inside a larger file.
			if (s_movieFileOffset < 0)
			{
				AssetFileDescriptor fd = this.getAssets().openFd(s_movieFileName);
				
				try
				{
					m_mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					// MediaPlayer lets the caller close the descriptor once setDataSource has
					// returned.
					fd.close();
				}
			}
			else
			{
				FileInputStream fis = new FileInputStream(s_movieFileName);
				
				try
				{
					m_mediaPlayer.setDataSource(fis.getFD(), s_movieFileOffset, s_movieFileLength);
				}
				finally
				{
					fis.close();
				}
			}
			
	    	// prepare is synchronous, so onCreate blocks until the movie is ready or fails.
	    	m_mediaPlayer.prepare();
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception while trying to prepare a movie", e);
			// On failure, native code is still told playback finished, the activity finishes, and
			// no content view is ever set.
			onCompletion(m_mediaPlayer);
			return;
		}
		
        RelativeLayout layout = new RelativeLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.addView(m_videoView);

        // The controller stays null when not requested. The touch handler, the surface callbacks
        // and onCompletion all test it for null.
        if (s_withControls)
        {
	        m_mediaController = new MediaController(this);
	        m_mediaController.setAnchorView(m_videoView);
	        m_mediaController.setMediaPlayer(new MediaController.MediaPlayerControl(){

				@Override
				public void start() 
				{
					m_mediaPlayer.start();
				}

				@Override
				public void pause() 
				{
					m_mediaPlayer.pause();
				}

				@Override
				public int getDuration() 
				{
					return m_mediaPlayer.getDuration();
				}

				@Override
				public int getCurrentPosition() 
				{
					return m_mediaPlayer.getCurrentPosition();
				}

				@Override
				public void seekTo(int pos) 
				{
					m_mediaPlayer.seekTo(pos);
				}

				@Override
				public boolean isPlaying() 
				{
					return m_mediaPlayer.isPlaying();
				}

				@Override
				public int getBufferPercentage() 
				{
					// The source is a local file or asset, so no buffering progress is reported.
					return 0;
				}

				@Override
				public boolean canPause() 
				{
					return true;
				}

				@Override
				public boolean canSeekBackward() 
				{
					return true;
				}

				@Override
				public boolean canSeekForward() 
				{
					return true;
				}

				@Override
				public int getAudioSessionId() 
				{
					return m_mediaPlayer.getAudioSessionId();
				}});
	        
	        m_mediaController.setEnabled(true);
        }
        
		setContentView(layout);
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        NmgDebug.v(TAG, "Surface changed");
        
        RecalculateAspectRatio();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        NmgDebug.v(TAG, "Surface created");
        
        // The player is null once onCompletion has released it, yet surface callbacks may still
        // arrive after that.
        if (m_mediaPlayer == null)
        {
            return;
        }
        
        m_mediaPlayer.setDisplay(holder);

        RecalculateAspectRatio();

        // This runs each time the surface is created, so playback resumes from the position where
        // surfaceDestroyed paused it.
        m_mediaPlayer.start();
        
        if (m_mediaController != null)
        {
        	m_mediaController.show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        NmgDebug.v(TAG, "Surface destroyed");
        
        if (m_mediaPlayer == null)
        {
            return;
        }
        
        try
        {
	        if (m_mediaController != null)
	        {
	        	m_mediaController.hide();
	        }
	        
            // The display is detached before the surface goes away. Pausing keeps the current
            // position for the next surfaceCreated.
            m_mediaPlayer.setDisplay(null);
            m_mediaPlayer.pause();
        }
        catch (Exception e)
        {
            
        }
    }
    
    private void RecalculateAspectRatio()
    {
        if (m_mediaPlayer == null)
        {
            return;
        }
        
        try
        {
	        // Fits the movie inside the display while keeping its aspect ratio. Example: a
	        // 1920x1080 movie (aspect 1.778) on a 1280x800 display (aspect 1.6) is wider, so the
	        // size becomes 1280 by 1280/1.778 = 720. Any exception leaves the previous layout in
	        // place.
	        float movieAspect = (float) m_mediaPlayer.getVideoWidth() / m_mediaPlayer.getVideoHeight();
	        
	        int width = NmgSystem.GetDefaultDisplayWidth(this);
	        int height = NmgSystem.GetDefaultDisplayHeight(this);
	        float windowAspect = (float)width / (float)height;
	        
	        ViewGroup.LayoutParams lp = m_videoView.getLayoutParams();
	        
	        if (movieAspect > windowAspect)
	        {
	            lp.width = width;
	            lp.height = (int)((float)width / movieAspect);
	        }
	        else
	        {
	            lp.width = (int)(movieAspect * (float)height);
	            lp.height = height;
	        }
	        
	        m_videoView.setLayoutParams(lp);
        }
        catch (Exception e)
        {
            
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    
        // A configuration change can change the display size, so the fit is computed again.
        RecalculateAspectRatio();
    }
    
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// The guard makes teardown run once. onDestroy calls this method again after finish, and
		// it then returns early.
		if (m_mediaPlayer == null)
		{
			return;
		}
		
		NmgDebug.v(TAG, "Movie has finished");
		
		// Native code is notified before the player is released and the activity finishes.
		MoviePlaybackDidFinish();
		
		if (m_mediaController != null)
		{
			m_mediaController.hide();
			m_mediaController = null;
		}
		
		s_instance = null;
		m_mediaPlayer.release();
		m_mediaPlayer = null;
		
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// Back or a destroy before the movie ends: the player is released and native code told,
		// as on completion.
		onCompletion(m_mediaPlayer);
		super.onDestroy();
	}
	    
	/**
	 * Implemented natively; it is reached only through the guarded teardown in onCompletion.
	 */
	native static void MoviePlaybackDidFinish();
	
	private static native void onNativeInit(Class<?> cls);
	static
	{
		// Registers this class with native code when the class is loaded, before any movie can
		// start.
		onNativeInit(NmgMoviePlayer.class);
		s_touchSkipsMovie = true;
	}
}
