/*
 * Picture callback that writes the captured bytes to a temporary file whose path is built from the
 * manager's tag. It then asks the manager to upload that path for the stored process and camera
 * ids, passing along the context given at construction.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;

import com.taldalio.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PictureSaver implements Camera.PictureCallback {
    private static final String TAG = "nubo.CameraManager";

    public final CameraManager manager;
    public final Context context;
    public final int processId;
    public final int cameraId;

    public PictureSaver(CameraManager cameraClient, Context context, int processId, int cameraId) {
        manager = cameraClient;
        this.context = context;
        this.processId = processId;
        this.cameraId = cameraId;
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        // The path is the manager's tag followed by "tmp.jpg", so every capture with the same tag
        // writes to the same file.
        String pathToFile = manager.tag + "tmp.jpg";
        StringBuilder sb = new StringBuilder("takePicture. pathToFile: ");
        sb.append(pathToFile)
                .append(" data size: ");
        CameraLogBuilder.logValue(sb, data.length, TAG);

        // Write failures are only logged; the upload call below runs either way.
        try {
            FileOutputStream fos = new FileOutputStream(pathToFile);
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "takePicture. Error saving file", e);
        } catch (IOException e) {
            Log.e(TAG, "takePicture. Error saving file", e);
        }

        manager.uploadPicture(context, false, processId, cameraId, pathToFile);
    }
}
