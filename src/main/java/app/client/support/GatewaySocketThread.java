/*
 * Runs one gateway connection on its own thread: it connects a TCP socket, optionally wrapped in
 * TLS, logs in, and then loops reading framed commands and passing each one to a handler on the
 * client activity. A channelType of 0 marks the main connection, which uses the shared
 * OutputStreamManager as client.connection, sends the player login, does post-login setup, and on
 * exit clears window state and may schedule a reconnect. Any other channelType is a side channel:
 * it registers itself in NuboClientActivity.channelMap when built, sends a channel login, and
 * removes itself when its loop ends. close() may be called from another thread; closing the socket
 * makes the blocking read fail, which ends the loop.
 */
package app.client.support;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import app.contactsync.AccountSync;
import app.client.support2.GeneralUtils;
import app.render.DrawCommandReader;
import app.render.InflatingInputStream;
import app.render.OutputStreamManager;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.api.PendingRequest;
import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.client.SyncContacts.ContactsSyncAdapterService;
import com.taldalio.opengl.GLThreadManager;
import com.taldalio.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

public final class GatewaySocketThread implements Runnable {
    public final NuboClientActivity client;
    public DrawCommandReader        reader;

    /**
     * 0 means the main connection; every branch in run() and close() checks this value.
     */
    public final int 	channelType;
    /**
     * Together with channelProcess and channelType, identifies a side channel in channelKey, the
     * channel login and the channel-aware command handler.
     */
    public final int 	channelIdx;
    public final int	channelProcess;
    /**
     * Set by close() from another thread, or inside run() when login fails; run() skips the
     * command loop or leaves it once this is true.
     */
    public boolean  	stopped;
    public final String logTag;
    /**
     * After a TLS handshake this field holds the wrapping SSLSocket rather than the plain socket,
     * so close() shuts down the TLS layer.
     */
    public Socket     			socket;
    /**
     * For the main connection this is the same object as client.connection, which the finally
     * block closes; a side channel owns and closes its own instance.
     */
    public OutputStreamManager streamMgr;
    public Thread 				thread;
    /**
     * Stays 0 for the main connection; for a side channel it is the channelMap key that the
     * finally block uses to remove the entry.
     */
    public int 				channelKey;

    /**
     * Builds the main connection: all channel ids are 0 and the instance is never put into
     * channelMap.
     */
    public GatewaySocketThread(NuboClientActivity nuboClientActivity) {
        socket = null;
        stopped = false;
        channelProcess = 0;
        channelType = 0; //0 is main connection.
        channelIdx = 0;
        logTag = "[SocketThread:main] ";
        streamMgr = null;
        thread = null;
        reader = null;
        channelKey = 0;
        client = nuboClientActivity;
    }

