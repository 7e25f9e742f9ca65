/*
 * Uploads one file to the management server's login-token upload endpoint as an AsyncTask,
 * reporting progress through a ProgressNotifier and, when enabled, a system notification. Callers
 * set public flags such as keepOriginalName and onlineVideoAllowed, then execute with a login
 * token, a file path, an optional destination path and an optional "N" to hide the notification.
 * doInBackground builds the URL, then either shrinks a large file and sends it as Base64 inside a
 * JSON body (online upload) or streams it as chunked multipart form data. A 35 second timer guards
 * the connection, uploadState drives the notification text, and uploadSucceeded decides the final
 * report.
 */
package com.taldalio.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import camera.CameraManager;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class UploadTask extends AsyncTask<String, Integer, Void> {
    /**
     * Shared NuboParams instance that supplies the management URL, the TLS socket factory and the
     * session id.
     */
    public final NuboParams settings = NuboParams.getInstance();
    public Context context;
    public String fileName;
    /**
     * Starts true and is cleared on the failure paths; onPostExecute passes it to the notifier.
     */
    public boolean uploadSucceeded = true;
    public String destPath;
    public boolean keepOriginalName = false;
    /**
     * Kept in a field so onCancelled, on the UI thread, can disconnect the request that
     * doInBackground is running, and so the finally block can drop it.
     */
    public HttpURLConnection connection = null;
    /**
     * Must be true in withService mode, or doInBackground returns before uploading.
     */
    public boolean onlineVideoAllowed = false;
    public ProgressNotifier notifier;
    /**
     * Chooses the JSON body and the shrinking path; doInBackground forces it true in withService
     * mode.
     */
    public boolean onlineUpload = false;
    /**
     * False by default; doInBackground sets it from the fourth argument only when no destination
     * path is given, so an upload with a destPath shows no system notification unless the caller
     * set this first.
     */
    public boolean showNotification = false;
    public int uploadState = 0; // 0 - upload start, 1 - in progress, 2 - success, 3 - fail

    /**
     * The timer and its task are replaced by scheduleTimeout and cleared by cancelTimeout.
     */
    public Timer timer = null;

    public ConnectionTimeoutTask timeoutTask = null;

    /**
     * Only the context is stored here; the notifier's manager and builder are filled in by
     * onPreExecute.
     */
    public UploadTask(Context context) {
        this.notifier = new ProgressNotifier(context);
        this.context = context;
    }

    /**
     * Runs on the UI thread before doInBackground, preparing the notifier's builder with a fixed
     * title and text.
     */
    @Override
    public void onPreExecute() {
        this.notifier.notificationManager =
                (NotificationManager) this.notifier.context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        this.notifier.builder = new NotificationCompat.Builder(this.notifier.context);
        this.notifier.builder.setContentTitle("Uploading...")
                .setContentText("Upload in Progess")
                .setSmallIcon(this.notifier.smallIcon);

    }

    /**
     * Receives the values published by the multipart loop; progress[0] is the percentage of
     * fileSize written so far.
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
        if (notifier != null) {
            notifier.updateProgress(progress[0], true);
        }
    }

    @Override
    public Void doInBackground(String... info) {
        // In withService mode the upload always goes the online route; without onlineVideoAllowed
        // it returns before any change to state, URL or notification.
        if (NuboParams.withService) {
            if (!onlineVideoAllowed) {
                // When running in "withservice" mode, only online uploads are supported
                Log.e("nubo.UploadTask", "return since withservice does not support online video");
                return null;
            }
            onlineUpload = true;
        }
        // info needs at least two entries: the token, then the path.
        String loginToken = info[0];
        String path = info[1];
        // Without a third entry, destPath keeps whatever value the caller assigned to the field.
        if (info.length >= 3) {
            destPath = info[2];
        }
        boolean showNotif = true;
        if (info.length >= 4) {
            if ("N".equals(info[3])) {
                showNotif = false;
            }
        }
        // An empty token ends the task before uploadState changes, and onPostExecute reports a
        // failure.
        if (loginToken == null || loginToken.isEmpty()) {
            Log.e("nubo.Debugger", "ERROR - UploadFiles: loginToken is empty/null");
            uploadSucceeded = false;
            return null;
        }

        String urlStr = "";
        String attachmentName = "uploadedfile";
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The same boundary text opens the single part and, followed by two hyphens, closes the
        // body.
        String boundary = "*****";
        DataOutputStream outputStream = null;
        int bytesRead, bufferSize;
        byte[] buffer = null;
        // Caps each read and write in the multipart loop at 32768 bytes, so memory use stays fixed
        // for large files.
        int maxBufferSize = 1024 * 32; // 32KiloBytes

        // Both endpoints carry the token as a query parameter; the online one is the one that
        // receives the JSON body.
        if (onlineUpload) {
            urlStr = settings.getMgmtUrl() + "/file/uploadFileToLoginToken?loginToken=" + loginToken;
        } else {
            urlStr = settings.getMgmtUrl() + "/file/uploadToLoginToken?loginToken=" + loginToken;
        }
        if (keepOriginalName) {
            urlStr += "&dontChangeName=true";
        }

        if (destPath == null || destPath.isEmpty()) {
            // In some cases we don't want to show notification. example: upload logs
            showNotification = showNotif;
        } else {
            // Only the text after the first marker is appended, encoded; a destPath with neither
            // marker adds nothing to the URL.
            if (destPath.contains("external://")) {
                String[] p = destPath.split("external://", 2);
                urlStr += "&destPath=";
                urlStr += Uri.encode(p[1]);
                urlStr += "&existsOnSDcard=external://";
            } else if (destPath.contains("internal://")) {
                String[] p = destPath.split("internal://", 2);
                urlStr += "&destPath=";
                urlStr += Uri.encode(p[1]);
                urlStr += "&existsOnSDcard=internal://";
            }
        }

        //sessionId used for MDM system
        if (!TextUtils.isEmpty(urlStr) && NuboParams.withService) {
            urlStr += "&sessionid=";
            String sessionID_encoded = "";
            try {
                sessionID_encoded = URLEncoder.encode(NuboParams.getInstance().getProvisioningUserId(), "UTF-8");
            } catch (Exception e) {
                Log.e("nubo.Debugger", "validateHTTP_URI: ", e);
            }
            urlStr += sessionID_encoded;
        }


        try {
            File sourceFile = new File(path);
            long fileSize = sourceFile.length();
            if (onlineUpload) {

                // Reduce Image Size
                float scale = 0.90f;
                // Shrinks the file in place until it is at most 2,700,000 bytes, lowering the
                // scale each pass: 0.90, then 0.855, then about 0.812. A false result from
                // CameraManager.decreaseBitmapSize fails the task; because this return is inside
                // the try, the finally block still sets state 3.
                while (fileSize > 2700000) {
                    if (!CameraManager.decreaseBitmapSize(context,sourceFile,scale)){
                        Log.d("nubo.UploadTask","Failed to upload online image");
                        uploadSucceeded = false;
                        return null;
                    }
                    scale *= 0.95;
                    // The size is read again from the path after each shrink.
                    sourceFile = new File(path);
                    fileSize = sourceFile.length();
                }
            }
            fileName = sourceFile.getName();

            // Shows the started notification when showNotification is on; fileName is set first
            // because the text includes it.
            uploadState = 0; // 0 - upload start, 1 - in progress, 2 - success, 3 - fail
            updateNotification(0);

            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            URL url = new URL(urlStr);

            connection = (HttpURLConnection) url.openConnection();
            // For HTTPS, the TLS socket factory from NuboParams replaces the default one when it
            // is set.
            if (connection instanceof HttpsURLConnection){
                SSLSocketFactory tls = NuboParams.getInstance().tlsContext;
                if (tls != null){
                    ((HttpsURLConnection)connection).setSSLSocketFactory(tls);
                }
            }

            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Enable POST method
            connection.setRequestMethod("POST");

            connection.setRequestProperty("uploaded_file", fileName);
            connection.setRequestProperty("Connection", "Keep-Alive");

            DataOutputStream dos = null;
            JSONObject json = null;
            if (onlineUpload) {
                json = new JSONObject();
                // The whole file is held in memory; the shrinking loop above keeps it at most
                // 2,700,000 bytes, and an OutOfMemoryError here is caught below as a failure.
                byte[] fileBuffer = new byte[(int) fileSize];
                int offset = 0;
                int numRead = 0;
                // read can return fewer bytes than asked, so it is repeated until the buffer is
                // full or the stream ends.
                while (offset < fileBuffer.length
                        && (numRead = fileInputStream.read(fileBuffer, offset, fileBuffer.length - offset)) >= 0) {
                    offset += numRead;
                }
                // ensure all the bytes have been read in
                if (offset < fileBuffer.length) {
                    throw new IOException("Could not read all bytes for file " + fileName);
                }
                // URL_SAFE uses - and _ instead of + and /, NO_WRAP drops line breaks and
                // NO_PADDING drops the trailing = signs, so 4 bytes encode to 6 characters rather
                // than 8.
                String base64 = Base64.encodeToString(fileBuffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                json.put("fileContent", base64);
                // end of online upload handling
                String jsonString = json.toString();
                // The JSON text is all ASCII, one key plus Base64 characters, so its character
                // count equals the bytes writeBytes sends later; fixed-length mode requires
                // exactly that many bytes to be written.
                int sz = jsonString.length();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Content-Length", String.valueOf(sz));
                connection.setFixedLengthStreamingMode(sz);

            } else {
                // for sending a file to server
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Enable chunked transfer encoding
                connection.setChunkedStreamingMode(0);
            }
            // 30 second limit on establishing the connection. The 35 second timer set next is not
            // cancelled until the finally block, so its task runs if the whole exchange, body and
            // response included, takes longer.
            int nTimeout = 30000;
            connection.setConnectTimeout(nTimeout);
            scheduleTimeout(connection);
            connection.connect();

            // Connection established. Read the file and send it.
            long readTotal = 0; // This is used for percentage

            // From here on the notification text includes the percentage.
            uploadState = 1; // 0 - upload start, 1 - in progress, 2 - success, 3 - fail

            // outputStream points to the same stream so the catch block can close it after a
            // failure.
            dos = new DataOutputStream(connection.getOutputStream());
            outputStream = dos;

            if (onlineUpload) {
                if (json == null) {
                    fileInputStream.close();
                    dos.close();
                    uploadSucceeded = false;
                    Log.e("nubo.UploadTask", "json is null, aborting.." );
                    return null;
                }
                String jsonStr = json.toString();
                dos.writeBytes(jsonStr);
            } else {
                // Write data
                dos.write((twoHyphens + boundary + crlf).getBytes("UTF-8"));
                // With the fixed values this writes --***** and CRLF, then Content-Disposition:
                // form-data; name="uploadedfile";filename="<name>" and a blank line before the
                // file bytes; the part has no Content-Type header.
                dos.write(("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + fileName + "\"" + crlf + crlf).getBytes("UTF-8"));

                // Each chunk is the smaller of available() and 32768 bytes. For a 100,000 byte
                // file that is 32768 three times, then 1696; a read of length 0 then returns 0 and
                // the loop stops. An empty file sends no chunk.
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];
                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    //We check also for isCancelled, since the task may be cancelled during the upload
                    if (isCancelled())
                        break;

                    dos.write(buffer, 0, bytesRead);

                    readTotal += bytesRead;

                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    // Counts only bytes already written: after the first 32768 bytes of a 100,000
                    // byte file it is 32.768, published as 32.
                    float progress = (float) (readTotal * 100.0 / fileSize);
                    publishProgress((int) progress);
                    dos.flush();
                    if (showNotification) {
                        updateNotification((int) progress);
                    }
                }
                // Closing delimiter: CRLF, then --*****--, then CRLF.
                dos.writeBytes(crlf + twoHyphens + boundary + twoHyphens + crlf);
            }
            // A cancel seen in the loop or after it fails the task without reading a response; the
            // finally block still disconnects and sets state 3.
            if (isCancelled()) {
                fileInputStream.close();
                dos.close();
                uploadSucceeded = false;
                return null;
            }
            // The body is complete: closing it before the response is read ends a chunked request.
            dos.close();

            // Waits for the server's reply to the finished body.
            int statusCode = connection.getResponseCode();

            // Only HTTP_OK counts as success; other 2xx codes are treated as failure.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                uploadSucceeded = false;
            } else {
                uploadSucceeded =true;
            }

            String responseStr = connection.getResponseMessage();

            // close the streams
            fileInputStream.close();

            // Delete files from the cache
            if (sourceFile.getPath().startsWith(context.getCacheDir().toString())) {
                sourceFile.delete();
            }

            // close the outputStream
            dos.close();

        } catch (OutOfMemoryError oome) {
            Log.e("nubo.Debugger", "uploadFiles() OutOfMemoryError: ", oome);
            this.uploadSucceeded = false;
        } catch (Exception ex) {
            Log.e("nubo.Debugger", "uploadFiles() failed", ex);
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            this.uploadSucceeded = false;
        } finally {
            cancelTimeout();
            if (this.connection != null) {
                this.connection.disconnect();
            }
            if (!uploadSucceeded) {
                uploadState = 3; // 0 - upload start, 1 - in progress, 2 - success, 3 - fail
                updateNotification(0);
            } else {
                uploadState = 2; // 0 - upload start, 1 - in progress, 2 - success, 3 - fail
                updateNotification(100);
            }
        }

        return null;
    }

    /**
     * Schedules a timeout check for the given connection.
     *
     * @param connection
     */
    public final void scheduleTimeout(HttpURLConnection connection) {
        // Cancelling first leaves at most one timer pending per task.
        cancelTimeout();
        timer = new Timer();
        timeoutTask = new ConnectionTimeoutTask(connection);
        // check time out once, after 35 seconds passed
        timer.schedule(timeoutTask, 35000);
    }

    /**
     * Cancel this timeout (could be executed multiple times)
     */
    public final void cancelTimeout() {
        // Both references are nulled, so further calls do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Called on the UI thread instead of onPostExecute when the task is cancelled, so
     * reportFinalProgress does not run from here. It drops the connection that doInBackground may
     * still be writing to.
     */
    @Override
    public void onCancelled() {
        if (connection != null) {
            connection.disconnect();
        }
        this.uploadSucceeded = false;
    }

    @Override
    public void onPostExecute(Void Result) {
        this.reportFinalProgress();
    }

    /**
     * Always reports 100 to the notifier; only the flag tells success from failure.
     */
    public void reportFinalProgress() {
        notifier.updateProgress(100, uploadSucceeded ? true : false);
    }

    /**
     * Does nothing unless showNotification is set. uploadState picks the title: 0 started, 1 in
     * progress with the percentage, 2 success, any other value error.
     */
    public final void updateNotification(int pro) {
        if (!showNotification) {
            return;
        }
        String title = "";
        String msg = "";
        NotificationManager mManager;
        if (uploadState == 0) {
            title = context.getString(R.string.upload_started);
            msg = context.getString(R.string.file) + ": " + fileName;
        } else if (uploadState == 1) {
            title = context.getString(R.string.upload_in_progress);
            msg = context.getString(R.string.file) + ": " + fileName + ", " + context.getString(R.string.progress) + ": " + pro + "%";
        } else if (uploadState == 2) {
            title = context.getString(R.string.upload_sucess);
            msg = context.getString(R.string.file) + ": " + fileName;
        } else {
            title = context.getString(R.string.upload_error);
            msg = context.getString(R.string.file) + ": " + fileName;
        }

        Log.e("nubo.UploadTask", "updateNotification. title: " + title + ", body: " + msg);

        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification;
        Notification.Builder notification_builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker(title)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification_builder.setCategory("nubo_upload");
        }
        // On API 26 and above a notification needs a channel; the low-importance channel is
        // created the first time it is missing and reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "nubo_upload_notif";
            NotificationChannel channel = mManager.getNotificationChannel(channelId);
            if (channel == null) {
                Log.d("nubo.Debugger", "Creating notification channel for: " + channelId);
                channel = new NotificationChannel(channelId, "Nubo", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Nubo Upload Notifications");
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                mManager.createNotificationChannel(channel);
            }
            notification_builder.setChannelId(channelId);
        }
        notification = notification_builder.build();

        // Using this task's hashCode as the id makes each update replace the same notification,
        // while other UploadTask instances normally get other ids.
        mManager.notify(this.hashCode(), notification);
    }
}
