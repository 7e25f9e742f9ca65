package com.taldalio.opengl;

import android.net.LocalSocket;

import java.io.DataOutputStream;

/**
 * Holds the threads, output stream and socket for a single GL thread.
 */
public final class GLThreadConnection {
	/**
	 * All fields stay null until the manager fills them in while connecting.
	 */
	public GLServerThread serverThread;
	public GLClientListenerThread listenerThread;
	public DataOutputStream outputStream;
	/**
	 * The socket is kept so the connection stays open for as long as the streams are in use.
	 */
	public LocalSocket socket;
}
