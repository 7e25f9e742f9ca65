/*
 * Runs the native GL render loop for one thread id on its own Java thread. The surface passed to
 * native code is always null, because the constructor sets the final field to null.
 */
package com.taldalio.opengl;

import android.view.Surface;

import com.taldalio.util.Log;

/**
 * Runs the native GL render thread for one thread id.
 */
public class GLServerThread extends Thread {

	static {
		// Both native libraries load once, when the class is initialized, so they are in place
		// before any native method here is called.
		System.loadLibrary("OpenglRender");
		System.loadLibrary("render");
	}
	
	public final int mThreadId;
	public final Surface mSurface;
	
	public GLServerThread(int threadId) {
		mThreadId = threadId;
		mSurface = null;
	}

	@Override
	public final void run() {
		Log.v("GLServerThread", "Starting thread. mThreadId: " + mThreadId);
		
		// Blocks until the native call returns, so the finish log marks the end of the render
		// loop.
		startGLThread(mThreadId, mSurface);
		
		Log.v("GLServerThread", "Finished thread. mThreadId: " + mThreadId);
	}
	
	public native long getWindowId(Surface surface);
	
	private native void startGLThread(int threadId, Surface surface);
	
}
