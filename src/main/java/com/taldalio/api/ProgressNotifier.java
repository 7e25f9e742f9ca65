package com.taldalio.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.taldalio.login.R;
import com.taldalio.util.Log;

/**
 * Progress notification of one upload. UploadTask sets builder and notificationManager before
 * the upload starts; updateProgress then shows the progress bar, and at 100 the final state.
 */
public final class ProgressNotifier {
    private static final String CHANNEL_ID = "nubo_upload_notif";

    public final Context context;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;
    public int smallIcon = R.drawable.app_icon;
    /** One notification id per notifier, so each update replaces the previous one. */
    private final int notificationId = hashCode();

    public ProgressNotifier(Context context) {
        this.context = context;
    }

    /**
     * Shows the progress in percent; at 100 or more the notification shows whether the upload
     * succeeded and the progress bar is removed. Does nothing before builder and
     * notificationManager are set.
     */
    public void updateProgress(int progress, boolean success) {
        if (builder == null || notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Nubo", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Nubo Upload Notifications");
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            builder.setChannelId(CHANNEL_ID);
        }
        if (progress < 100) {
            builder.setContentText(context.getString(R.string.upload_in_progress) + " " + progress + "%")
                    .setProgress(100, Math.max(progress, 0), false)
                    .setOngoing(true);
        } else {
            builder.setContentTitle(context.getString(success ? R.string.upload_sucess : R.string.upload_error))
                    .setContentText(context.getString(success ? R.string.upload_sucess : R.string.upload_error))
                    .setProgress(0, 0, false)
                    .setOngoing(false);
        }
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            Log.e("nubo.UploadTask", "updateProgress. cannot show notification", e);
        }
    }
}
