package com.jalrora.cas.lovec;

import android.content.Context;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view: Android's GLSurfaceView driving a {@link Renderer} of this package. A frame
 * is drawn while holding the game loop, so the loop never moves the sprites in the middle of one,
 * and no frame is drawn after stopDrawing.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	/**
	 * getConfigSpec is the attribute list handed to eglChooseConfig; the other calls run on the GL
	 * thread.
	 */
	public interface Renderer {
		int[] getConfigSpec();

		void surfaceCreated(GL10 gl);

		void sizeChanged(GL10 gl, int width, int height);

		void drawFrame(GL10 gl);

		void shutdown(GL10 gl);
	}

	private Context mContext;
	private Renderer mRenderer;
	private Object mGameLoop = new Object();
	private boolean mStopped = false;
	private GL10 mGl;
	final android.opengl.GLSurfaceView.Renderer glRenderer = new android.opengl.GLSurfaceView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Kept so that shutdown, queued from another thread later, gets this surface's GL.
			mGl = gl;
			mRenderer.surfaceCreated(gl);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			mRenderer.sizeChanged(gl, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Once setGameLoop has run, this is the GameLoop's own monitor, the one its
			// synchronized methods take, so a game step never runs in the middle of a frame.
			synchronized (mGameLoop) {
				if (!mStopped)
					mRenderer.drawFrame(gl);
			}
		}
	};

	public GLSurfaceView(Context context) {
		super(context);
		mContext = context;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setGameLoop(GameLoop gameLoop) {
		mGameLoop = gameLoop;
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		final int[] configSpec = renderer.getConfigSpec();
		// Takes the first config that eglChooseConfig returns for the renderer's spec.
		setEGLConfigChooser(new EGLConfigChooser() {
			@Override
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				EGLConfig[] configs = new EGLConfig[1];
				int[] num = new int[1];
				egl.eglChooseConfig(display, configSpec, configs, 1, num);
				return configs[0];
			}
		});
		// Must come after setEGLConfigChooser, because Android's GLSurfaceView refuses a chooser
		// once a renderer is set.
		setRenderer(glRenderer);
	}

	/**
	 * Ends drawing: no frame is drawn after this, and the renderer is shut down once on the GL
	 * thread.
	 */
	public void stopDrawing() {
		// The flag is set under the same lock as drawing, so a frame in progress finishes before
		// this returns and no frame starts afterwards.
		synchronized (mGameLoop) {
			if (mStopped)
				return;
			mStopped = true;
		}
		// shutdown must run on the GL thread, where the context is current.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.shutdown(mGl);
			}
		});
	}
}
