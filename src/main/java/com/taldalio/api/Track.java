/*
 * Builds tracking records about the session, device, user and app, and queues them for sending on
 * a single background thread. trackSession reads the current NuboParams and ClientApp values on
 * each call and fills a new TrackData with its nested UserParams and OtherParams. It can also
 * attach the files of the log directory, then hands the record to a TrackSender through postData.
 * One shared instance, from getInstance, also keeps two gateway message strings that callers
 * append to, read and reset, plus the launch type that later records carry.
 */
package com.taldalio.api;

import android.os.Build;
import android.text.TextUtils;

import app.client.support2.GeneralUtils;
import com.taldalio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * this class will handle tracking. We send data to the track server.
 */
public class Track {

    static final String TID = "YOUR_TRACK_ID";
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same messages, launch type and executor.
     */
    private static Track theInstance = new Track();
    /**
     * Filled from Build.VERSION.RELEASE by the constructor and copied into each record's
     * romVersion.
     */
    private String mAndroidRomVersion = "";
    /**
     * Empty until setLaunchType is called; each later record carries the last value set.
     */
    private String mLaunchType = "";
    /**
     * Both gateway strings start empty, and the append methods check for that to decide whether a
     * separator is needed.
     */
    private String gatewayDisconnectMsg = "";
    private String gatewayConnectMsg = "";
    protected static final String TAG = "nubo.Track";
    /**
     * One core thread, one maximum thread and an unbounded queue: records are sent one at a time
     * in the order trackSession queued them, and no submission is rejected.
     */
    private ThreadPoolExecutor mService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Overwritten from NuboParams.trackDataUrl on each trackSession call, then replaced by the
     * fallback URL when that value is empty and the call goes on.
     */
    String trackURL = null;

    /**
     * One tracking record; its user and other parameter objects are created with it, so
     * trackSession can set their fields directly.
     */
    public class TrackData {
        protected String customAppID;
        protected String customSessID;
        protected String ip;
        protected UserParams userParams = new UserParams();
        protected OtherParams other = new OtherParams();
        protected String tags;
        protected String appType;
        protected String type;

        private TrackData() {}
    }

    public class UserParams {
        protected String email;
        protected String title;
        protected String firstName;
        protected String lastName;

        private UserParams() {}
    }

    public class OtherParams {
        protected String nuboLibVersion;
        protected String deviceID;
        protected String deviceName;
        protected String deviceResolution;
        protected String sendingTime;
        protected String appName;
        protected String appVersion;
        protected String appId;
        protected String mgmtUrl;
        protected String romVersion;
        protected String jobTitle;
        protected String launchType;
        protected int status;
        protected String message;
        /**
         * Set by addLogs when logs are requested and the log directory exists; otherwise it stays
         * null.
         */
        protected LogFile logFiles[];

        private OtherParams() {}
    }

    public class LogFile {
        protected String name;
        protected String content;

        private LogFile() {}
    }

    /**
     * Pairs a tracking id with one TrackData; its constructor is package-private, unlike those of
     * the other nested types.
     */
    public class SendContainer {
        protected String tid;
        protected TrackData eventData;

        SendContainer() {}
    }

    /**
     * Private, so theInstance is the one Track; the ROM version is read once here.
     */
    private Track() {
        trackURL = "";
        mAndroidRomVersion = Build.VERSION.RELEASE;
    }

    /**
     * Reads every file in the log directory except .lck files into LogFile entries and stores the
     * array on trackData. A file that fails to read is logged and left out, so the array can be
     * shorter than the listing. Returns false, leaving logFiles null, when the directory is
     * missing or is not a directory.
     */
    private boolean addLogs(TrackData trackData) {
        File logDir = Log.getLogsDir();
        if (logDir != null && logDir.exists() && logDir.isDirectory()) {
            File[] fList = logDir.listFiles();
            ArrayList<LogFile> logFileList = new ArrayList<Track.LogFile>();

            for (int i = 0; i < fList.length; i++) {
                File file = fList[i];
                if (file.getName().endsWith(".lck")) {
                    continue;
                }
                LogFile lf = new LogFile();
                lf.name = file.getName();
                try {
                    lf.content = getStringFromFile(file);
                    Log.i(TAG, "Adding log file " + lf.name + ", size: " + lf.content.length());
                    logFileList.add(lf);
                } catch (Exception ex) {
                    Log.e(TAG, "Error reading log file " + file.getName(), ex);
                }
            }
            trackData.other.logFiles = logFileList.toArray(new LogFile[logFileList.size()]);
            Log.i(TAG, "Added " + trackData.other.logFiles.length + " log files");
            return true;
        } else {
            Log.e(TAG, "Cannot send logs - log directory not found.");
            return false;
        }

    }

    /**
     * Reads line by line and adds a newline after each line, so line endings are normalised: the
     * text a CRLF b comes back as a LF b LF. The reader uses the platform default charset.
     */
    private static String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static Track getInstance() {
        return theInstance;
    }

