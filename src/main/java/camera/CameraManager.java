/*
 * Manages the device's legacy android.hardware.Camera objects and the photos they produce. Open
 * cameras live in a SparseArray keyed by camera hash. Each per-camera method first finds its
 * holder with waitForCamera, which polls for up to about 1.5 seconds, then calls the camera and
 * logs any exception instead of throwing it. The constructor opens every device camera once to
 * record its flattened parameters in cameraInfos. Pictures come either from takePicture with a
 * PictureSaver callback or from a system capture intent that writes to the path kept in
 * capturedFilePath. Files then go to a remote process over a GatewaySocketThread channel, whole or
 * in 10240-byte chunks, or through a CameraPhotoUploadTask; static helpers rotate or shrink a JPEG
 * file in place.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;

import androidx.core.content.FileProvider;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.CameraPhotoUploadTask;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.client.support.GatewaySocketThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.Executors;

public final class CameraManager
{
    /**
     * Maps camera hash to CameraHolder; every per-camera method reads it and releaseCamera removes
     * entries, but no method in this class adds them.
     */
    public final SparseArray cameras;
    /**
     * A single callback object, built with this manager, is registered for autofocus, focus moves,
     * zoom changes, face detection and one-shot preview frames on every camera.
     */
    public final CameraCallbacks cameraListener;
    public final NuboClientActivity activity;
    /**
     * Absolute path of tmp.jpg in the app's external Pictures directory, set just before a capture
     * intent starts. Both intents use the same file, so each capture overwrites the last one.
     */
    public String capturedFilePath;
    /**
     * Indexed by camera id and sized by Camera.getNumberOfCameras(); it is replaced by an empty
     * array when enumeration fails.
     */
    public CameraInfoHolder[] cameraInfos;
    /**
     * Becomes true only when the enumeration loop in populateCamerasInfo finishes for every
     * camera.
     */
    public boolean initialized;
    /**
     * Starts null; no code in this class assigns it.
     */
    public static CameraManager instance = null;
    /**
     * Read once when the class loads; fixImageOrientation uses it, while decreaseBitmapSize always
     * encodes at 100.
     */
    public static final int JPEG_QUALITY = ClientApp.defaultQuality;


    /**
     * Package-manager feature names for a camera, autofocus, any camera, flash and a front camera.
     */
    public static final String[] CAMERA_FEATURES =
    {
            PackageManager.FEATURE_CAMERA,
            PackageManager.FEATURE_CAMERA_AUTOFOCUS,
            PackageManager.FEATURE_CAMERA_ANY,
            PackageManager.FEATURE_CAMERA_FLASH,
            PackageManager.FEATURE_CAMERA_FRONT
    };

    /**
     * Fields are set first and populateCamerasInfo runs last, so construction blocks while each
     * camera is opened and released in turn.
     */
    public CameraManager(String tag, NuboClientActivity activity)
    {
        this.initialized = false;
        this.cameraInfos = null;
        this.cameras = new SparseArray();

        this.capturedFilePath = null;
        this.tag = tag;
        this.cameraListener = new CameraCallbacks(this);
        this.activity = activity;
        populateCamerasInfo();
    }

    /**
     * Starts a single autofocus scan when enabled; the result arrives at cameraListener. When
     * disabled it cancels any scan in progress.
     */
    public final void setAutoFocus(int cameraHash, boolean enabled)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        // Reads the map again instead of using cameraHolder; both refer to the same entry unless
        // releaseCamera removed it in between.
        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;

        // Camera errors are logged and swallowed, so the caller gets no sign of failure.
        try
        {
            if (enabled) {
                camera.autoFocus(CameraManager.this.cameraListener);
            } else {
                camera.cancelAutoFocus();
            }
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "stopSmoothZoom error", e);
        }
    }

    /**
     * Turns the camera's face detection on or off; detected faces reach cameraListener only if
     * setFaceDetectionCallback registered it.
     */
    public final void setFaceDetection(int cameraHash, boolean enabled)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;

        try
        {
            if (enabled) {
                camera.startFaceDetection();
            } else {
                camera.stopFaceDetection();
            }
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "stopSmoothZoom error", e);
        }
    }

    /**
     * Registers cameraListener for continuous-focus move events, or unregisters it by passing
     * null.
     */
    public final void setAutoFocusMoveEnabled(int cameraHash, boolean enabled)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        Log.i("nubo.CameraManager", "setAutoFocusMoveCallback. enabled: " + enabled);
        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;

        try
        {
            if (enabled) {
                camera.setAutoFocusMoveCallback(CameraManager.this.cameraListener);
            } else {
                camera.setAutoFocusMoveCallback(null);
            }
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "setAutoFocusMoveCallback error", e);
        }
    }

    /**
     * Always registers a one-shot callback, so only the next preview frame is delivered and the
     * caller must call again for each frame. The oneShot argument is only logged.
     */
    public final void setPreviewCallback(int cameraHash, boolean oneShot)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera;
        try
        {
            camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;
            Log.e("nubo.CameraManager", "setPreviewCallback. cameraHash: " + cameraHash + ", oneShot: " + oneShot + ", camera: " + camera.toString());
            // The holder's ready flag ensures the texture is attached and the preview started once
            // per holder, not on every frame request.
            if (!cameraHolder.ready)
            {
                // the preview needs a surface before frames can be delivered
                Log.e("nubo.CameraManager", "setPreviewCallback. set fake previewTexture: " + CameraManager.this.activity.textureView.getSurfaceTexture());
                // The texture is attached before startPreview because the preview needs a target
                // surface.
                camera.setPreviewTexture(CameraManager.this.activity.textureView.getSurfaceTexture());
                cameraHolder.ready = true;
                camera.startPreview();
            }
            camera.setOneShotPreviewCallback(CameraManager.this.cameraListener);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "setPreviewCallback. error", e);
        }
    }

    /**
     * Looks the hash up every 100 ms until the holder appears or the deadline passes, and returns
     * null on timeout. An entry added 250 ms in is found on the fourth lookup. The calling thread
     * blocks for up to about 1.6 seconds, since one more lookup and sleep follow a check made
     * exactly at the deadline.
     */
    public final CameraHolder waitForCamera(int cameraHash)
    {
        CameraHolder cameraHolder = null;
        long deadline = System.currentTimeMillis() + 1500L;
        do
        {
            cameraHolder = (CameraHolder)this.cameras.get(cameraHash);
            if (cameraHolder != null) {
                break;
            }
            Log.v("nubo.CameraManager", "Camera " + cameraHash + " not ready");
            // An interrupt is logged and polling continues; the thread's interrupt status is
            // cleared by the exception.
            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                Log.e("nubo.CameraManager", "Error", e);
            }
        } while (System.currentTimeMillis() <= deadline);
        return cameraHolder;
    }

    /**
     * Given to the constructor; the log calls here use a fixed tag instead.
     */
    public final String tag;

    /**
     * Reads the EXIF orientation, decodes the whole file, rotates it and re-encodes it as JPEG
     * over the same path. A missing file returns at once; a file that cannot be decoded is
     * deleted; an out-of-memory error leaves the file unchanged. The new JPEG carries no EXIF
     * orientation from the source, so the rotation lives in the pixels.
     */
    public static void fixImageOrientation(String path, Context context)
            throws IOException
    {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // Files without the orientation tag read as ORIENTATION_NORMAL and are only re-encoded.
        int orientation = (new ExifInterface(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Bitmap bitmap = null;
        Uri uri = Uri.fromFile(file);
        try
        {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            bitmap = BitmapFactory.decodeStream(inputStream);

            inputStream.close();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();

            return;
        }
        catch (FileNotFoundException e)
        {
            // An unopenable file falls through with bitmap still null and is then deleted below.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // decodeStream also returns null for data that is not a decodable image.
        if (bitmap == null)
        {
            Log.e("nubo.CameraManager", "IMAGES_ONLINE/IMAGES_OFFLINE. fixBitmapOrientationAndCompress. failed to decode file. delete file path: " + file.getAbsolutePath());

            file.delete();

            return;
        }
        Matrix matrix = new Matrix();
        // Only the three EXIF rotations are applied. Any other value leaves an identity matrix, so
        // the image is only re-encoded.
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180.0F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90.0F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270.0F);
                break;
        }
        try
        {
            // Filtering is enabled so rotated pixels are interpolated; with an identity matrix
            // this keeps the original size.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError e)
        {
            Log.e("nubo.CameraManager", "fixBitmapOrientationAndCompress create bitmap error", e);
            return;
        }
        // The output path is the input path, so the source file is replaced in place.
        File outputFile = new File(file.getPath());
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bufferedOutputStream);

            bufferedOutputStream.flush();

            bufferedOutputStream.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e("nubo.CameraManager", "fixBitmapOrientationAndCompress error", e);
        }
        catch (IOException e)
        {
            Log.e("nubo.CameraManager", "fixBitmapOrientationAndCompress error", e);
        }
        finally
        {
            // Recycling in finally frees the rotated bitmap whether or not the write succeeded.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Opens each camera briefly to capture its flattened parameters in cameraInfos[id].name.
     * Cameras that cannot be opened get a canned string chosen by facing, back or front. If
     * enumeration itself fails, the array is emptied and initialized stays false.
     */
    public final void populateCamerasInfo()
    {
        int numberOfCameras = Camera.getNumberOfCameras();

        Log.d("nubo.CameraManager", "populateDeviceCamerasInfo. numberOfCameras: " + numberOfCameras);
        // Allocated before the try, so the catch below can replace it with an empty array.
        this.cameraInfos = new CameraInfoHolder[numberOfCameras];
        try
        {
            for (int cameraId = 0; cameraId < numberOfCameras; cameraId++)
            {
                // The holder is stored in the array first, so its info field can be filled in
                // place.
                CameraInfoHolder infoHolder = this.cameraInfos[cameraId] = new CameraInfoHolder();

                // A failure here is not caught per camera; it reaches the outer catch and aborts
                // the whole enumeration.
                Camera.getCameraInfo(cameraId, infoHolder.info);
                try
                {
                    // Camera.open throws a RuntimeException when the camera is in use or
                    // unavailable; the inner catch then keeps the loop going.
                    Camera camera = Camera.open(cameraId);

                    // flatten yields the semicolon-separated key=value form that setParameters
                    // parses.
                    this.cameraInfos[cameraId].name = camera.getParameters().flatten();
                    // A second CameraInfo is read only so the log line can show the sensor
                    // orientation.
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    Log.i("nubo.CameraManager", "populateDeviceCamerasInfo. camera " + cameraId + ", facing: " + this.cameraInfos[cameraId].info.facing + ", orientation: " + info.orientation + ", parameters: " + this.cameraInfos[cameraId].name);

                    // Released at once so the camera is free to be opened again later.
                    camera.release();
                }
                catch (RuntimeException e)
                {
                    // camera could not be opened: use canned parameters for a back or front camera
                    Log.e("nubo.CameraManager", "Generate fake camera parameters for camera " + cameraId + ", facing: " + this.cameraInfos[cameraId].info.facing);
                    // Any facing other than CAMERA_FACING_BACK receives the second string.
                    this.cameraInfos[cameraId].name = (this.cameraInfos[cameraId].info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "3dnr=false;Infinity=Infinity;antibanding=50hz;antibanding-values=auto,50hz;auto-exposure-lock-supported=true;auto-whitebalance-lock-supported=true;best-capture=0;brightness=0;brightness-max=2;brightness-min=-2;burst-capture=0;constant-growth-rate-zoom-supported=true;contrast=auto;drc=false;dual_mode=-1;dualrecording-hint=-1;dynamic-range-control=off;effect=none;effect-values=none;effectrecording-hint=0;exposure-compensation=0;exposure-compensation-step=0.1;fast-fps-mode=-1;flash-mode=off;flash-mode-values=off,auto,on,torch;fnumber-value-denominator=10;fnumber-value-numerator=19;focal-length=4.30;focallength-35mm-value=28;focallength-value-denominator=100;focallength-value-numerator=430;focus-areas=(0,0,0,0,0);focus-distance=-1;focus-distances=0.10,1.20,Infinity;focus-mode=auto;focus-mode-values=auto,infinity,macro,continuous-video,continuous-picture;hdr-mode=0;horizontal-view-angle=68.0532;hue=0;hue-max=2;hue-min=-2;imageuniqueid-value=0;intelligent-mode=-1;iso=auto;iso-values=auto,100,200,400,800;jpeg-quality=96;jpeg-thumbnail-height=384;jpeg-thumbnail-quality=100;jpeg-thumbnail-size-values=512x384,512x288,384x384,0x0;jpeg-thumbnail-width=512;llv_mode=0;max-exposure-compensation=20;max-num-detected-faces-hw=16;max-num-detected-faces-sw=0;max-num-focus-areas=1;max-num-metering-areas=0;max-zoom=99;maxaperture-value-denominator=100;maxaperture-value-numerator=185;metering=center;metering-areas=;metering-values=matrix,center,spot;min-exposure-compensation=-20;odc=false;ois=still;ois-supported=true;phase-af=off;phase-af-values=off,on;picture-format=jpeg;picture-format-values=jpeg;picture-size=5312x2988;picture-size-values=5312x2988,3984x2988,3264x2448,3264x1836,2976x2976,2048x1152,1920x1080,1280x720,960x720,640x480;preferred-preview-size-for-video=1920x1080;preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;preview-fps-range=15000,30000;preview-fps-range-values=(15000,15000),(24000,24000),(15000,30000),(30000,30000);preview-frame-rate=30;preview-frame-rate-values=15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30;preview-size=1920x1080;preview-size-values=1920x1080,1440x1080,1088x1088,1280x720,1056x704,1024x768,960x720,800x450,720x720,720x480,640x480,352x288,320x240,256x144,176x144;quick-shot=0;rotation=0;rt-hdr=off;rt-hdr-values=off,on;saturation=0;saturation-max=2;saturation-min=-2;scene-mode=auto;scene-mode-values=auto,hdr;sharpness=0;sharpness-max=2;sharpness-min=-2;smooth-zoom-supported=false;vertical-view-angle=41;video-frame-format=nv21;video-size=1920x1080;video-size-values=1920x1080,1440x1080,1088x1088,1280x720,960x720,800x450,720x480,640x480,480x320,352x288,320x240,256x144,176x144;video-snapshot-supported=true;video-stabilization-supported=false;vrmode-supported=true;wb-level=-1;wdr=0;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;zoom=0;zoom-ratios=100,102,104,106,108,111,113,115,118,120,123,125,128,131,134,137,139,142,145,149,152,155,158,162,165,169,172,176,180,183,187,191,195,200,204,208,213,217,222,226,231,236,241,246,251,257,262,268,274,279,285,291,298,304,310,317,324,331,338,345,352,360,367,375,383,391,400,408,417,426,435,444,453,463,473,483,493,503,514,525,536,548,559,571,583,596,608,621,634,648,662,676,690,705,720,735,751,767,783,800;zoom-supported=true" : "3dnr=false;Infinity=Infinity;antibanding=50hz;antibanding-values=auto,50hz;auto-exposure-lock-supported=true;auto-whitebalance-lock-supported=true;best-capture=0;brightness=0;brightness-max=2;brightness-min=-2;burst-capture=0;constant-growth-rate-zoom-supported=true;contrast=auto;drc=false;dual_mode=-1;dualrecording-hint=-1;dynamic-range-control=off;effect=none;effect-values=none;effectrecording-hint=0;exposure-compensation=0;exposure-compensation-step=0.1;flash-mode=off;flash-mode-values=off;fnumber-value-denominator=10;fnumber-value-numerator=19;focal-length=2.20;focallength-35mm-value=22;focallength-value-denominator=100;focallength-value-numerator=220;focus-distance=-1;focus-distances=0.20,0.25,Infinity;focus-mode=fixed;focus-mode-values=fixed,infinity;hdr-mode=0;horizontal-view-angle=77;hue=0;hue-max=2;hue-min=-2;imageuniqueid-value=0;intelligent-mode=-1;iso=auto;iso-values=auto,100,200,400,800;jpeg-quality=96;jpeg-thumbnail-height=384;jpeg-thumbnail-quality=100;jpeg-thumbnail-size-values=512x384,512x288,384x384,320x240,0x0;jpeg-thumbnail-width=512;llv_mode=0;max-exposure-compensation=20;max-num-detected-faces-hw=16;max-num-detected-faces-sw=0;max-num-focus-areas=0;max-num-metering-areas=0;max-zoom=30;maxaperture-value-denominator=1000;maxaperture-value-numerator=1900;metering=center;metering-areas=;metering-values=matrix,center,spot;min-exposure-compensation=-20;odc=false;ois=still;ois-supported=true;phase-af=off;phase-af-values=off,on;picture-format=jpeg;picture-format-values=jpeg;picture-size=2592x1458;picture-size-values=2592x1458,2592x1944,2560x1440,2048x1536,1936x1936,1920x1440,1920x1080,1440x1440,1280x720,960x720,640x480;preferred-preview-size-for-video=1920x1080;preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;preview-fps-range=15000,30000;preview-fps-range-values=(15000,15000),(24000,24000),(15000,30000),(30000,30000);preview-frame-rate=30;preview-frame-rate-values=15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30;preview-size=1920x1080;preview-size-values=1920x1080,1440x1080,1072x1072,1280x720,1056x704,960x720,800x450,736x736,720x480,640x480,352x288,320x240,256x144,176x144;quick-shot=0;rotation=0;rt-hdr=off;rt-hdr-values=off,on;saturation=0;saturation-max=2;saturation-min=-2;scene-mode=auto;scene-mode-values=auto,action,portrait,landscape,night,night-portrait,theatre,beach,snow,sunset,steadyphoto,fireworks,sports,party,candlelight;sharpness=0;sharpness-max=2;sharpness-min=-2;smooth-zoom-supported=false;vertical-view-angle=61;video-frame-format=yuv420sp;video-size=1920x1080;video-size-values=1920x1080,1440x1080,1280x720,960x720,800x450,720x480,640x480,480x320,352x288,320x240,256x144,176x144;video-snapshot-supported=true;video-stabilization-supported=false;vrmode-supported=true;wb-level=-1;wdr=0;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;zoom=0;zoom-ratios=100,104,109,114,120,125,131,138,144,151,158,166,174,182,190,200,209,219,229,240,251,263,276,289,303,317,332,348,364,381,400;zoom-supported=true");
                }
            }
            // Skipped when getCameraInfo throws, so initialized stays false.
            this.initialized = true;
        }
        catch (RuntimeException e)
        {
            Log.e("nubo.CameraManager", "populateDeviceCamerasInfo. Error", e);
            // Callers then see zero cameras, not a partly filled array.
            this.cameraInfos = new CameraInfoHolder[0];
        }
        Log.d("nubo.CameraManager", "populateDeviceCamerasInfo. mInitialized: " + this.initialized);
    }

    /**
     * Registers cameraListener to receive zoom updates while a smooth zoom runs.
     */
    public final void setZoomListener(int cameraHash)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;
        try
        {
            camera.setZoomChangeListener(CameraManager.this.cameraListener);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "setZoomChangeListener error", e);
        }
    }

    /**
     * Stops a zoom started by startSmoothZoom; errors are logged only.
     */
    public final void stopSmoothZoom(int cameraHash)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;
        try
        {
            camera.stopSmoothZoom();
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "stopSmoothZoom error", e);
        }
    }

    /**
     * Decodes the file, scales both sides by sqrt(2,700,000 / file length) times factor, and
     * rewrites it as quality-100 JPEG over the same path. It returns true only when the write
     * completes. A file that cannot be decoded is deleted and false is returned.
     */
    public static boolean decreaseBitmapSize(Context context, File file, float factor)
    {
        Uri uri = Uri.fromFile(file);
        Bitmap bitmap = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (bitmap == null)
        {
            Log.e("nubo.CameraManager", "IMAGES_ONLINE/IMAGES_OFFLINE. decreaseBitmapSize. failed to decode file. delete file path: " + file.getAbsolutePath());

            file.delete();

            return false;
        }
        // A successful decode implies a non-empty file, so this length is above zero.
        long fileLength = file.length();
        double targetBytes = 2700000.0D;
        // scale both sides so the pixel count shrinks in proportion to the size ratio
        double scale = Math.pow(targetBytes / fileLength, 0.5D) * factor;

        // Example: a 10,800,000-byte file with factor 1 gives sqrt(0.25) = 0.5, so 4000x3000
        // becomes 2000x1500. Files under 2,700,000 bytes with factor 1 get a scale above 1 and
        // grow. Casting to int truncates.
        int width = (int)(bitmap.getWidth() * scale);
        int height = (int)(bitmap.getHeight() * scale);
        try
        {
            // On out-of-memory the unscaled bitmap is kept and written back at full size.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        File outputFile = new File(file.getPath());
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            // Quality 100 here, not JPEG_QUALITY, so the file shrinks only through fewer pixels.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);

            bufferedOutputStream.flush();

            bufferedOutputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return true;
    }

    /**
     * Starts the system video capture activity with request code 2001; the result comes back to
     * the activity's onActivityResult.
     */
    public final void sendVideoIntent(Activity activity)
    {
        Log.d("nubo.CameraManager", "sendVideoIntent");

        File picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try
        {
            File outputFile = new File(picturesDir, "tmp.jpg");

            // Set before the URI is built, so the path stays set even if the steps below fail.
            this.capturedFilePath = outputFile.getAbsolutePath();

            // getUriForFile throws when the authority or path is not configured for the app's
            // FileProvider; the exception is logged below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outputFile);

            Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
            // "output" is the MediaStore.EXTRA_OUTPUT key telling the capture app where to write.
            intent.putExtra("output", uri);
            activity.startActivityForResult(intent, 2001);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "sendVideoIntent error", e);
        }
    }

    /**
     * Registers cameraListener to receive faces once setFaceDetection starts detection.
     */
    public final void setFaceDetectionCallback(int cameraHash)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;
        try
        {
            camera.setFaceDetectionListener(CameraManager.this.cameraListener);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "setFaceDetectionListener error", e);
        }
    }

    /**
     * zoomValue is a zoom index from 0 up to the camera's max-zoom; a value out of range makes the
     * camera throw, and the error is logged.
     */
    public final void startSmoothZoom(int cameraHash, int zoomValue)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;
        try
        {
            camera.startSmoothZoom(zoomValue);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "startSmoothZoom error", e);
        }
    }

    /**
     * Stops and releases every camera owned by the given process, or all of them for
     * ALL_PROCESSES, then removes their entries.
     */
    public final void releaseCamera(int process)
    {
        Stack stack = new Stack();
        int cameraCount = this.cameras.size();
        // Removal waits until the scan ends, because removeAt during this forward loop would shift
        // later entries. Example: matches at indices 0 and 2 are removed as 2, then 0.
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++)
        {
            CameraHolder cameraHolder = (CameraHolder)this.cameras.valueAt(cameraIndex);
            if ((process == NuboClientActivity.ALL_PROCESSES) || (cameraHolder.process == process))
            {
                stack.push(Integer.valueOf(cameraIndex));

                android.hardware.Camera camera = cameraHolder.camera;
                try
                {
                    // A failure in either call still drops the entry from the map.
                    camera.stopPreview();

                    camera.release();
                }
                catch (Exception e)
                {
                    // the camera is dropped either way
                }
            }
        }
        // indices come off the stack highest first, so each removal keeps the rest valid
        while (!stack.isEmpty())
        {
            Integer index = (Integer)stack.pop();
            this.cameras.removeAt(index.intValue());
        }
    }

    /**
     * Starts the system still-image capture activity with request code 2000, writing to the same
     * tmp.jpg as the video intent.
     */
    public final void sendImageCaptureIntent(Activity activity)
    {
        Log.d("nubo.CameraManager", "sendCameraIntent");

        File picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try
        {
            File outputFile = new File(picturesDir, "tmp.jpg");

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            CameraManager.this.capturedFilePath = outputFile.getAbsolutePath();

            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outputFile);

            intent.putExtra("output", uri);
            // The result arrives at the activity under request code 2000, where capturedFilePath
            // names the file.
            activity.startActivityForResult(intent, 2000);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "sendCameraIntent error", e);
        }
    }

    /**
     * Sends a file, or a stream, to a remote process as command 65, split into 10240-byte chunks
     * on a new single-thread executor. It does nothing when the cached revision is below 350 and
     * returns early when no channel exists. Each chunk bundle copies the base bundle and adds
     * offset, total-sent and partial-content.
     */
    public final void sendFileToProcess(final int messageId, final int cameraHash, final int cameraProcess, final String filePath, final InputStream inputStream, final Bundle bundle)
    {
        if (ClientApp.getCachedRevision() >= 350)
        {
            Log.e("nubo.CameraManager", "sendIntentCallback hash = " + cameraHash + ", cameraProcess = " + cameraProcess);
            final GatewaySocketThread channel = NuboClientActivity.getChannel(cameraProcess, 4, 1);
            if (channel == null)
            {
                CameraLog.logError("sendIntentCallback. Channel not found for process: ", cameraProcess, "nubo.CameraManager");
                return;
            }

            // A caller-supplied bundle is used directly, so total-size added below changes the
            // caller's object.
            final Bundle localBundle = (bundle != null) ? bundle : new Bundle();

            // With neither file nor stream, a single empty command marked complete answers the
            // request.
            if ((filePath == null) && (inputStream == null))
            {
                byte[] emptyData = new byte[0];
                localBundle.putBoolean("partial-content", false);

                channel.streamMgr.sendCmd((byte)65, cameraProcess, Integer.valueOf(cameraHash), Integer.valueOf(messageId), emptyData, localBundle);
                return;

            }

            // send the content in chunks on a background thread
            Executors.newSingleThreadExecutor().execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        long totalBytes;
                        BufferedInputStream reader;

                        // filePath takes precedence; the stream is read only when filePath is
                        // null.
                        if (filePath != null)
                        {
                            File file = new File(filePath);
                            totalBytes = file.length();
                            reader = new BufferedInputStream(new FileInputStream(file));
                        }
                        else
                        {
                            // A stream is read in full first, so its total length is known.
                            // The final-chunk flag and total-size depend on that length.
                            ByteArrayOutputStream contents = new ByteArrayOutputStream();
                            byte[] copyBuffer = new byte[10240];
                            int copied;
                            // The buffered stream is closed after copying, so the caller must not
                            // reuse it.
                            while ((copied = inputStream.read(copyBuffer)) != -1)
                            {
                                contents.write(copyBuffer, 0, copied);
                            }
                            inputStream.close();
                            byte[] streamData = contents.toByteArray();
                            totalBytes = streamData.length;

                            reader = new BufferedInputStream(new ByteArrayInputStream(streamData));
                        }
                        // A total-size already set by the caller is kept as given.
                        if (localBundle.getInt("total-size", -1) == -1)
                        {
                            Log.e("nubo.CameraManager", "sendIntentCallback. total-size: " + totalBytes);
                            // Stored as int, so lengths beyond Integer.MAX_VALUE wrap; offset and
                            // total-sent are cast the same way.
                            localBundle.putInt("total-size", (int)totalBytes);
                        }

                        byte[] buffer = new byte[10240];

                        long offset = 0L;
                        int bytesRead;

                        while ((bytesRead = reader.read(buffer)) != -1)
                        {
                            // The buffer is reused on every pass, so each chunk gets its own copy
                            // of just bytesRead bytes.
                            byte[] chunk = Arrays.copyOf(buffer, bytesRead);

                            Bundle chunkBundle = new Bundle(localBundle);
                            chunkBundle.putInt("offset", (int)offset);

                            long sentBytes = offset + bytesRead;

                            chunkBundle.putInt("total-sent", (int)sentBytes);

                            // Finality depends on the known total, not on a short read, so a short
                            // read mid-file still sends partial-content true. Example: 25,000
                            // bytes go out as 10240 at offset 0, 10240 at offset 10240, then 4520
                            // at offset 20480, where 25,000 - 20,480 <= 4520 marks it final.
                            boolean isFinalChunk = totalBytes - offset <= bytesRead;
                            chunkBundle.putBoolean("partial-content", !isFinalChunk);

                            Log.e("nubo.CameraManager", "sendIntentCallback. Sending chunk. offset: " + offset + ", size: " + bytesRead + ", isFinalChunk: " + isFinalChunk + " partial-content: " + localBundle.getBoolean("partial-content"));
                            channel.streamMgr.sendCmd((byte)65, cameraProcess, Integer.valueOf(cameraHash), Integer.valueOf(messageId), chunk, chunkBundle);
                            offset = sentBytes;
                        }
                        reader.close();
                    }
                    catch (Exception e)
                    {
                        Log.e("nubo.CameraManager", "sendIntentCallback. Error reading file", e);

                        // On any failure an empty command is sent with 0 in the message-id slot
                        // and the base bundle.
                        channel.streamMgr.sendCmd((byte)65, cameraProcess, Integer.valueOf(cameraHash), Integer.valueOf(0), new byte[0], localBundle);
                    }
                }
            });
        }
    }

    /**
     * Sets the preview's display rotation from the sensor orientation and the current display
     * rotation, and stores it in holder.rotation. Unlisted rotation values count as 0 degrees.
     */
    public static void setCameraDisplayOrientation(Activity activity, CameraHolder cameraHolder, Camera camera)
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Looks up the CameraInfo by the holder's cameraId, not its hash.
        Camera.getCameraInfo(cameraHolder.cameraId, cameraInfo);

        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // front camera: compensate for the mirror
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            // Example: a back sensor at 90 on a display rotated 90 gives (90 - 90 + 360) % 360 =
            // 0. A front sensor at 270 with no display rotation gives (360 - 270) % 360 = 90.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        Log.e("nubo.CameraManager", "setCameraDisplayOrientation. result: " + result + ", rotation: " + rotation + ", degrees: " + degrees + ", info.orientation: " + cameraInfo.orientation + ", info.facing: " + cameraInfo.facing);

        camera.setDisplayOrientation(result);
        // Stored for later use by code that reads the holder.
        cameraHolder.rotation = result;
    }

    /**
     * Applies the given degrees unchanged and marks the holder started; exceptions from
     * setDisplayOrientation are not caught here and reach the caller.
     */
    public final void setOrientation(int cameraHash, int degrees)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "setOrientation. Error: cannot find camera");
            return;
        }
        Log.e("nubo.CameraManager", "setOrientation. degrees: " + degrees + ", cameraHash: " + cameraHash);
        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;

        // The platform accepts only 0, 90, 180 or 270 here.
        camera.setDisplayOrientation(degrees);
        cameraHolder.started = true;
        cameraHolder.rotation = degrees;
    }

    /**
     * Parses a semicolon-separated key=value string, the form flatten produces, and copies over
     * only the values that differ. The last step always sets the preview format. All changes are
     * applied in one setParameters call, which rejects the whole set if any value is unsupported;
     * that error is logged.
     */
    public final void setParameters(String parametersString, int cameraHash)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        android.hardware.Camera camera = ((CameraHolder)this.cameras.get(cameraHash)).camera;
        Log.e("nubo.CameraManager", "setParameters. cameraHash: " + cameraHash + ", parameters: " + parametersString);
        try
        {
            Camera.Parameters parameters = camera.getParameters();
            // Splitting on ';' keeps values containing commas, such as lists and ranges, intact.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
            new HashMap<>();
            splitter.setString(parametersString);
            for (String entry : splitter)
            {
                int separatorIndex = entry.indexOf('=');
                // Entries without '=' are skipped.
                if (separatorIndex == -1) {
                    continue;
                }
                String key = entry.substring(0, separatorIndex);
                String value = entry.substring(separatorIndex + 1);

                // A null here means the camera lacks the key, and such keys are never set.
                String currentValue = parameters.get(key);
                // read-only or device-specific keys are never copied
                if ((key.equals("zoom-ratios")) || (key.equals("video-stabilization-supported")) || (key.equals("video-frame-format")) || (key.equals("max-num-metering-areas")) || (key.equals("max-num-detected-faces-hw")) || (key.equals("focus-distances")) || (key.equals("metering-areas")) || (key.equals("jpeg-thumbnail-width")) || (key.equals("jpeg-thumbnail-height")) || (key.equals("jpeg-thumbnail-quality")) || (key.equals("jpeg-quality")) || (key.equals("jpeg-thumbnail-size")) || (key.equals("jpeg-thumbnail-size-values")));
                else if ((currentValue != null) && (!currentValue.equals(value)))
                {
                    // Keys ending in -values list capabilities and are logged, never copied.
                    if (key.endsWith("-values"))
                    {
                        Log.e("nubo.CameraManager", "Ignore set param " + key + "=" + value);
                    }
                    else
                    {
                        // When the camera lists the allowed values, the new value must appear in
                        // that list, checked by a plain substring search; keys without a list are
                        // set as given.
                        String supportedValues = parameters.get(key + "-values");
                        if (supportedValues != null)
                        {
                            if (supportedValues.indexOf(value) == -1)
                            {
                                continue;
                            }
                            Log.e("nubo.CameraManager", "Set new param (its supported in values)" + key + "=" + value);
                        }
                        else
                        {
                            Log.e("nubo.CameraManager", "Set new param " + key + "=" + value);
                        }
                        // Example: "flash-mode=on" against flash-mode-values "off,auto,on,torch"
                        // passes and is set.
                        parameters.set(key, value);
                    }
                }
            }
            // JPEG previews are used whenever the camera lists them, and NV21 otherwise.
            if (parameters.getSupportedPreviewFormats().indexOf(Integer.valueOf(ImageFormat.JPEG)) != -1)
            {
                Log.e("nubo.CameraManager", "setParameters. JPEG format supported");

                parameters.setPreviewFormat(ImageFormat.JPEG);
            }
            else
            {
                Log.e("nubo.CameraManager", "setParameters. JPEG format not supported. using NV21");
                parameters.setPreviewFormat(ImageFormat.NV21);
            }
            // Camera.setParameters throws a RuntimeException for an invalid or unsupported value,
            // and then none of the collected changes apply.
            camera.setParameters(parameters);
        }
        catch (Exception e)
        {
            Log.e("nubo.CameraManager", "setParameters error", e);
        }
    }

    /**
     * Requests a JPEG capture; only the JPEG callback is given, and PictureSaver receives the data
     * with the camera hash and process. The platform requires a running preview, such as the one
     * setPreviewCallback starts. Exceptions from takePicture are not caught here.
     */
    public final void takePicture(Context context, int cameraHash, int cameraProcess)
    {
        CameraHolder cameraHolder = waitForCamera(cameraHash);
        if (cameraHolder == null)
        {
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        ((CameraHolder)cameras.get(cameraHash)).camera.takePicture(null, null, null, new PictureSaver(this, context, cameraHash, cameraProcess));
    }

    /**
     * Tries to send the whole file directly to the camera's process as command 63, and uploads it
     * through CameraPhotoUploadTask when that is not possible. Direct sending needs revision 350
     * or above, a positive hash, a known holder, a channel and a readable file.
     */
    public final void uploadPicture(Context context, boolean isCameraPhoto, int cameraHash, int cameraProcess, String filePath)
    {
        Log.v("nubo.CameraManager", "Uploading... pathToFile = " + filePath);
        if ((ClientApp.getCachedRevision() >= 350) && (cameraHash > 0))
        {
            Log.v("nubo.CameraManager", "trySendPhotoDirectly cameraHash = " + cameraHash + ", cameraProcess = " + cameraProcess);
            // A plain map lookup here, with no waiting as in waitForCamera.
            CameraHolder cameraHolder = (CameraHolder)cameras.get(cameraHash);
            if (cameraHolder == null) {
                Log.v("nubo.CameraManager", "trySendPhotoDirectly  CameraObj not found");
            }
            else
            {
                GatewaySocketThread channel = NuboClientActivity.getChannel(cameraProcess, 3, cameraHolder.cameraId);
                if (channel == null) {
                    CameraLogBuilder.logValue(new StringBuilder("uploadPicture. Channel not found for process: ").append(cameraHolder.process).append(", cameraId: "), cameraHolder.cameraId, "nubo.CameraManager");
                } else {
                    byte[] fileData;
                    try {
                        File file = new File(filePath);
                        // The whole file is read into one array, with its length cast to int.
                        int fileLength = (int)file.length();

                        fileData = new byte[fileLength];
                        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
                        reader.read(fileData, 0, fileLength);
                        reader.close();
                    } catch (Exception e) {
                        Log.e("nubo.CameraManager", "readFilePath error. File: " + filePath, e);
                        fileData = null;
                    }
                    // A null result from a read failure falls through to the upload path.
                    if (fileData != null)
                    {
                        // The target process comes from the holder, not from the cameraProcess
                        // argument.
                        channel.streamMgr.sendCmd((byte)63, cameraHolder.process, Integer.valueOf(cameraHolder.cameraHash), Integer.valueOf(6), fileData);
                        Log.v("nubo.CameraManager", "trySendPhotoDirectly. Sent " + fileData.length + " bytes");
                        return;
                    }
                    Log.e("nubo.CameraManager", "uploadPicture. Read file error");
                }
            }
        }
        // direct sending was not possible: upload through the upload task
        new Handler();
        String email;
        // The account id comes from provisioning when running with the service, and from the
        // virtual email otherwise.
        if (NuboParams.withService) {
            email = NuboParams.getProvisioningUserId();
        } else {
            email = NuboParams.getInstance().getVirtualEmail();
        }
        String apiUrl = ApiUrls.generateProvisioningUrl(email, NuboParams.getInstance().getStoredDeviceId(), ClientApp.productVersion, "");

        // The hash and process are passed to the task along with the path and the isCameraPhoto
        // flag.
        new CameraPhotoUploadTask(context, apiUrl, filePath, isCameraPhoto, cameraHash, cameraProcess).execute(new String[0]);
    }

    /**
     * Returns a new array of eleven null entries; its length does not follow the device's camera
     * count.
     */
    public static CameraInfoHolder[] createCameraInfoArray()
    {
        return new CameraInfoHolder[11];
    }
}
