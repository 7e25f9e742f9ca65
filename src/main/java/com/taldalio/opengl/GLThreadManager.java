package com.taldalio.opengl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.SparseArray;

import com.taldalio.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the GL thread connections, grouped by process and thread id.
 */
public abstract class GLThreadManager {
	// Indexed by process ID
	public static final SparseArray threadsByProcess = new SparseArray();
	
	public static void notifyAllThreads() {
		for (int ii=0; ii<threadsByProcess.size(); ++ii) {
			SparseArray threads = (SparseArray) threadsByProcess.get(threadsByProcess.keyAt(ii));
			
			for (int jj=0; jj<threads.size(); ++jj) {
				GLThreadConnection glThreadConnection = (GLThreadConnection) threads.get(threads.keyAt(jj));
				
				// notifyAll needs the listener's monitor, and a null listener makes this throw.
				synchronized (glThreadConnection.listenerThread) {
					glThreadConnection.listenerThread.notifyAll();
				}
			}
		}		
	}
	
	
	/**
	 * A non-negative pictureGeneration is handed to the listener thread, which is then woken up.
	 */
	public static void sendGLCommand(int processId, int threadId, int len, byte[] data, int pictureGeneration) {
		// Find the connection for this thread
		SparseArray threads = (SparseArray) threadsByProcess.get(processId);
		// The per-process map is created on first use of a process id.
		if (threads == null) {
			threads = new SparseArray();
			threadsByProcess.put(processId, threads);
		}
		GLThreadConnection glThreadConnection = (GLThreadConnection) threads.get(threadId);
		if (glThreadConnection == null) {
			Log.v("NuboOpenGLUtils", "Starting GLThreads for process " + processId + " thread " + threadId);

			// No connection yet, so create it.
			glThreadConnection = new GLThreadConnection();
			// The entry is stored before the connection exists, and is removed again if
			// connecting fails.
			threads.put(threadId, glThreadConnection);
			
			// Start the native thread.
			glThreadConnection.serverThread = new GLServerThread(threadId);
			// The native thread has to run before the abstract socket "Th_" plus the id can accept
			// a connection.
			glThreadConnection.serverThread.start();
			
			// Create a unix socket connection to the native GLThread
			LocalSocket leb = new LocalSocket();
			OutputStream outputStream = null;
			InputStream inputStream = null;
			
			// Retry until the native thread accepts the connection.
			while (outputStream == null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try {
					LocalSocketAddress address = new LocalSocketAddress ("Th_" + threadId, LocalSocketAddress.Namespace.ABSTRACT);
					
					Log.v("NuboOpenGLUtils", "logEB: Connecting from client to " + address.getName());
					leb.connect (address);
					Log.v("NuboOpenGLUtils", "logEB: Connected from client to " + address.getName());
					
					outputStream = leb.getOutputStream();
					inputStream = leb.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream == null) {
				try {
					leb.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Log.v("NuboOpenGLUtils", "Error: Could not open socket");
				glThreadConnection.serverThread.interrupt();
				threads.remove(threadId);
				return;
			}
			
			glThreadConnection.listenerThread = new GLClientListenerThread(processId, threadId, new DataInputStream(inputStream));
			glThreadConnection.listenerThread.start();
			
			DataOutputStream dos = new DataOutputStream (outputStream);
			glThreadConnection.outputStream = dos;
			glThreadConnection.socket = leb;
			
			try {
				// The 4 is sent once as a big-endian int before any command data.
				dos.writeInt(4);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
						
		if (glThreadConnection == null) {
			return;
		}
		
		// A negative generation forwards the command without waking the listener.
		if (pictureGeneration >= 0) {
			synchronized (glThreadConnection.listenerThread) {
				glThreadConnection.listenerThread.generation = pictureGeneration;
				long time = System.currentTimeMillis();
				glThreadConnection.listenerThread.notifyAll();
			}
		}

		DataOutputStream dos = glThreadConnection.outputStream;
		
		// Forward the command to the native thread.
		try {
			// Only the first len bytes of data are sent, so len must not exceed data.length.
			dos.write(data, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		
	}
}
