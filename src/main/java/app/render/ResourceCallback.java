/*
 * Handles the management server's JSON reply to a resource request. On success it Base64-decodes
 * the file content, writes it to the given file, decodes that file into a Bitmap and stores it in
 * the owner's global resource cache under the reply's file name. Results go through shared
 * one-element arrays: status[0] becomes 0 on a failure reply, 1 on a stored bitmap, or 10.
 * pending[0] is set to 0 with a notify on DrawCommandReader.waitLock so a waiting thread can
 * continue.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceCallback extends MgmtApiCall {
    public final DrawCommandReader owner;
    public final int[] status;
    public final File file;
    public final int[] pending;

    public ResourceCallback(final DrawCommandReader handle, final String url
                            , final int[] result, final File file, final int[] pending) {
        super(false, url, null, false);
        owner = handle;
        status = result;
        this.file = file;
        this.pending = pending;
    }

    @Override
    public final void callback(final JSONObject json) {
        try {
            // Thread.interrupted clears the flag, so after this early return the check in finally
            // sees only a new interrupt and the waiter is still released.
            if (Thread.interrupted()) {
                Log.e("nubo.VWEInputStream", "getResourceFromMGMT: task was interrupted(1)");
                return;
            }

            if (json != null) {
                final int status = json.getInt("status");
                // A status that ParamValidator rejects is logged and leaves status[0] untouched;
                // the finally block still releases the waiter.
                if (!ParamValidator.checkStatus(status)) {
                    Log.e("nubo.VWEInputStream", "status param is not valid");
                    return;
                }
                switch (status) {
                    case 1: {
                        final String errorDesc = json.getString("message");
                        // Status 1 is a failure reply: status[0] becomes 0 and the server message
                        // is only logged.
                        this.status[0] = 0;
                        Log.e("nubo.VWEInputStream", "getResourceFromMGMT: Failed to reach resource = " + errorDesc);
                        break;
                    }
                    case 0: {
                        final String resName = json.getString("fileName");
                        // An empty file name or missing content leaves status[0] unchanged;
                        // optString gives an empty string when fileContent is absent.
                        if (!resName.isEmpty()) {
                            final String fileContent = json.optString("fileContent");
                            if(!fileContent.isEmpty()) {
                                final byte[] content;
                                // With the default management URL the content is URL-safe Base64
                                // without padding or line wraps; otherwise the standard alphabet
                                // is used. Malformed input throws IllegalArgumentException, which
                                // is caught below.
                                if (NuboParams.defaultMgmtUrl) {
                                    content = Base64.decode(fileContent, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                                } else {
                                    content = Base64.decode(fileContent, Base64.DEFAULT);
                                }
                                if (content != null) {
                                    final FileOutputStream out = new FileOutputStream(file);
                                    try {
                                        out.write(content);
                                    } finally {
                                        // The stream is closed and the file decoded in finally, so
                                        // decoding is tried even if the write throws, before the
                                        // IOException propagates.
                                        out.close();
                                        final Bitmap resource = BitmapFactory.decodeFile(file.getPath());
                                        if (resource != null) {
                                            owner.globalResCache.put(resName, resource);
                                            // Success is reported only for a bitmap that decoded.
                                            this.status[0] = 1;
                                        } else {
                                            Log.e("nubo.VWEInputStream", "getResourceFromMGMT: resource = null");
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 10:
                        // Status 10 is copied straight into status[0] for the caller to act on.
                        this.status[0] = 10;
                        break;
                    default:
                        Log.e("nubo.VWEInputStream", "getResourceFromMGMT undefined status : " + status);
                        break;
                }
            }
        }catch (final JSONException e){
            Log.e("nubo.VWEInputStream", "getResourceFromMGMT JSONException!!!", e);
        }catch (final FileNotFoundException e){
            Log.e("nubo.VWEInputStream", "getResourceFromMGMT FileNotFoundException!!!", e);
            e.printStackTrace();
        }catch (final IOException e){
            Log.e("nubo.VWEInputStream", "getResourceFromMGMT IOException!!!", e);
            e.printStackTrace();
        }catch (final IllegalArgumentException e){
            Log.e("nubo.VWEInputStream", "getResourceFromMGMT IllegalArgumentException!!!", e);
        }finally {
            // If the thread was interrupted during handling, pending[0] is left as it was and no
            // notify is sent.
            if (Thread.interrupted()) {
                Log.e("nubo.VWEInputStream", "getResourceFromMGMT: task was interrupted(2)");
                return;
            }
            // pending[0] is cleared while holding the lock that is notified, so a waiter that
            // checks pending[0] under waitLock cannot miss the change.
            synchronized (DrawCommandReader.waitLock) {
                pending[0] = 0;
                DrawCommandReader.waitLock.notify();
            }
        }

    }
}
