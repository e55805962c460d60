/*
 * Hosts a GLSurfaceView whose EGL setup and rendering are delegated to native code. The view
 * registers itself as config chooser, context factory, window surface factory and renderer. Each
 * callback logs its arguments and forwards them unchanged to a native method, and whatever the
 * native config, context and surface methods return goes straight back to GLSurfaceView. The GL
 * thread drives the calls: it chooses a config, creates the context and window surface, then calls
 * the renderer's surface-created, surface-changed and per-frame methods. It calls the destroy
 * methods when the surface or context goes away.
 */
package org.nordemex.NmgAppStartUp;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgAppStartUpActivityView  extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser,
																		 GLSurfaceView.EGLContextFactory,
																		 GLSurfaceView.EGLWindowSurfaceFactory,
																		 GLSurfaceView.Renderer
{
	private static final String      TAG                          = "NmgAppStartUpActivityView";
	private static int               EGL_CONTEXT_CLIENT_VERSION   = 0x3098; // missing in EGL10
	private NmgAppStartUpActivity    m_appStartUpActivity;

	public NmgAppStartUpActivityView(  final NmgAppStartUpActivity __activity )
	{
		super(__activity);

		m_appStartUpActivity = __activity;

		// The chooser and both factories must be set before setRenderer, because GLSurfaceView
		// rejects these setters once the render thread has been started.
		setEGLConfigChooser(this);
		setEGLContextFactory(this);
		setEGLWindowSurfaceFactory(this);
		setRenderer(this);
		// These flags make GLSurfaceView wrap the GL interface, so that the GL error state is
		// checked after each call and each call is logged.
		setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
		setFocusable(true);
	}

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
	{
		NmgDebug.d(TAG, "NmgEGLContextFactory.createContext: [eglDisplay=" + display + ", eglConfig=" + config + "]");
		// The context the native side returns becomes the one GLSurfaceView uses, and the same
		// object is later handed back to destroyContext.
		return onNativeEGLCreateContext(egl, display, config);
	}

	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		NmgDebug.d(TAG, "destroyContext: [eglDisplay=" + display + ", eglContext=" + context + "]");
		onNativeEGLDestroyContext(egl, display, context);
	}

	// GLSurfaceView.EGLConfigChooser implementation
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		NmgDebug.d(TAG, "chooseConfig: [eglDisplay=" + display + "]");
		return onNativeEGLChooseConfig(egl, display);
	}

	// GLSurfaceView.EGLWindowSurfaceFactory implementation
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,Object nativeWindow)
	{
		NmgDebug.d(TAG, "createWindowSurface: [eglDisplay=" + display + ", eglConfig=" + config + ", nativeWindow=" + nativeWindow + "]");

		// Pass the holder's Surface to native code; keep the original object if it is not a SurfaceHolder
		Object androidNativeWindow = nativeWindow;

		try
		{
			androidNativeWindow = ((SurfaceHolder)nativeWindow).getSurface();
		}
		catch (ClassCastException ex)
		{
			NmgDebug.e(TAG, "Cast failed", ex);
		}

		return onNativeEGLCreateWindowSurface(egl, display, config, androidNativeWindow);
	}

	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
	{
		NmgDebug.d(TAG, "destroySurface: [eglDisplay=" + display + ", eglSurface=" + surface + "]");
		// Receives the EGLSurface that createWindowSurface returned earlier for this view.
		onNativeEGLDestroyWindowSurface(egl, display, surface);
	}

	// GLSurfaceView.Renderer implementation
	public void onSurfaceCreated(GL10 i_gl, EGLConfig i_eglConfig)
	{
		NmgDebug.d(TAG, "onSurfaceCreated: [eglConfig=" + i_eglConfig + "]");
		// Called on the GL thread once a new EGL surface is current, which includes each time the
		// context has been recreated.
		onNativeSurfaceCreated(i_gl, i_eglConfig);
	}

	public void onSurfaceChanged(GL10 i_gl, int i_width, int i_height)
	{
		NmgDebug.d(TAG, "onSurfaceChanged: [width=" + i_width + ", height=" + i_height + "]");
		// Called after onSurfaceCreated and again whenever the surface size changes; width and
		// height are in pixels.
		onNativeSurfaceChanged(i_gl, i_width, i_height);
	}

	public void onSurfaceLost()
	{
		NmgDebug.d(TAG, "onSurfaceLost:");
		onNativeSurfaceLost();
	}

	public void onDrawFrame(GL10 i_gl)
	{
		NmgDebug.d(TAG, "onDrawFrame:");
		// Runs on the GL thread for every frame; in GLSurfaceView's default continuous render mode
		// this writes a debug line on every frame.
		onNativeDrawFrame(i_gl);
	}

	// ---------------------------
	// NMG Java native methods
	// ---------------------------

	private native void onNativeDrawFrame(GL10 i_gl);
	private native void onNativeSurfaceCreated(GL10 i_gl, EGLConfig i_eglConfig);
	private native void onNativeSurfaceChanged(GL10 i_gl, int i_width, int i_height);
	private native void onNativeSurfaceLost();
	private native EGLConfig onNativeEGLChooseConfig(EGL10 egl, EGLDisplay display);
	private native EGLContext onNativeEGLCreateContext(EGL10 egl, EGLDisplay display, EGLConfig config);
	private native void onNativeEGLDestroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
	private native EGLSurface onNativeEGLCreateWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);
	private native void onNativeEGLDestroyWindowSurface(EGL10 i_egl, EGLDisplay i_eglDisplay, EGLSurface i_eglSurface);
}
