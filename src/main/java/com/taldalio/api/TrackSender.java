/*
 * Turns one Track event into JSON and POSTs it over HTTP or HTTPS. run wraps the event and
 * Track.TID in a SendContainer and serializes it through the two static toJson helpers. It then
 * opens a connection to track.trackURL, using NuboParams' TLS socket factory when one is set, and
 * logs the response code. The connection is disconnected in finally whenever it was opened.
 */
package com.taldalio.api;

import com.taldalio.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one tracking event: POSTs {"tid": ..., "eventData": {...}} as JSON to the track URL that
 * Track chose. Runs on Track's single sender thread; failures are only logged. Fields that are
 * null are left out of the JSON.
 */
public final class TrackSender implements Runnable {
    /**
     * Used for both the connect and the read timeout, in milliseconds, so a stalled server can
     * hold the sender thread for up to 30 seconds in each phase.
     */
    private static final int TIMEOUT = 30000;

    private final Track track;
    private final Track.TrackData trackData;

    public TrackSender(Track track, Track.TrackData trackData) {
        this.track = track;
        this.trackData = trackData;
    }

    @Override
    public void run() {
        // Read before the try so the catch block can name the URL even when the failure happens
        // before any connection exists.
        String trackUrl = track.trackURL;
        HttpURLConnection connection = null;
        try {
            // SendContainer is an inner class of Track, so it needs an enclosing Track instance to
            // be created.
            Track.SendContainer container = track.new SendContainer();
            container.tid = Track.TID;
            container.eventData = trackData;
            // The body is encoded before the connection opens because its exact byte length is
            // needed for setFixedLengthStreamingMode below.
            byte[] body = toJson(container).toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(trackUrl).openConnection();
            TlsContextFactory tls = NuboParams.getInstance().tlsContext;
            // The custom socket factory is applied only to HTTPS connections and only when
            // NuboParams holds one. Plain HTTP, or a null factory, falls back to the platform
            // defaults.
            if (connection instanceof HttpsURLConnection && tls != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(tls);
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Sends the body unbuffered with a fixed Content-Length. Writing any other number of
            // bytes than body.length makes the stream throw.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            // Blocks until the server answers. Only 200 counts as success, so other 2xx codes such
            // as 201 or 204 are logged as failures.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(Track.TAG, "Track post failed. type: " + trackData.type + ", http status: " + responseCode);
            } else {
                Log.d(Track.TAG, "Track post sent. type: " + trackData.type);
            }
        } catch (Exception e) {
            // Catches URL, I/O and JSON failures alike. Nothing is retried or rethrown.
            Log.e(Track.TAG, "Track post failed. url: " + trackUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static JSONObject toJson(Track.SendContainer container) throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips a null tid, so the key is then absent rather than JSON null.
        json.putOpt("tid", container.tid);
        if (container.eventData != null) {
            json.put("eventData", toJson(container.eventData));
        }
        return json;
    }

    static JSONObject toJson(Track.TrackData data) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("customAppID", data.customAppID);
        json.putOpt("customSessID", data.customSessID);
        json.putOpt("ip", data.ip);
        if (data.userParams != null) {
            JSONObject user = new JSONObject();
            user.putOpt("email", data.userParams.email);
            user.putOpt("title", data.userParams.title);
            user.putOpt("firstName", data.userParams.firstName);
            user.putOpt("lastName", data.userParams.lastName);
            json.put("userParams", user);
        }
        if (data.other != null) {
            Track.OtherParams o = data.other;
            JSONObject other = new JSONObject();
            other.putOpt("nuboLibVersion", o.nuboLibVersion);
            other.putOpt("deviceID", o.deviceID);
            other.putOpt("deviceName", o.deviceName);
            other.putOpt("deviceResolution", o.deviceResolution);
            other.putOpt("sendingTime", o.sendingTime);
            other.putOpt("appName", o.appName);
            other.putOpt("appVersion", o.appVersion);
            other.putOpt("appId", o.appId);
            other.putOpt("mgmtUrl", o.mgmtUrl);
            other.putOpt("romVersion", o.romVersion);
            other.putOpt("jobTitle", o.jobTitle);
            other.putOpt("launchType", o.launchType);
            other.put("status", o.status);
            other.putOpt("message", o.message);
            // An empty list still produces an empty logFiles array. Each entry becomes an object
            // holding its name and content.
            if (o.logFiles != null) {
                JSONArray logs = new JSONArray();
                for (Track.LogFile lf : o.logFiles) {
                    JSONObject log = new JSONObject();
                    log.putOpt("name", lf.name);
                    log.putOpt("content", lf.content);
                    logs.put(log);
                }
                other.put("logFiles", logs);
            }
            json.put("other", other);
        }
        json.putOpt("tags", data.tags);
        json.putOpt("appType", data.appType);
        json.putOpt("type", data.type);
        return json;
    }
}
