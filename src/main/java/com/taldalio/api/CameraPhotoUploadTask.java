/*
 * Uploads a photo taken with the camera while an overlay with a cancel button covers the activity.
 * onPreExecute adds the overlay. doInBackground starts UploadThread and waits for it, and only
 * when that thread has set filePath does it fix the image orientation (unless saving to the
 * gallery) and hand the file to the base upload. Cancel and completion both remove the overlay,
 * quit the cancel thread's looper and report the request id, result code and local path through
 * sendPictureTaken.
 */
package com.taldalio.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import camera.CameraManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.IOException;

public final class CameraPhotoUploadTask extends UploadTask
{
    public static final String TAG = "A";
    /**
     * Supplies the looper for uiHandler. It is quit on both the cancel path and the completion
     * path.
     */
    public final HandlerThread cancelThread;
    public View dialogView;
    public final UploadHandler uiHandler;
    public final String pathToFile;
    public final boolean saveToGallery;
    public String filePath;
    public boolean joined;
    public final UploadThread uploadThread;
    public final int requestId;
    public final int resultCode;

    /**
     * Online video is allowed only when the photo is not saved to the gallery.
     */
    public CameraPhotoUploadTask(Context __context, String __url, String __path, boolean saveToGallery, int requestId, int resultCode) {
        super(__context);

        cancelThread = new HandlerThread("Cancel Upload");
        filePath = null;

        onlineVideoAllowed      = !saveToGallery;
        notifier                = null;
        joined                  = false;
        pathToFile              = __path;
        this.saveToGallery        = saveToGallery;
        this.requestId            = requestId;
        this.resultCode           = resultCode;
        this.context                = __context;
        keepOriginalName        = true;

        // Started before getLooper, because a HandlerThread that has not started has no looper to
        // give.
        cancelThread.start();
        uiHandler = new UploadHandler(this, cancelThread.getLooper());
        uploadThread = new UploadThread(this, __url);
    }

    @Override
    public final void onCancelled()
    {
        super.onCancelled();
        uploadSucceeded = false;
        ((ViewGroup)dialogView.getParent()).removeView(dialogView);
        cancelThread.getLooper().quit();
        ((NuboClientActivity)context).sendPictureTaken(requestId, resultCode, pathToFile);
    }

    @Override
    public final void onPreExecute()
    {
        // The context must be a NuboClientActivity.
        Activity activity = (NuboClientActivity)context;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        dialogView = layoutInflater.inflate(R.layout.upload_dialog, null);
        Button cancelButton = (Button)dialogView.findViewById(R.id.cancelUpload);
        cancelButton.setOnClickListener(new ContainerLayout(this));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The dialog fills the parent, is centered and dims what lies behind it by 0.4.
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.4F;
        // Adds the overlay on top of the activity's current content. It is later removed through
        // its parent view.
        activity.addContentView(dialogView, params);
    }

    @Override
    public final void onProgressUpdate(Integer ... progress)
    {
    }

    @Override
    public final void onPostExecute(Void void1)
    {
        reportFinalProgress();
    }

    @Override
    public final void reportFinalProgress()
    {
        if(NuboParams.withService)
        {
            NuboParams.getInstance();
        }
        ((ViewGroup)dialogView.getParent()).removeView(dialogView);
        cancelThread.getLooper().quit();
        ((NuboClientActivity)context).sendPictureTaken(requestId, resultCode, pathToFile);
    }

    @Override
    public final Void doInBackground(String ... args)
    {
        // the upload thread sets filePath when the server accepted the photo
        uploadThread.start();
        try
        {
            // Blocks this background thread until the upload ends. If interrupted, it goes on with
            // whatever filePath holds.
            uploadThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        joined = true;
        // With no filePath nothing is uploaded here, but onPostExecute still reports the picture.
        if(filePath != null)
        {
            if(!saveToGallery)
            {
                try
                {
                    CameraManager.fixImageOrientation(pathToFile, context);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            Log.v(TAG, "UploadCameraPhoto... pathToFile1 = " + pathToFile);
            // Passes the server path and the local path, followed by two fixed values.
            super.doInBackground(new String[] {
                    filePath, pathToFile, "", "N"
            });
        } else
        {
            Log.v(TAG, "UploadCameraPhoto... pathToFile2 = " + pathToFile);
        }
        return null;
    }
}