    /**
     * Builds a channel with the given ids; the log tag takes the form
     * "[SocketThread:process:type:idx] ".
     */
    public GatewaySocketThread(NuboClientActivity nuboClientActivity, int channelProcess, int channelType, int channelIdx) {
        super();
        socket = null;
        streamMgr = null;
        thread = null;
        reader = null;
        channelKey = 0;
        client = nuboClientActivity;
        stopped = false;
        this.channelProcess = channelProcess;
        this.channelType = channelType;
        this.channelIdx = channelIdx;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[SocketThread:");
        stringBuilder.append(channelProcess);
        stringBuilder.append(":");
        stringBuilder.append(channelType);
        stringBuilder.append(":");
        stringBuilder.append(channelIdx);
        stringBuilder.append("] ");
        logTag = stringBuilder.toString();
        // Only side channels are registered, and the registration happens here in the constructor,
        // so the map holds the channel before run() has even connected.
        if (channelType != 0) {
            // Arrays.hashCode folds the three ids as result = 31*result + element, starting from
            // 1; for ids {1, 2, 3} this gives 32, then 994, then 30817.
            channelKey = Arrays.hashCode(new int[]{channelProcess, channelType, channelIdx});
            NuboClientActivity.channelMap.put(channelKey, this);
            Log.e("nubo.NuboClientActivity", logTag + "Adding channel: " + channelKey + ", size: " + NuboClientActivity.channelMap.size());
        }
    }

    /**
     * Sets stopped before closing the socket, so the loop's stopped check after a read sees the
     * flag. The output stream manager is not closed here; run()'s finally block does that.
     */
    public final void close() {
        this.stopped = true;
        if (socket != null) {
            try {
                // A thread blocked in reader.readInt() gets a SocketException from this, and run()
                // ends through its SocketException catch.
                socket.close();
            } catch (IOException ex) {
                Log.e("nubo.NuboClientActivity", logTag + "Close socket error", ex);
            }
        }
        if (reader != null) {
            // Only the main connection clears the reader's caches; closing a side channel leaves
            // them intact.
            if (channelType == 0) {
                reader.clearAllCaches();
            }
            // An IOException from closing the reader is ignored; the reader reference is dropped
            // in either case.
            try {
                reader.close();
            } catch (IOException ex) {

            }
            this.reader = null;
        }
    }

    @Override
    public final void run() {
        // Holds the arrival time of the last command header; it stays 0 until the first command is
        // read, and until then no idle time is recorded.
        long l = 0;
        if (this.channelType == 0) {
            NuboClientActivity.clearConnectionTimer(client);
        }
        // Declared outside the try so the finally block can pass the gateway's login code to
        // showLoginError.
        int loginCode = 0;
        try {
            // Only the main connection initialises connection state and waits before connecting;
            // side channels connect at once.
            if (this.channelType == 0) {
                client.initConnection();
                NuboClientActivity.waitBeforeConnect(client);
            }
            Log.v("nubo.NuboClientActivity", this.logTag + "Starting socket thread. channelType: " + this.channelType + ", Connecting to " + client.serverAddress + ":" + client.gatewayPort);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(client.serverAddress, client.gatewayPort);
            socket = new Socket();
            // The connect attempt is limited to 5000 ms. A timeout of 0 then makes reads block
            // with no limit, so the loop waits until data arrives or the socket is closed.
            socket.connect(inetSocketAddress, 5000);
            socket.setSoTimeout(0);
            // Disables Nagle batching so that small command frames go out at once.
            socket.setTcpNoDelay(true);
            if (client.gatewaySsl == true){
                // The TLS layer wraps the already connected socket; the final true argument means
                // closing the TLS socket also closes the plain one under it.
                socket = NuboParams.getInstance().tlsContext.createSocket(socket,client.serverAddress,client.gatewayPort,true);
                // The handshake session is checked against serverAddress with the platform default
                // hostname verifier; a mismatch throws an IOException, which the outer catch
                // records as code 310.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(client.serverAddress, ((SSLSocket) socket).getSession())) {
                    throw new IOException("gateway hostname verification failed");
                }
            }
            if (client.gatewaySsl == true) {
                if (client.serverAddress != null) {
                    // The pinning check runs only when the server address contains a fixed domain
                    // substring; other hosts pass with hostname verification alone.
                    boolean certMatch = client.serverAddress.contains("vendor.example");
                    if (certMatch && !GeneralUtils.isSslPinningValid(socket)) {
                        throw new IOException("failed gateway ssl pinning");
                    }
                }
            }
            // Marks the gateway as connected once the transport is up; the outer catch blocks
            // reset this to 0 if connecting fails.
            if (this.channelType == 0) {
                NuboClientActivity.setGatewayConnected(client, 1);
            }
            // Incoming bytes are decompressed and then parsed by DrawCommandReader; every read
            // below, for login and for commands, goes through this.reader.
            InflatingInputStream inflatingInputStream = new InflatingInputStream(this.socket.getInputStream());
            this.reader = new DrawCommandReader(inflatingInputStream, this.client);
            // A side channel gets a private OutputStreamManager. The main connection reuses the
            // getInstance() singleton and publishes it as client.connection, so other code writes
            // through the same stream.
            if (this.channelType != 0) {
                Log.e("nubo.NuboClientActivity", this.logTag + "Creating streamMgr, channelIdx: " + this.channelIdx);
                this.streamMgr = new OutputStreamManager();
                this.streamMgr.open(this.socket.getOutputStream());
                this.streamMgr.sessionId = client.sessionId;
            }
            else {
                client.connection = OutputStreamManager.getInstance();
                client.connection.open(this.socket.getOutputStream());
                client.connection.sessionId = client.sessionId;
                this.streamMgr = client.connection;
            }
            // A side channel identifies itself with its three ids. The main connection sends the
            // player login.
            if (this.channelType != 0) {
                //channel login
                Log.e("nubo.NuboClientActivity", this.logTag + "sendChannelLogin, channelIdx: " + this.channelIdx);
                NuboClientActivity.sendChannelLogin(client, this.streamMgr, this.channelProcess, this.channelType, this.channelIdx);

            } else {
                // Socket state 1 is set before the player login; the command loop keeps running
                // only while the state stays 1.
                NuboClientActivity.setSocketState(client, 1);

                // If the client is shutting down or the player login cannot be sent, error 106 is
                // recorded and stopped is set. The login wait and the loop are then skipped and
                // control goes straight to the finally block.
                if (NuboClientActivity.isShuttingDown(client) || this.streamMgr == null || !NuboClientActivity.sendPlayerLogin(client)) {
                    NuboClientActivity.setLastErrorCode(client, 106);
                    client.connectAttempts++;
                    this.stopped = true;
                }
            }
            if (!this.stopped) {
                // Starts at 100, so any path that leaves it unset is treated as "not a login ack".
                int status = 100;
                try {
                    Log.e("nubo.NuboClientActivity", this.logTag + "Waiting for drawPlayerLoginAck. channelIdx: " + this.channelIdx);
                    // From revision 88 the ack comes as a full frame header of eventId int,
                    // processId int, command byte and length int, and only the command byte is
                    // kept. Older gateways send the command as a single int.
                    if (ClientApp.getCachedRevision() >= 88) {
                        this.reader.readInt();
                        this.reader.readInt();
                        status = this.reader.readByte(); //command
                        this.reader.readInt();
                    } else
                        status = this.reader.readInt();

                    // 23 is the code accepted as the login ack; its payload begins with the login
                    // code.
                    if (status == 23) {

                        loginCode = this.reader.readInt();

                        Log.e("nubo.NuboClientActivity", this.logTag + "loginMgmtErrorCode: " + loginCode + ", channelIdx: " + this.channelIdx);
                        //Normal login code is non positive.
                        if (loginCode <= 0 && loginCode >= -20) {
                            if (loginCode >= 0) {
                                // From revision 55 the ack also carries a blocking flag for the
                                // output stream; the throttle is reset only when
                                // NuboParams.withService is false.
                                if (ClientApp.getCachedRevision() >= 55) {
                                    boolean isBlocking = this.reader.readBoolean();
                                    this.streamMgr.setBlocking(isBlocking);
                                    if (!NuboParams.withService)
                                        this.streamMgr.resetThrottle();
                                }

                                // A successful login resets the attempt counter, so the
                                // connectAttempts >= 2 check in the finally block starts over.
                                client.connectAttempts = 0;
                                Log.i("nubo.NuboClientActivity", this.logTag + "Logged in");
                                if (this.channelType == 0) {
                                    NuboClientActivity.onGatewayLogin(client, System.currentTimeMillis());
                                }
                            } else {
                                Track.getInstance().appendGatewayDisconnectMessage("Failed to login to gateway, errorCode: " + loginCode);
                                // Code -2 jumps connectAttempts straight to 2, so the finally
                                // block shows the login error at once instead of reconnecting;
                                // other error codes add one attempt.
                                if (loginCode == -2)
                                    client.connectAttempts = 2;
                                else {
                                    client.connectAttempts++;
                                }
                                Log.e("nubo.NuboClientActivity", this.logTag + "Error on gateway. Errno: " + loginCode);
                                this.stopped = true;
                            }

                        } else {
                            Log.e("nubo.NuboClientActivity", this.logTag + "Illegal error code accepted from gateway: " + loginCode);
                            this.stopped = true;
                        }

                    } else {
                        Log.e("nubo.NuboClientActivity", this.logTag + "cmd is not drawPlayerLoginAck. cmdCode = " + status + " terminating thread...");
                        // A wrong first command records error 100 and counts as a failed attempt;
                        // two of these in a row lead to the login error in the finally block.
                        NuboClientActivity.setLastErrorCode(client, 100);
                        client.connectAttempts++;
                        this.stopped = true;
                    }
                } catch (IOException ioex) {
                    // A read failure while waiting for the ack records 308 and raises the error
                    // count; the errorCount >= 3 check in the finally block may then stop
                    // reconnecting.
                    Log.e("nubo.NuboClientActivity", this.logTag + "IOException on login. error:", ioex);
                    Track.getInstance().appendGatewayDisconnectMessage("Disconnected by peer. IOException on GW response to login. Error: " + ioex.toString());
                    NuboClientActivity.setLastErrorCode(client, 308);
                    NuboClientActivity.incrementErrorCount(client);
                    this.stopped = true;
                } catch (NullPointerException npe) {
                    // A NullPointerException during login only stops the thread; no error code or
                    // attempt is recorded.
                    Log.e("nubo.NuboClientActivity", this.logTag + "NullPointerException on login. error:", npe);
                    this.stopped = true;
                }
            }
            // Post-login setup runs only for a main connection that logged in.
            if (!this.stopped && this.channelType == 0) {
                final SharedPreferences prefs = client.getSharedPreferences("RECONNECTION_PREFS", Context.MODE_PRIVATE);
                // The finally block writes this timestamp only when it is absent, so it keeps the
                // first disconnect time across repeated failures; a successful login removes it
                // here.
                if (prefs.contains("DISCONNECTION_TIMESTAMP")) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("DISCONNECTION_TIMESTAMP");
                    editor.commit();
                }
                // Gateways before revision 87 get their alive checks stopped after login.
                if (ClientApp.getCachedRevision() < 87) {
                    NuboClientActivity.stopAliveChecks(client);
                }

                // With contacts permission, the sync account is created; if no sync adapter exists
                // yet, a refresh is triggered.
                if (NuboParams.hasContactsPermission()) {
                    AccountSync.createAccount(client.getApplicationContext());
                    client.syncAdapter = ContactsSyncAdapterService.syncAdapter;
                    if (client.syncAdapter == null) {
                        AccountSync.triggerRefresh();
                    }
                }
                // Messages appended to the track history while the network was unavailable (see
                // the catch blocks) are sent once here, and the history is then reset to an empty
                // string.
                String trackHistory = NuboClientActivity.getSessionInfo(client).getTrackHistory();
                if (!TextUtils.isEmpty(trackHistory)) {
                    Track.getInstance().trackSession("TrackHistory", 1, "Sending track history data from previous connection, " + trackHistory);
                    NuboClientActivity.getSessionInfo(client).appendTrackHistory("");
                }
            }
            // Becomes true when the first command 101 arrives; the notification-open message and
            // the pending orientation are held back until then.
            boolean firstWriteDetected = false;
            ClientApp instance;
            // Both values are read once before the loop. Once the notification is sent they are
            // cleared in the ClientApp singleton, so a later connection does not send it again.
            String pkgId = ClientApp.getInstance().nuboPackageId;
            String notificationKey = ClientApp.getInstance().keyHash;
            boolean z;
            if (this.channelType == 0) {
                NuboClientActivity.dismissDialog(client);
                GLThreadManager.notifyAllThreads();
                if (NuboParams.getInstance().serverSideOpenGl == true){
                    Log.i("nubo.NuboClientActivity", "Using server side open GL!");
                }
                // Command 16 is sent at most once per process. It needs revision 200 or later and
                // no known preferrer package, and it clears the static needPreferrerCheck flag.
                if  (NuboClientActivity.needPreferrerCheck == true && ClientApp.getCachedRevision() >= 200 &&  (NuboClientActivity.getSessionInfo(client).preferrerPackage == null || NuboClientActivity.getSessionInfo(client).preferrerPackage.length() == 0)) {
                    streamMgr.sendCmd((byte) 16, -1000);
                    NuboClientActivity.needPreferrerCheck = false;
                }
                client.commandTracker.reset();
                // True only when the key is non-empty and pkgId is non-null; the message is then
                // sent once, in the first loop pass after firstWriteDetected becomes true.
                z = notificationKey != null && pkgId != null && notificationKey.length() > 0;
                // From API 23 fine location needs a runtime grant, so the location is sent only if
                // the grant exists. Older releases grant it at install time.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    if (ActivityCompat.checkSelfPermission(client, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        client.sendCurrentLocation();
                    }
                }else{
                    client.sendCurrentLocation();
                }
            } else {
                // Side channels never send the notification-open message.
                z = false;
            }
		 /*
		  * Wait for messages from gateway till one of the following happens:
		  * 1. socket closed remotely
		  * 2. this.stopped==true
		  */
            while (!this.stopped) {
                try {
                    // Another part of the client can change the socket state; anything other than
                    // 1 ends the thread through the return, and the finally block still runs.
                    if (NuboClientActivity.getSocketState(client) != 1) {
                        Log.e("nubo.NuboClientActivity", this.logTag + "socketState = " + SocketStateNames.describe(NuboClientActivity.getSocketState(client)));
                        return;
                    }
                    // The notification can be sent only after the first 101 command, and only from
                    // the main connection.
                    if (z && firstWriteDetected && this.channelType == 0) {
                        Log.e("nubo.NuboClientActivity", this.logTag + "Sending notification on client open: " + pkgId + " " + notificationKey);
                        streamMgr.sendCmd((byte) 23, -1000, pkgId, notificationKey);
                        z = false;
                        //reset notification data
                        instance = ClientApp.getInstance();
                        instance.nuboPackageId = "";
                        instance.keyHash = null;
                    }

                    // The orientation command is handed to uiHandler instead of being run on this
                    // socket thread; the pending flag is cleared first so it is posted only once.
                    if (NuboClientActivity.hasPendingOrientation(client) == true && firstWriteDetected && this.channelType == 0) {
                        Log.e("nubo.NuboClientActivity", "Sending pending orientation cmd");
                        NuboClientActivity.clearPendingOrientation(client);
                        client.uiHandler.post(NuboClientActivity.getOrientationRunnable(client));
                    }
                    // Send the queued requests
                    if (this.channelType == 0) {
                        // Queued requests are drained once per loop pass, before the blocking
                        // read. A request queued while the thread waits in readInt is therefore
                        // sent only after the next incoming command is handled.
                        PendingRequest[] p = NuboClientActivity.getSessionInfo(client).drainPendingRequests();
                        for (int i = 0; i < p.length; ++i)
                            this.streamMgr.sendCmd((byte) 21, -1000, p[i].packageName, p[i].payload);
                    }

                    // Passes the previous command's arrival time and the current time to the
                    // tracker; this is skipped until l has been set by a first command.
                    if (l > 0 && this.channelType == 0)
                        client.commandTracker.recordIdle(l, System.currentTimeMillis());

                    // Read the next command from the socket
                    final int eventId = this.reader.readInt();

                    final int processId = this.reader.readInt();

                    // The byte is signed, so wire values 128 to 137 arrive as -128 to -119; for
                    // example 0x80 reads as -128.
                    final int drawCmd = this.reader.readByte();

                    final int drawNumBytes = this.reader.readInt();


                    // close() may run while the read above is blocked; the frame is then dropped
                    // without being dispatched.
                    if (this.stopped) {
                        break;
                    }
                    // Records the arrival time both for idle tracking and, on the main connection,
                    // in client.lastCommandTime.
                    l = System.currentTimeMillis();
                    if (this.channelType == 0) {
                        client.lastCommandTime = l;
                    }
                    switch (drawCmd) {
                        case -128:
                            // This handler also receives this channel's stream manager, so it can
                            // write through the same connection it read from.
                            client.handleCmd128(this.reader, processId, drawNumBytes, this.streamMgr);
                            break;
                        case -127:
                            client.handleCmd129(this.reader, processId, drawNumBytes);
                            break;
                        case -126:
                            client.handleCmd130(this.reader, processId);
                            break;
                        case -125:
                            // This handler receives the channel's ids, so it can tell which
                            // channel the frame came in on.
                            client.handleCmd131(this.reader, processId, drawNumBytes, this.channelProcess, this.channelType, this.channelIdx);
                            break;
                        case -124:
                            client.handleCmd132(this.reader, processId);
                            break;
                        case -123:
                            NuboClientActivity.handleCmd133(client, this.reader, processId, drawNumBytes);
                            break;
                        case -122:
                            NuboClientActivity.handleCmd134(client, this.reader, processId);
                            break;
                        case -121:
                            client.handleCmd135(this.reader);
                            break;
                        case -120:
                            client.handleCmd136(this.reader);
                            break;
                        case -119:
                            client.handleCmd137(this.reader);
                            break;
                        case 1:
                            NuboClientActivity.handleCmd1(client, this.reader, processId, drawNumBytes);
                            break;
                        case 2:
                            NuboClientActivity.handleCmd2(client, this.reader, processId, drawNumBytes);
                            break;
                        case 3:
                            NuboClientActivity.handleCmd3(client, this.reader, processId, drawNumBytes);
                            break;
                        case 4:
                            client.handleCmd4(processId, drawNumBytes);
                            break;
                        case 5:
                            client.handleCmd5(this.reader, processId, drawNumBytes);
                            break;
                        case 6:
                            client.handleCmd6(this.reader, processId, drawNumBytes);
                            break;
                        case 7:
                            client.handleCmd7(this.reader, processId, drawNumBytes);
                            break;
                        case 8:
                            client.handleCmd8(this.reader, processId, drawNumBytes);
                            break;
                        case 9:
                            client.handleCmd9(this.reader, processId, drawNumBytes);
                            break;
                        case 10:
                            NuboClientActivity.handleCmd10(client, this.reader, processId, drawNumBytes);
                            break;
                        case 11:
                            client.handleCmd11(this.reader, processId, drawNumBytes);
                            break;
                        case 12:
                            client.handleCmd12(this.reader, processId, drawNumBytes);
                            break;
                        case 13:
                            client.handleCmd13(this.reader, processId, drawNumBytes);
                            break;
                        case 14:
                            client.handleCmd14(this.reader, processId, drawNumBytes);
                            break;
                        case 15:
                            client.handleCmd15(this.reader, processId, drawNumBytes);
                            break;
                        case 16:
                            client.handleCmd16(this.reader, processId, drawNumBytes);
                            break;
                        case 17:
                            client.handleCmd17(this.reader, processId, drawNumBytes);
                            break;
                        case 18:
                            NuboClientActivity.handleCmd18(client, this.reader, processId, drawNumBytes);
                            break;
                        case 19:
                            client.handleCmd19(this.reader, processId, drawNumBytes);
                            break;
                        case 20:
                            client.handleCmd20(this.reader, processId, drawNumBytes);
                            break;
                        case 21:
                            client.handleCmd21(this.reader, processId, drawNumBytes);
                            break;
                        case 22:
                            client.handleCmd22(this.reader, processId, drawNumBytes);
                            break;
                        // Values 24 and 83 both go to handleCmd24.
                        case 24:
                        case 83:
                            NuboClientActivity.handleCmd24(client, this.reader, processId);
                            break;
                        case 25:
                            client.handleCmd25(this.reader, processId, drawNumBytes);
                            break;
                        case 26:
                            client.handleCmd26(this.reader, processId, drawNumBytes);
                            break;
                        case 27:
                            client.handleCmd27(this.reader, processId, drawNumBytes);
                            break;
                        case 28:
                            NuboClientActivity.handleCmd28(client, this.reader, processId, drawNumBytes);
                            break;
                        case 29:
                            NuboClientActivity.handleCmd29(client, this.reader, processId);
                            break;
                        case 30:
                            client.handleCmd30(this.reader, processId, drawNumBytes);
                            break;
                        case 31:
                            client.handleCmd31(this.reader, processId, drawNumBytes);
                            break;
                        case 32:
                            client.handleCmd32(this.reader, processId, drawNumBytes);
                            break;
                        case 33:
                            client.handleCmd33(this.reader, processId, drawNumBytes);
                            break;
                        case 71:
                            client.handleCmd71(this.reader, processId, drawNumBytes);
                            break;
                        case 72:
                            client.handleCmd72(this.reader, processId, drawNumBytes);
                            break;
                        case 73:
                            client.handleCmd73(this.reader, processId, drawNumBytes);
                            break;
                        case 74:
                            client.handleCmd74(this.reader, processId, drawNumBytes);
                            break;
                        case 75:
                            client.handleCmd75(drawNumBytes);
                            break;
                        case 76:
                            client.handleCmd76(this.reader, drawNumBytes);
                            break;
                        case 77:
                            client.handleCmd77(this.reader, drawNumBytes);
                            break;
                        case 78:
                            client.handleCmd78(this.reader, processId, drawNumBytes);
                            break;
                        case 79:
                            client.handleCmd79(this.reader, processId, drawNumBytes);
                            break;

                        case 80:
                            client.handleCmd80(this.reader, processId, drawNumBytes);
                            break;
                        case 81:
                            client.handleCmd81(this.reader, processId, drawNumBytes);
                            break;
                        case 82:
                            client.handleCmd82(this.reader, drawNumBytes);
                            break;
                        case 85:
                            // Fingerprint authentication runs only on API 23 and later; on older
                            // releases the command is only logged.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                NuboClientActivity.authenticateFingerprint(client, this.reader, processId);
                            }else
                                Log.e("nubo.NuboClientActivity", "can't authenticate fingerprint, version is lower then 6.0x");
                            break;
                        case 87:
                            NuboClientActivity.handleCmd87(client, this.reader, processId);
                            break;
                        case 88:
                            NuboClientActivity.handleCmd88(client, this.reader);
                            break;
                        case 89:
                            NuboClientActivity.handleCmd89(client);
                            break;
                        case 90:
                            NuboClientActivity.handleCmd90(client, this.reader, processId, drawNumBytes);
                            break;
                        case 91:
                            NuboClientActivity.handleCmd91(client, this.reader, processId, drawNumBytes);
                            break;
                        case 92:
                            NuboClientActivity.handleCmd92(client, this.reader, drawNumBytes);
                            break;
                        case 93:
                            NuboClientActivity.handleCmd93(client, drawNumBytes);
                            break;
                        case 94:
                            NuboClientActivity.handleCmd94(client, this.reader, processId, drawNumBytes);
                            break;
                        case 95:
                            NuboClientActivity.handleCmd95(client, drawNumBytes);
                            break;
                        case 96:
                            NuboClientActivity.handleCmd96(client, drawNumBytes);
                            break;
                        case 97:
                            NuboClientActivity.handleCmd97(client, processId);
                            break;
                        case 98:
                            NuboClientActivity.handleCmd98(client, processId);
                            break;
                        case 99:
                            client.handleCmd99(this.reader);
                            break;
                        case 100:
                            client.handleCmd100(this.reader);
                            break;
                        case 101:
                            // Command 101 cancels any running watchdogs and counts as proof the
                            // gateway is alive; the primary watchdog cancel also marks the session
                            // connected.
                            if (NuboClientActivity.getPrimaryWatchdog(client) != null) {
                                NuboClientActivity.cancelPrimaryWatchdog(client);
                                NuboClientActivity.getSessionInfo(client).markGatewayConnected();
                            }
                            if (NuboClientActivity.getSecondaryWatchdog(client) != null) {
                                NuboClientActivity.cancelSecondaryWatchdog(client);
                            }
                            NuboClientActivity.onGatewayAlive(client);

                            // Resets the error count that the finally block compares against 3.
                            this.client.errorCount = 0;
                            if (!firstWriteDetected) {
                                Log.e("nubo.NuboClientActivity", this.logTag + "Detected first write transaction...");
                                firstWriteDetected = true;
                            }
                            NuboClientActivity.handleCmd101(client, processId, drawNumBytes);
                            break;
                        case 102:
                            NuboClientActivity.handleCmd102(client, this.reader, processId, drawNumBytes);
                            break;
                        case 103:
                            NuboClientActivity.handleCmd103(client, this.reader, processId, drawNumBytes);
                            break;
                        case 104:
                            NuboClientActivity.handleCmd104(client, this.reader, processId, drawNumBytes);
                            break;
                        case 105:
                            NuboClientActivity.handleCmd105(client, processId, drawNumBytes);
                            break;
                        case 107:
                            client.handleCmd107(this.reader, processId);
                            break;
                        case 108:
                            client.handleCmd108(this.reader, processId);
                            break;
                        case 109:
                            client.handleCmd109(this.reader, processId);
                            break;
                        case 110:
                            client.handleCmd110(this.reader, processId, drawNumBytes);
                            break;
                        case 111:
                            client.handleCmd111(this.reader, processId, drawNumBytes);
                            break;
                        case 112:
                            client.handleCmd112(this.reader, processId, drawNumBytes);
                            break;
                        case 113:
                            client.handleCmd113(this.reader);
                            break;
                        case 114:
                            client.handleCmd114(this.reader);
                            break;
                        case 115:
                            client.handleCmd115(this.reader);
                            break;
                        case 116:
                            client.handleCmd116(this.reader);
                            break;
                        case 117:
                            Log.w("nubo.NuboClientActivity", this.logTag + "DrawCmd.incomingNotification::  is not supported...");
                            break;
                        case 118:
                            client.handleCmd118(this.reader, processId, drawNumBytes);
                            break;
                        case 120:
                            client.handleCmd120(this.reader, processId, drawNumBytes);
                            break;
                        case 121:
                            NuboClientActivity.handleCmd121(this.reader, processId);
                            break;
                        case 122:
                            NuboClientActivity.handleCmd122(this.reader, processId);
                            break;
                        case 123:
                            // The second argument is true only on the main connection.
                            client.handleCmd123(this.reader, channelType == 0);
                            break;
                        case 124:
                            NuboClientActivity.handleCmd124(client, this.reader, processId, drawNumBytes);
                            break;
                        case 125:
                            client.handleCmd125(this.reader, processId);
                            break;
                        case 126:
                            client.handleCmd126(this.reader, processId, drawNumBytes);
                            break;
                        // An unknown command throws an IOException that the catch below records as
                        // 303, ending the loop. While shutting down, the command is ignored and
                        // the loop reads the next header.
                        default:
                            // Unknown command
                            if (!NuboClientActivity.isShuttingDown(client)) {
                                NuboClientActivity.onInvalidCommand(client);
                                Log.e("nubo.NuboClientActivity", this.logTag + "Invalid command:" + drawCmd);
                                throw new IOException("Invalid command:" + drawCmd);
                            }
                    }
                    // Each dispatched frame is recorded by processId and eventId, including
                    // unknown ones ignored during shutdown.
                    client.commandTracker.recordCommand(processId, eventId);
                } catch (SocketTimeoutException ste) {
                    // Errors count only on the main connection when not shutting down and the
                    // socket state is still 1. If the network is up, the message is logged at
                    // once; if not, it goes to the track history that is sent after the next
                    // login.
                    if ((this.channelType == 0) && ((!(NuboClientActivity.isShuttingDown(client))) && (NuboClientActivity.getSocketState(client) == 1))) {
                        if (ConnectionMonitor.isNetworkAvailable(client.getApplicationContext())) {
                            Track.getInstance().appendGatewayDisconnectMessage("Connection timeout. " + ste.toString());
                        } else {
                            NuboClientActivity.getSessionInfo(client).appendTrackHistory("Connection timeout. " + ste.toString());
                        }
                        NuboClientActivity.setLastErrorCode(client, 301);
                        NuboClientActivity.incrementErrorCount(client);
                    }
                    Log.e("nubo.NuboClientActivity", this.logTag + "socket timeout. error: ", ste);
                    break;
                } catch (SocketException ex) {
					/*
					 * This is an expected Exception when close() is called from another thread,
					 * since it closes the socket.
					 */
                    if ((this.channelType == 0) && ((!(NuboClientActivity.isShuttingDown(client))) && (NuboClientActivity.getSocketState(client) == 1))) {
                        if (ConnectionMonitor.isNetworkAvailable(client.getApplicationContext())) {
                            Track.getInstance().appendGatewayDisconnectMessage("Disconnected by peer. " + ex.toString());
                        } else {
                            NuboClientActivity.getSessionInfo(client).appendTrackHistory("Disconnected by peer. " + ex.toString());
                        }
                        NuboClientActivity.setLastErrorCode(client, 312);
                        NuboClientActivity.incrementErrorCount(client);
                    }
                    Log.e("nubo.NuboClientActivity", this.logTag + "SocketException. socket closed. channelType: " + this.channelType + ", channelIdx: " + this.channelIdx + ", channelProcess: " + this.channelProcess);
                    break;
                } catch (IOException ioex) {
                    // Covers stream failures and the invalid-command throw above, recording code
                    // 303.
                    if ((this.channelType == 0) && ((!(NuboClientActivity.isShuttingDown(client))) && (NuboClientActivity.getSocketState(client) == 1))) {
                        if (ConnectionMonitor.isNetworkAvailable(client.getApplicationContext())) {
                            Track.getInstance().appendGatewayDisconnectMessage("Disconnected by peer. " + ioex.toString());
                        } else {
                            NuboClientActivity.getSessionInfo(client).appendTrackHistory("Disconnected by peer. " + ioex.toString());
                        }
                        NuboClientActivity.setLastErrorCode(client, 303);
                        NuboClientActivity.incrementErrorCount(client);
                    }
                    Log.e("nubo.NuboClientActivity", this.logTag + "IOException. error: ", ioex);
                    break;
                } catch (NullPointerException ne) {
                    // A NullPointerException in a handler or read ends the loop with code 403
                    // under the same conditions as the other catches.
                    if ((this.channelType == 0) && ((!(NuboClientActivity.isShuttingDown(client))) && (NuboClientActivity.getSocketState(client) == 1))) {
                        if (ConnectionMonitor.isNetworkAvailable(client.getApplicationContext())) {
                            Track.getInstance().appendGatewayDisconnectMessage("NullPointerException : " + ne.toString());
                        } else {
                            NuboClientActivity.getSessionInfo(client).appendTrackHistory("NullPointerException. " + ne.toString());
                        }
                        NuboClientActivity.setLastErrorCode(client, 403);
                        NuboClientActivity.incrementErrorCount(client);
                    }
                    Log.e("nubo.NuboClientActivity", this.logTag + "NullPointerException error: ", ne);
                    break;
                }
            }
            Log.e("nubo.NuboClientActivity", this.logTag + "Stopping connection");
        } catch (final UnknownHostException ex) {
            if ((this.channelType == 0) && (!NuboClientActivity.isShuttingDown(client))) {
                if (ConnectionMonitor.isNetworkAvailable(client.getApplicationContext())) {
                    Track.getInstance().appendGatewayConnectMessage("Connection failure: " + ex.toString());
                } else {
                    NuboClientActivity.getSessionInfo(client).appendTrackHistory("Connection failure: " + ex.toString());
                }
                NuboClientActivity.setGatewayConnected(client, 0);
                NuboClientActivity.setLastErrorCode(client, 309);
                NuboClientActivity.incrementErrorCount(client);
            }
            Log.e("nubo.NuboClientActivity", this.logTag + "UnknownHostException. error: " + ex.getMessage());
        } catch (IOException localIOException1) {
            if ((this.channelType == 0) && (!NuboClientActivity.isShuttingDown(client))) {
                if (ConnectionMonitor.isNetworkAvailable(client.getApplicationContext())) {
                    Track.getInstance().appendGatewayConnectMessage("Connection failure: " + localIOException1.toString());
                } else {
                    NuboClientActivity.getSessionInfo(client).appendTrackHistory("Connection failure: " + localIOException1.toString());
                }
                NuboClientActivity.setGatewayConnected(client, 0);
                NuboClientActivity.setLastErrorCode(client, 310);
                NuboClientActivity.incrementErrorCount(client);
            }
            Log.e("nubo.NuboClientActivity", this.logTag + "IOException(2). error: ", localIOException1);
        } finally {
            Log.i("nubo.NuboClientActivity", this.logTag + "Closing connection. Finally step");
            if (this.channelType == 0) {
                // For the main connection, all window and process state is cleared under this
                // lock, so a reconnect starts with an empty window model.
                synchronized (client.reconnectPending) {
                    client.closeAllProcesses();
                    client.pendingWindows.clear();
                    if (client.windowStacks != null)
                        client.windowStacks.clear();
                    if (client.windowList != null)
                        client.windowList.clear();
                    if (client.processOrder != null)
                        client.processOrder.clear();
                    if (client.taskWindows != null)
                        client.taskWindows.clear();
                    client.newNuboWndId = -1;
                    client.surfaceManager.reset();
                    if (NuboClientActivity.getPrimaryWatchdog(client) != null)
                        NuboClientActivity.cancelPrimaryWatchdog(client);
                    if (NuboClientActivity.getSecondaryWatchdog(client) != null)
                        NuboClientActivity.cancelSecondaryWatchdog(client);
                    if (NuboClientActivity.getConnectionTimer(client) != null) {
                        NuboClientActivity.getConnectionTimer(client).stop();
                        NuboClientActivity.clearConnectionTimer(client);
                    }
                    // Closes the shared output stream and drops both references, so nothing keeps
                    // writing to the dead socket.
                    if (client.connection != null) {
                        client.connection.close();
                        client.connection = null;
                        this.streamMgr = null;
                    }
                    // uptimeMillis counts from boot; it is stored only if no earlier disconnect
                    // timestamp exists, so the earliest one is kept.
                    long currentTime = SystemClock.uptimeMillis();
                    SharedPreferences prefs = client.getSharedPreferences("RECONNECTION_PREFS", Context.MODE_PRIVATE);
                    if (!prefs.contains("DISCONNECTION_TIMESTAMP")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("DISCONNECTION_TIMESTAMP", currentTime);
                        editor.commit();
                    }
                    // Schedule a reconnection unless one is already pending or the client is closing
                    if ((!client.reconnectPending) && (!NuboClientActivity.isShuttingDown(client)) && (!client.closing)) {
                        // State 5 is set before the checks, so it applies even when an error
                        // screen is shown instead of reconnecting.
                        NuboClientActivity.setSocketState(client, 5);
                        // The checks run in order: failed logins (connectAttempts >= 2), then
                        // failed connects (>= 2), then accumulated errors (>= 3). Each one that
                        // fires shows its screen and returns without setting reconnectPending, so
                        // no reconnect is scheduled.
                        if (client.connectAttempts >= 2) {
                            NuboClientActivity.showLoginError(client, loginCode);
                            return;
                        }
                        if (client.failedConnects >= 2) {
                            NuboClientActivity.showConnectionError(client);
                            return;
                        }
                        if (client.errorCount >= 3) {
                            NuboClientActivity.handleTooManyErrors(client);
                            return;
                        }
                        // Marks a reconnect as pending so another teardown does not schedule a
                        // second one. The reconnect is posted after 2000 ms.
                        client.reconnectPending = true;
                        Log.d("nubo.NuboClientActivity", "startReconnectionRunnable...");
                        NuboClientActivity.postReconnect(client, 2000L);
                    }
                }
            } else {
                // A side channel closes only its own stream manager and removes its channelMap
                // entry by the key computed in the constructor.
                Log.e("nubo.NuboClientActivity", this.logTag + "removing channel. channelIdx: " + this.channelIdx);
                if (this.streamMgr != null) {
                    this.streamMgr.close();
                }
                this.streamMgr = null;
                Log.e("nubo.NuboClientActivity", this.logTag + "Remove channel after connection close: " + this.channelKey);
                NuboClientActivity.channelMap.remove(this.channelKey);
            }
            Log.i("nubo.NuboClientActivity", this.logTag + "Closing connection. Finished all tasks");
        }
    }
}
