/*
 * Decodes a movie into an OpenGL external texture that native code draws from. The constructor
 * records the source, a native handle and the texture id. Init then attaches a SurfaceTexture to
 * that texture, points a MediaPlayer at it, prepares the player and starts playback. Each decoded
 * frame fires onFrameAvailable, which passes the handle to native code. Native code then calls
 * Update to latch the frame; updateTexImage has to run on the thread whose GL context owns the
 * texture. GetStatus exposes the READY, READING and FINISHED states, and Shutdown and Restart
 * manage the player's lifetime.
 */
package org.nordemex.NmgMovie;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.FileInputStream;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgMovieTextureRenderer implements MediaPlayer.OnCompletionListener, SurfaceTexture.OnFrameAvailableListener
{
	
	private static String TAG = "NmgMovieTextureRenderer";
	
	private MediaPlayer m_mediaPlayer;
    private SurfaceTexture m_surfaceTexture;
    private Activity m_hostActivity;
    /**
     * A 4x4 texture-coordinate transform that SurfaceTexture refills on every Update.
     */
    private float[] m_stMatrix = new float[16];
    /**
     * An opaque native handle, passed back unchanged to MovieFrameAvailable.
     */
    private long m_movieObj;
    private int m_textureID;
    /**
     * Holds one of the three status codes below. As an int field it starts at 0, the same value as
     * READY.
     */
    private int m_status;
    
    private String m_movieFileName;
    private long m_movieFileOffset;
    private long m_movieFileLength;
    
    /**
     * These are assigned 0, 1 and 2 in the static initializer, after onNativeInit runs. They are
     * not final.
     */
    private static int MOVIE_TEXTURE_STREAM_READY;
    private static int MOVIE_TEXTURE_STREAM_READING;
    private static int MOVIE_TEXTURE_STREAM_FINISHED;
	
	public NmgMovieTextureRenderer(Activity activity, String movieFileName, long movieFileOffset, long movieFileLength, final long movieObj, int externalGlTexture)
    {
        this.m_hostActivity = activity;
        this.m_movieObj = movieObj;
        this.m_textureID = externalGlTexture;
        this.m_movieFileName = movieFileName;
        this.m_movieFileOffset = movieFileOffset;
        this.m_movieFileLength = movieFileLength;
              
        Init();
    }
	
	private void Init()
	{
		m_surfaceTexture = new SurfaceTexture(m_textureID);
        m_surfaceTexture.setOnFrameAvailableListener(this);
        
        Surface surface = new Surface(m_surfaceTexture);
        
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setOnCompletionListener(this);
        m_mediaPlayer.setSurface(surface);
        surface.release();
		
		try
		{
			// A negative offset means an asset path, exactly as in NmgMoviePlayer, and the asset
			// descriptor supplies its own range.
			if (m_movieFileOffset < 0)
			{
				AssetFileDescriptor fd = m_hostActivity.getAssets().openFd(m_movieFileName);
				
				try
				{
					m_mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
			{
				FileInputStream fis = new FileInputStream(m_movieFileName);
				
				try
				{
					m_mediaPlayer.setDataSource(fis.getFD(), m_movieFileOffset, m_movieFileLength);
				}
				finally
				{
					fis.close();
				}
			}
			
			m_mediaPlayer.prepare();
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception while trying to prepare a movie", e);
			// With the player still non-null, status becomes FINISHED and playback never starts.
			// The unprepared player stays allocated until Shutdown.
			onCompletion(m_mediaPlayer);
			return;
		}
		
		m_mediaPlayer.start();
        
        m_status = MOVIE_TEXTURE_STREAM_READY;
	}

    public void Update()
    {   
        // Status moves to READING on the first Update and stays there until completion or Restart.
        m_status = MOVIE_TEXTURE_STREAM_READING;
            
        m_surfaceTexture.updateTexImage();
        m_surfaceTexture.getTransformMatrix(m_stMatrix);
    }

	static public native void MovieFrameAvailable(long movieObj);
	
	@Override
    public void onFrameAvailable(SurfaceTexture surface)
    {
		try
		{
			// Exceptions from the native call are logged and not passed on to the SurfaceTexture
			// caller.
			MovieFrameAvailable(m_movieObj);
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occurred in onFrameAvailable.", e);
		}
    }
		
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		if (m_mediaPlayer == null)
		{
			return;
		}
		
		// FINISHED persists until Restart sets READY again, or until a failed prepare sets it
		// anew.
		m_status = MOVIE_TEXTURE_STREAM_FINISHED;
		
		NmgDebug.v(TAG, "Movie has finished");
	}
	
	public int GetMovieWidth()
	{
		if (m_mediaPlayer != null)
		{
			return m_mediaPlayer.getVideoWidth();
		}
		
		// After Shutdown both size getters report 0.
		return 0;
	}
	
	public int GetMovieHeight()
	{
		if (m_mediaPlayer != null)
		{
			return m_mediaPlayer.getVideoHeight();
		}
		
		return 0;
	}
	
	public int GetStatus()
	{
		return m_status;
	}
	
	public void Shutdown()
	{
		// Shutdown leaves m_status unchanged. A later Restart rebuilds everything through Init,
		// creating a new SurfaceTexture on the same texture id.
		if (m_mediaPlayer != null)
		{
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
		if (m_surfaceTexture != null)
		{
			m_surfaceTexture.release();
			m_surfaceTexture = null;
		}
	}
	
	public void Restart()
	{
		// if we dont have a live player, create it
		if (m_mediaPlayer == null)
		{
			Init();
			return;
		}
		
		try
		{
			// After stop, the player must be prepared again before start; the movie then plays
			// from its beginning.
			m_mediaPlayer.stop();
			m_mediaPlayer.prepare();
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception while trying to prepare a movie", e);
			onCompletion(m_mediaPlayer);
			return;
		}
		
		m_mediaPlayer.start();
        
        m_status = MOVIE_TEXTURE_STREAM_READY;
	}
	
	private static native void onNativeInit(Class<?> cls);
	static
	{
		onNativeInit(NmgMovieTextureRenderer.class);
		MOVIE_TEXTURE_STREAM_READY = 0;
		MOVIE_TEXTURE_STREAM_READING = 1;
		MOVIE_TEXTURE_STREAM_FINISHED = 2;
	}
}
