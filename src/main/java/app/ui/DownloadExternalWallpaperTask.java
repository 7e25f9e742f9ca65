/*
 * Downloads a wallpaper image from the management server on a background thread, caches it as a
 * PNG in the app's "wallpapers" cache folder, and stores a screen-scaled copy in
 * WallpaperManager.externalWallpaper. params[0] is a path appended to the management URL, and its
 * last segment names the cached file. The server is contacted only when no cached file of that
 * name exists. onPostExecute then writes type -1, resource -1 and the resource name to the
 * "wallpaper" preferences and to the matching static fields, whatever the download did.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class DownloadExternalWallpaperTask extends AsyncTask<String, Integer, Long> {
    public final WallpaperManager host;

    public DownloadExternalWallpaperTask( WallpaperManager wm )
    {
        super();
        host = wm;
    }

    @Override
    public final Long doInBackground(String[] params) {
        // The name is stored in the static field at once because onPostExecute reads it back from
        // there, not from params.
        String resourceName = params[0];
        WallpaperManager.wallpaperResourceName = resourceName;

        try {
            // Example: "/img/sea.png" gives "sea.png". With no '/', lastIndexOf returns -1 and the
            // whole name is used.
            String fileName = resourceName.substring(resourceName.lastIndexOf("/")+1);
            String url = NuboParams.getInstance().getMgmtUrl() + WallpaperManager.wallpaperResourceName;
            Log.d("WallpaperManager", "DownloadExternalWallpaperTask. url: " + url);

            // check if the file already exists in the cache wallpapers folder
            // if yes, then nothing to do
            File wallpapersCache = new File(host.context.getCacheDir() + "/wallpapers");
            if (!wallpapersCache.exists()) {
                // The result is only logged. A failure shows up later as an exception when the
                // file is written.
                boolean success = wallpapersCache.mkdirs();
                Log.d("WallpaperManager", success ?
                        "getBitmapFromClient. creating wallpapers folder succedded" :
                        "getBitmapFromClient. creating wallpapers folder failed");
            }

            File wallpaperFile = new File(wallpapersCache, fileName);
            // When the file is already cached, the task loads nothing into externalWallpaper.
            if (!wallpaperFile.exists()) {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(url).openConnection();

                Bitmap bitmap = null;

                try {
                    // Any response other than HTTP_OK, or a timeout exception, leaves the bitmap null.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(6000);
                    // A timeout or connection error thrown here goes through the finally block to
                    // the outer IOException catch, which skips both the cache write and the
                    // fallback.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = new BufferedInputStream(connection.getInputStream());
                        try {
                            // An OutOfMemoryError leaves bitmap null, so the else branch below
                            // runs.
                            bitmap = BitmapFactory.decodeStream(is);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }

                } finally {
                    connection.disconnect();
                }

                // got wallpaper, so update the cache
                if (bitmap != null) {
                    FileOutputStream out = new FileOutputStream(wallpaperFile);
                    try {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    // The full-size bitmap goes to disk, and only the screen-scaled copy is
                    // published.
                    WallpaperManager.externalWallpaper = host.scaleToScreen(bitmap);

                } else {
                    // no wallpaper got from server, so get the cache wallpaper
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(wallpaperFile);
                    } catch (FileNotFoundException e) {
                        Log.e("nubo.Debugger", "getBitmapFromClient. FileNotFoundException. " +
                                e.getMessage());
                    }

                    try {
                        bitmap = BitmapFactory.decodeStream(fis);
                        WallpaperManager.externalWallpaper = host.scaleToScreen(bitmap);

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (MalformedURLException e) {
            Log.e( "nubo.Debugger", "MalformedURLException", e );
        } catch (FileNotFoundException e) {
            Log.e( "nubo.Debugger", "FileNotFoundException", e );
        } catch (IOException e) {
            Log.e( "nubo.Debugger", "IOException", e );
        }

        // Always 0. onPostExecute ignores it and runs even when the download failed.
        return 0L;
    }

    @Override
    public final void onProgressUpdate(Integer[] values) {
    }

    @Override
    public final void onPostExecute(Long result) {
        Log.i( "nubo.Debugger", "DownloadExternalWallpaperTask.onPostExecute" );
        // set the shared preferences to hold the wallpaper resource names

        String resourceName = WallpaperManager.wallpaperResourceName;
        SharedPreferences preferences = host.context.getSharedPreferences(
                "wallpaper", Context.MODE_PRIVATE );
        preferences.edit().putInt( "type", -1)
                .putInt( "resource", -1)
                .putString( "resource_name", resourceName ).commit();
        WallpaperManager.wallpaperType = -1;
        WallpaperManager.wallpaperResource = -1;
        WallpaperManager.wallpaperResourceName = resourceName;
    }
}
