/*
 * Receives the legacy camera's callbacks for preview frames, errors, faces, zoom and focus, and
 * forwards each to the process that owns that camera. Each handler first maps the Camera object
 * back to its CameraHolder by scanning the manager's camera table and returns silently if none
 * matches. It then looks up that holder's camera channel by process and camera id and sends a
 * command tagged with the process and the camera hash. A missing channel is logged and the event
 * dropped. Preview frames are re-encoded to JPEG, rotated if the holder asks for it, and sent
 * under their own signal.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.client.support.GatewaySocketThread;

import java.io.ByteArrayOutputStream;

/**
 * One object implements all six callback interfaces, so handlers tell cameras apart only through
 * the Camera argument.
 */
public final class CameraCallbacks implements
        Camera.PreviewCallback,
        Camera.ErrorCallback,
        Camera.FaceDetectionListener,
        Camera.OnZoomChangeListener,
        Camera.AutoFocusMoveCallback,
        Camera.AutoFocusCallback
{
    private static final String TAG = "nubo.CameraManager";

    /**
     * Supplies the cameras table that findHolder scans on every callback.
     */
    public final CameraManager manager;

    public CameraCallbacks(CameraManager cameraManager) {
        manager = cameraManager;
    }


    /**
     * Linear scan comparing Camera objects by reference and skipping null slots; returns null when
     * no holder wraps this camera, and its cost grows with the number of stored cameras.
     */
    public final CameraHolder findHolder(Camera camera) {
        for (int i = 0, N = manager.cameras.size(); i < N; ++i) {
            CameraHolder holder = (CameraHolder) manager.cameras.valueAt(i);
            if (holder != null && holder.camera == camera) return holder;
        }
        return null;
    }

    /**
     * Reports the focus outcome as event 4. The channel is found by process and cameraId, while
     * the command names the camera by its hash.
     */
    @Override public final void onAutoFocus(boolean success, Camera camera) {
        CameraHolder holder = findHolder(camera);
        if (holder == null) return;

        StringBuilder sb = new StringBuilder("onAutoFocus. success: ");
        sb.append(success).append(", process: ");
        CameraLogBuilder.logValue(sb, holder.process, TAG);

        // channel type 3 is the camera channel
        GatewaySocketThread gate = NuboClientActivity.getChannel(holder.process, 3, holder.cameraId);
        // Without a channel there is nowhere to send, so the result is dropped after logging.
        if (gate == null) {
            sb = new StringBuilder("onAutoFocus. Channel not found for process: ");
            sb.append(holder.process)
                    .append(", cameraId: ");
            CameraLogBuilder.logValue(sb, holder.cameraId, TAG);
            return;
        }

        // signal 63: camera event, event 4: auto focus result
        gate.streamMgr.sendCmd(
                (byte) 63,
                holder.process,
                holder.cameraHash,
                4,
                success
        );
    }

    /**
     * Same path as onAutoFocus, but the payload says whether focus movement started or stopped.
     */
    @Override public final void onAutoFocusMoving(boolean start, Camera camera) {
        CameraHolder holder = findHolder(camera);
        if (holder == null) return;

        StringBuilder sb = new StringBuilder("onAutoFocusMoving. start: ");
        sb.append(start)
                .append(", process: ");
        CameraLogBuilder.logValue(sb, holder.process, TAG);

        GatewaySocketThread gate = NuboClientActivity.getChannel(holder.process, 3, holder.cameraId);
        if (gate == null) {
            sb = new StringBuilder("onAutoFocusMoving. Channel not found for process: ");
            sb.append(holder.process)
                    .append(", cameraId: ");
            CameraLogBuilder.logValue(sb, holder.cameraId, TAG);
            return;
        }

        // event 3: auto focus moving
        gate.streamMgr.sendCmd(
                (byte) 63,
                holder.process,
                holder.cameraHash,
                3,
                start
        );
    }

    /**
     * Forwards the platform error code unchanged as the event payload, after logging it with the
     * owning process.
     */
    @Override public final void onError(int error, Camera camera) {
        CameraHolder holder = findHolder(camera);
        if (holder == null) return;

        StringBuilder sb = new StringBuilder("onError. camera found. error: ");
        sb.append(error).append(", process: ");
        CameraLogBuilder.logValue(sb, holder.process, TAG);

        GatewaySocketThread gate = NuboClientActivity.getChannel(holder.process, 3, holder.cameraId);
        if (gate == null) {
            sb = new StringBuilder("onError. Channel not found for process: ");
            sb.append(holder.process)
                    .append(", cameraId: ");
            CameraLogBuilder.logValue(sb, holder.cameraId, TAG);
            return;
        }

        // event 1: camera error
        gate.streamMgr.sendCmd(
                (byte) 63,
                holder.process,
                holder.cameraHash,
                1,
                error
        );
    }

    /**
     * Packs the faces into a Bundle: a count under "faces" and one nested bundle per face under
     * "face_0", "face_1" and so on.
     */
    @Override public final void onFaceDetection(Camera.Face[] faces, Camera camera) {
        CameraHolder holder = findHolder(camera);
        if (holder == null) return;

        Bundle faceMap = new Bundle();
        // The array is read directly; an empty one yields a bundle holding only faces = 0.
        faceMap.putInt("faces", faces.length);
        for (int i = 0; i < faces.length; i++) {
            Bundle info = new Bundle();
            // The rectangle and each landmark point are optional per face and their keys are
            // simply left out when absent, so the receiver must treat missing keys as unavailable.
            if (faces[i].rect != null) {
                info.putInt("rect.left", faces[i].rect.left);
                info.putInt("rect.top", faces[i].rect.top);
                info.putInt("rect.right", faces[i].rect.right);
                info.putInt("rect.bottom", faces[i].rect.bottom);
            }
            // Score and id are written for every face, unlike the optional geometry above.
            info.putInt("score", faces[i].score);
            info.putInt("id", faces[i].id);
            if (faces[i].leftEye != null) {
                info.putInt("leftEye.x", faces[i].leftEye.x);
                info.putInt("leftEye.y", faces[i].leftEye.y);
            }
            if (faces[i].rightEye != null) {
                info.putInt("rightEye.x", faces[i].rightEye.x);
                info.putInt("rightEye.y", faces[i].rightEye.y);
            }
            if (faces[i].mouth != null) {
                info.putInt("mouth.x", faces[i].mouth.x);
                info.putInt("mouth.y", faces[i].mouth.y);
            }
            faceMap.putBundle("face_" + i, info);
        }

        // The bundle is built before this lookup, so it is discarded when no channel exists.
        GatewaySocketThread gate = NuboClientActivity.getChannel(holder.process, 3, holder.cameraId);
        if (gate == null) {
            StringBuilder sb = new StringBuilder("onFaceDetection. Channel not found for process: ");
            sb.append(holder.process)
                    .append(", cameraId: ");
            CameraLogBuilder.logValue(sb, holder.cameraId, TAG);
            return;
        }

        // event 5: faces detected
        gate.streamMgr.sendCmd(
                (byte) 63,
                holder.process,
                holder.cameraHash,
                5,
                faceMap
        );
    }
    /**
     * Converts the raw preview buffer into a JPEG, optionally rotates it, then streams it as
     * signal 62; any exception inside the try is logged so it does not propagate out of the
     * callback.
     */
    @Override public final void onPreviewFrame(byte[] bytes, Camera camera) {
        StringBuilder sb = new StringBuilder("onPreviewFrame. data length: ");
        CameraLogBuilder.logValue(sb, bytes.length, TAG);
        try {
            CameraHolder holder = findHolder(camera);
            if (holder == null) {
                return;
            }

            // Kept to name the camera in the outgoing frame command.
            int foundHash = holder.cameraHash;

            Log.e(TAG, "onPreviewFrame. camera found. foundHash: "
                    + foundHash + ", process: " + holder.process + " previewFormat: "
                    + camera.getParameters().getPreviewFormat());

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // Format and dimensions come from the current parameters and must match the buffer
            // layout; null strides let YuvImage compute default row strides.
            YuvImage image = new YuvImage(bytes, camera.getParameters().getPreviewFormat(), size.width, size.height, null);

            // The full-frame rectangle at quality 100 encodes the whole preview at maximum JPEG
            // quality, e.g. all of a 640×480 frame.
            Rect rectangle = new Rect(0, 0, size.width, size.height);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            image.compressToJpeg(rectangle, 100, outputStream);
            bytes = outputStream.toByteArray();
            Log.e(TAG, "onPreviewFrame. jpegBytes: "
                    + bytes.length + " size: " + size.width + " x " + size.height);

            // Rotation costs a decode, a rotated copy and a second JPEG encode; a zero rotation
            // skips all of it and sends the first JPEG.
            if (holder.rotation != 0) {
                Matrix matrix = new Matrix();
                // postRotate takes degrees, and createBitmap with filtering applies it; for 90 the
                // output swaps sides, e.g. 640×480 becomes 480×640.
                matrix.postRotate(holder.rotation);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap rotatedBitmap = Bitmap.createBitmap(decodedByte, 0, 0, decodedByte.getWidth(), decodedByte.getHeight(), matrix, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                bytes = stream.toByteArray();
                Log.e(TAG, "onPreviewFrame. jpegBytes after rotation: " + bytes.length);
            }

            // The channel is looked up only after the encoding work, so a missing channel wastes
            // that work but still returns cleanly.
            GatewaySocketThread gate = NuboClientActivity.getChannel(
                    holder.process, 3, holder.cameraId);
            if (gate == null) {
                Log.e(TAG, "onPreviewFrame. Channel not found for process: "
                        + holder.process + ", cameraId: " + holder.cameraId);
                return;
            }

            // signal 62: video frame
            gate.streamMgr.sendCmd((byte) 62, holder.process, foundHash, bytes);
        } catch (Exception e) {
            Log.e(TAG, "Error in onPreviewFrame", e);
        }
    }

    /**
     * Sends event 2 with both the zoom value and the stop flag; unlike the other handlers, nothing
     * is logged before the channel lookup.
     */
    @Override public final void onZoomChange(int value, boolean stop, Camera camera) {
        CameraHolder holder = findHolder(camera);
        if (holder == null) return;

        GatewaySocketThread gate = NuboClientActivity.getChannel(holder.process, 3, holder.cameraId);
        if (gate == null) {
            StringBuilder sb = new StringBuilder("onZoomChange. Channel not found for process: ");
            sb.append(holder.process)
                    .append(", cameraId: ");
            CameraLogBuilder.logValue(sb, holder.cameraId, TAG);
            return;
        }

        // event 2: zoom change
        gate.streamMgr.sendCmd(
                (byte) 63,
                holder.process,
                holder.cameraHash,
                2,
                value,
                stop
        );
    }

}
