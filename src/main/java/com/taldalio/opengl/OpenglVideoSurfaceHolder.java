/*
 * Links a SurfaceView's surface lifecycle to native video code. The object registers itself as the
 * holder callback: creation runs native init, each change passes the new surface on, and
 * destruction tears native state down. Separately, each packet given to addPacket is sent as a UDP
 * datagram to port 1234 on the loopback address, and a FIFO of MediaBuffers is drained one buffer
 * per call under its own lock.
 */
package com.taldalio.opengl;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taldalio.media.MediaBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;

public class OpenglVideoSurfaceHolder implements SurfaceHolder.Callback {
	
	public static native boolean nativeClassInit();
	
	private long         native_custom_data;
	
	private boolean nativeInitialized = false;
	
	public SurfaceView surfaceView = null;
	
	static {
		// Called once, when the class is initialized, before any instance or callback exists.
		nativeClassInit();
	}
	
	static final String TAG = "nubo.glSurfaceHolder";
	
	LinkedList<MediaBuffer>           appSrcFifo = new LinkedList<MediaBuffer>();
	
	private int packetNum = 0;		
	private DatagramSocket sendSocket = null;
	private InetAddress sendAddress = null;
	
	
	public OpenglVideoSurfaceHolder(SurfaceView surfaceView) {
		Log.d(TAG, "Create OpenglStream, SurfaceView:" + surfaceView );

		surfaceView.getHolder().addCallback(this);
		
		this.surfaceView = surfaceView;
	}
	
	public void addPacket(byte[] data) {
		packetNum++;
			try {
				// The address and socket are created on the first packet and then reused. If
				// creation fails, sendSocket stays null, so the next call tries again.
				if (sendSocket == null) {
					sendAddress = InetAddress.getByName("127.0.0.1");
					sendSocket = new DatagramSocket();
				}
				
				DatagramPacket packet = new DatagramPacket(data, data.length, sendAddress, 1234);
				sendSocket.send(packet);
			} catch (Exception e) {
				// Any send error is only logged, so that packet is dropped and the caller is not
				// told.
				Log.e(TAG, "Socket error", e);
			}
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	public MediaBuffer getAppSrcBuffer() {
		// Locking the list keeps the size check and the removal atomic with respect to other code
		// that locks it. An empty FIFO returns null.
		synchronized (appSrcFifo) {
			if (appSrcFifo.size() > 0) {
				MediaBuffer toReturn = appSrcFifo.removeFirst();
				Log.e(TAG, "Called getAppSrcBuffer. found. capacity: " + toReturn.bb.capacity());
				return toReturn;
			}			
		}
		
		return null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    Log.d(TAG, "Surface changed to format "+format+" "+width+"x"+height+" surf: "+holder.getSurface());

	    // Android calls this at least once after surfaceCreated, and again on every format or size
	    // change.
	    nativeSurfaceInit (holder.getSurface());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    Log.d(TAG, "Surface created: surf:"+holder.getSurface());

		nativeInit ();
		nativeInitialized = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "Surface destroyed. surfaceView: " + surfaceView);
		// The flag check makes teardown run once per created surface even if destruction is reported again.
		if (nativeInitialized) {
			nativeInitialized = false;
			// Surface teardown runs before the general native finalize, the reverse of the init
			// order.
			nativeSurfaceFinalize ();
			nativeFinalize ();
			
			surfaceView = null;
		}
	}

	/**
	 * Initializes the native code.
	 */
	public native void nativeInit(); 
	public native void nativeFinalize(); 
	public native void nativeSurfaceInit(Object surface); 
	public native void nativeSurfaceFinalize(); 
}
