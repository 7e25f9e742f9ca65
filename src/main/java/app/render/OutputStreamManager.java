/*
 * Owns the outgoing command channel. open wraps the given stream in an EventOutputStream,
 * deflating from revision 55 on, and starts a single-thread executor. sendCmd checks state and
 * session id, then queues a SendCmdRunnable on that executor, so commands are written one at a
 * time in submission order. close stops the executor, cancels the report timer and closes the
 * wrapper. The shared instance from getInstance and managers from createHeadless are headless:
 * they skip the periodic ReportTask, and each runnable receives that flag.
 */
package app.render;

import android.text.TextUtils;

import app.client.support2.CameraWrapper;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class OutputStreamManager {
    public ThreadPoolExecutor mService;
    public OutputStream mOutputStream;
    public EventOutputStream mVweOS;
    public boolean stopping;
    public final Object lock;
    public NetworkStats mode;
    public String sessionId;
    public boolean headless;
    public Timer timer ;

    public OutputStreamManager(){
        mService = null;
        mOutputStream = null;
        mVweOS = null;
        stopping = false;
        lock = new Object();
        mode = NetworkStats.instance;
        sessionId = "";
        headless = false;
        timer = null;
    }

    /**
     * init
     *
     * @param os the OutputStream to write cmds and data
     */
    public final void open(final OutputStream os) {
        // Tears down any earlier executor and stream before replacing them.
        if(mOutputStream != null || mOutputStream != os || mService != null) {
            close();
        }
        mOutputStream = os;
        // One thread with an unbounded queue, so queued commands run strictly one after another.
        mService = new ThreadPoolExecutor(1,1,0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
        if (ClientApp.getCachedRevision() >= 55) {
            try {
                mVweOS = new EventOutputStream(new DeflatingOutputStream(mOutputStream));
            } catch (RuntimeException e) {
                // If the deflating wrapper cannot be built, both streams are cleared, so sendCmd
                // returns at once until the next open.
                mOutputStream = null;
                mVweOS = null;
                Log.e("nubo.NuboOutStreamMgr", "createOutputStream. error: " + e.toString());
            }
        } else {
            mVweOS = new EventOutputStream(mOutputStream);
        }
        if(!headless){
            timer=new Timer();
            final ReportTask task=new ReportTask(this);
            // Non-headless managers run ReportTask immediately and then every 4000 ms until close
            // cancels the timer.
            timer.scheduleAtFixedRate(task,0,4000);
        }
        stopping = false;
    }

    public final void close(){
        if(mService != null){
            // The check is repeated under the lock so that concurrent closes shut the executor
            // down once.
            synchronized (lock) {
                if(mService != null) {
                    // Set before shutdown so that sendCmd, which reads the flag inside the
                    // writer's monitor, stops queueing.
                    stopping = true;
                    if(timer!=null){
                        timer.cancel();
                        timer=null;
                    }
                    // shutdownNow interrupts the running command and drops queued ones; the wait
                    // then allows up to 3 seconds for the running one to end.
                    mService.shutdownNow();
                    try {
                        if (!mService.awaitTermination(3, TimeUnit.SECONDS)) {
                            Log.e("nubo.NuboOutStreamMgr","ERROR exit before end of mService");
                        }
                    } catch (InterruptedException ex) {
                        Log.e("nubo.NuboOutStreamMgr","ERROR exit before end of mService with exception");
                        ex.printStackTrace();
                    }
                    mService = null;
                }
            }
        }
        if(mVweOS != null){
            try {
                mVweOS.close();
                // The fields are cleared only when closing the wrapper succeeds; on IOException
                // they keep their values.
                mOutputStream = null;
                mVweOS = null;
            } catch (IOException ignored) {}
        }
    }

    public final void resetThrottle() {
        if (mVweOS == null) return;
        OutputStream os = mVweOS.os;
        if (os != null && os instanceof DeflatingOutputStream) {
            DeflatingOutputStream ds = (DeflatingOutputStream)os;
            // These thresholds are static, so the reset affects every DeflatingOutputStream, not
            // only this one.
            DeflatingOutputStream.compressThreshold = 50;
            DeflatingOutputStream.ratioThreshold = 90;
            ds.passThrough = false;
        }
    }

    /**
     * Creates the shared instance on first call and marks it headless, so opening it starts no
     * report timer.
     */
    public static OutputStreamManager getInstance(){
        if(OutputStreamManager.instance == null){
            OutputStreamManager.instance = new OutputStreamManager();
            OutputStreamManager.instance.headless = true;
        }
        return OutputStreamManager.instance;
    }

    public static OutputStreamManager instance;

    /**
     * A headless manager of its own, for a connection beside the session (the network test): it
     * must not open or close the shared instance, which is the session's writer.
     */
    public static OutputStreamManager createHeadless() {
        final OutputStreamManager manager = new OutputStreamManager();
        manager.headless = true;
        return manager;
    }

    public final void sendCmd(final byte cmdCode, final int shortParam, final Object... params ) {
        try {
            final EventOutputStream writer = mVweOS;
            // The writer is read once into a local; that local is the monitor, so a concurrent
            // close clearing the field does not affect the lock.
            if(writer == null) {
                return;
            }
            synchronized(writer) {
                if (stopping == false) {
                    String sessionIdLocal = sessionId;
                    // Command 35 bypasses the executor and session-id checks and is queued with
                    // whatever session id is set.
                    if (cmdCode != 35) {
                        if (mService == null || TextUtils.isEmpty(sessionIdLocal)) {
                            Log.e("nubo.NuboOutStreamMgr", "sendCmd. Illegal params. mOutputStream: " + mOutputStream + ", mService: " + mService + ", sessionId: " + sessionIdLocal);
                            return;
                        }
                        // Session ID verification
                        if (ClientApp.getCachedRevision() >= 82) {
                            // With the default management URL, CameraWrapper rewrites the id
                            // before the length check, so the check applies to the wrapped form.
                            if (NuboParams.defaultMgmtUrl) {
                                StringBuilder sb = new StringBuilder(sessionIdLocal);
                                CameraWrapper.getInstance().wrapSessionId(sb);
                                sessionIdLocal = sb.toString();
                            }
                            // From revision 82 on, an id whose length is not 96 characters after
                            // any wrapping causes the command to be logged and dropped.
                            if (sessionIdLocal.length() != 96) {
                                Log.e("nubo.NuboOutStreamMgr", "Illegal session id size. Discard command: " + cmdCode + ", sessionId: " + sessionIdLocal);
                                return;
                            }
                        }
                    }
                    // The headless flag becomes the runnable's trackStats argument; mode and
                    // writer are captured when the command is queued. A rejection after shutdown
                    // is caught below.
                    mService.execute(new SendCmdRunnable(headless, mode, mVweOS, cmdCode, sessionIdLocal, shortParam, params));
                }
            }
        } catch (Exception e){
            Log.e("nubo.NuboOutStreamMgr", "sendCmd. Exception. Aborting cmdcode: " + cmdCode);
            e.printStackTrace();
        }
    }

    public final void setBlocking(boolean blocking) {
        if (mVweOS == null) return;
        mVweOS.setFlushEnabled(blocking);
    }

}
