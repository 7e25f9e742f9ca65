package com.taldalio.opengl;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads length-prefixed return values from the native GL thread and passes them
 * on to the activity, once per generation.
 */
public final class GLClientListenerThread extends Thread {
	public final int processId;
	public final int 	 threadId;
	
	public int generation;
	
	
	// The stream from the native GL thread's socket
	public final DataInputStream inputStream;
	public boolean stopped = false;
	
	public GLClientListenerThread(int processId, int threadId, DataInputStream inputStream) {
		this.processId = processId;
		this.threadId = threadId;
		this.inputStream = inputStream;
		this.generation = 0;
	}

	@Override
	public final void run() {
		Log.v("com.taldalio.opengl.b", "GLClientListenerThread starting for thread: " + threadId);
		
		byte[] lenBuffer = new byte[4];
		byte[] data = null;
		
		int lastGeneration = -1;
		
		try {
			while (! stopped) {				
				// A new length-prefixed reply is read only when the generation has gone up, and
				// otherwise the last data is sent again.
				if (lastGeneration < generation) {
					// A generation raised during the read below is for a later reply.
					int readGeneration = generation;
					inputStream.readFully(lenBuffer);
					// Little-endian length
					int len = (lenBuffer[0]&0xff) | ((lenBuffer[1]&0xff)<< 8) | ((lenBuffer[2]&0xff)<< 16) | ((lenBuffer[3]&0xff)<< 24);
					
					data = new byte[len];
					inputStream.readFully(data);
					
					lastGeneration = readGeneration;
				}
				
				// Runs once on startup with generation 0, so the first reply is read before any
				// command raises the generation.
				NuboClientActivity.instance.sendGLReturnValues(processId, threadId, lastGeneration, data);
				
				synchronized (this) {
					try {
						// Sleeps until notifyAll from the manager, unless stopped or a newer
						// generation was already set while the data was being read or sent.
						if (!stopped && lastGeneration >= generation) {
							wait();
						}
					} catch (InterruptedException e) {
						Log.v("com.taldalio.opengl.b", "lock after sendGLReturnValues interrupted");
						e.printStackTrace();
					}
				}
			}
			Log.v("com.taldalio.opengl.b", "GLClientListenerThread closed for thread: " + threadId);
		} catch (IOException e) {
			// A closed or short stream ends the thread through this path.
			Log.v("com.taldalio.opengl.b", "GLClientListenerThread closed for thread: " + threadId, e);
		}
	}
}