    /**
     * Reads a whole file as text through convertStreamToString; a read failure is thrown on to
     * addLogs, which logs it and skips that file.
     */
    private static String getStringFromFile(File file) throws IOException {

        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Returns at once; the record is sent later on the executor's thread by a TrackSender given
     * this Track and the record.
     */
    private void postData(TrackData jsonDATA) {
        mService.execute(new TrackSender(this, jsonDATA));
    }

    /**
     * Short form that never attaches log files.
     */
    public void trackSession(String type, int status, String msg) {
        trackSession(type, status, msg, false);
    }

    /**
     * Call for tracking
     *
     * @param logs whether to attach the log files
     */
    public synchronized void trackSession(String type, int status, String msg, boolean logs) {
        // Settings are read fresh on every call, so changes to NuboParams apply to the next
        // record.
        NuboParams params = NuboParams.getInstance();
        boolean sendTrack = params.sendTrackData;
        trackURL = params.trackDataUrl;
        // Returns without sending when no URL is set or sending is disabled, unless logs are
        // requested. With logs true, sendTrackData false and an empty URL, the call goes on and
        // uses the fallback URL below.
        if ((TextUtils.isEmpty(trackURL) || !sendTrack) && !logs)
            return;

        // An empty URL reaches this point only when logs is true.
        if (TextUtils.isEmpty(trackURL)) {
            trackURL = "https://tracking.example/track/trackAPI";
        }
        TrackData trackData = new TrackData();
        String deviceId = params.getStoredDeviceId();
        // App and session ids are built the same way, the device id and activation key joined by
        // an underscore, for example dev1_key9.
        trackData.customAppID = deviceId + "_" + params.activationKey;
        trackData.customSessID = deviceId + "_" + params.activationKey;

        trackData.ip = GeneralUtils.getIpAddress();
        trackData.tags = "NuboApp";
        trackData.appType = "Nubo";
        trackData.type = type;


        trackData.userParams.email = params.getVirtualEmail();
        trackData.userParams.firstName = params.firstName;
        trackData.userParams.lastName = params.lastName;

        trackData.other.deviceID = deviceId;
        trackData.other.deviceName = GeneralUtils.getDeviceName();

        trackData.other.appId = ClientApp.packageName;
        trackData.other.appName = ClientApp.appName;
        trackData.other.appVersion = ClientApp.versionName;
        trackData.other.nuboLibVersion = ClientApp.libVersion;
        trackData.other.mgmtUrl = params.getMgmtUrl();
        trackData.other.jobTitle = params.jobTitle;
        trackData.other.deviceResolution = ClientApp.screenWidth + "x" + ClientApp.screenHeight;
        trackData.other.launchType = mLaunchType;
        trackData.other.romVersion = mAndroidRomVersion;
        trackData.other.status = status;
        trackData.other.message = msg;
        // Formatted in the device's default locale and time zone when the record is built, not
        // when it is sent.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        trackData.other.sendingTime = dateFormat.format(new Date());

        // The boolean result of addLogs is ignored; a missing log directory still sends the
        // record, without logFiles.
        if (logs) {
            // read log files from logs path:
            addLogs(trackData);
        }

        postData(trackData);
    }

    /**
     * Appends a gateway connect message
     */
    public void appendGatewayConnectMessage(String msg) {
        // Joins entries with three asterisks, a comma and a space: appending a then b gives a***,
        // b. No trimming or de-duplication is done.
        if (!gatewayConnectMsg.isEmpty()) {
            gatewayConnectMsg += "***, " + msg;
        } else {
            gatewayConnectMsg = msg;
        }
    }

    /**
     * Appends a gateway disconnect message
     */
    public void appendGatewayDisconnectMessage(String msg) {
        // Same joining rule as the connect message, kept in its own string.
        if (!gatewayDisconnectMsg.isEmpty()) {
            gatewayDisconnectMsg += "***, " + msg;
        } else {
            gatewayDisconnectMsg = msg;
        }
    }

    /**
     * Returns the collected gateway connect message
     */
    public String getGatewayConnectMessage() {
        return gatewayConnectMsg;
    }

    /**
     * Returns the collected gateway disconnect message
     */
    public String getGatewayDisConnectMessage() {
        return gatewayDisconnectMsg;
    }

    /**
     * Resets the gateway connect message
     */
    public void resetGatewayConnectMessage() {
        // Clearing to empty makes the next append start without a separator.
        gatewayConnectMsg = "";
    }

    /**
     * Resets the gateway disconnect message
     */
    public void resetGatewayDisconnectMessage() {
        gatewayDisconnectMsg = "";
    }

    /**
     * set indication from which entry point we opened the session
     *
     * @param lunchFrom the launch type
     */
    public void setLaunchType(String lunchFrom) {
        // Every later trackSession record carries this value until it is changed.
        this.mLaunchType = lunchFrom;
    }

}
