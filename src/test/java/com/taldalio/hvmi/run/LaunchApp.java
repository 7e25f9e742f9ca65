package com.taldalio.hvmi.run;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a launcher does, with Robolectric as the host ({@link Host}), and prints the screen that
 * shows with its view tree whenever it changes. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=LaunchApp} (options: -Dlaunch.seconds=N, 0 = until stopped; -Dlaunch.png=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("launch.seconds", 10);
        long end = seconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
        Host host = Host.launch();
        host.verbose = true;
        String shown = "";
        while (System.currentTimeMillis() < end && host.current() != null) {
            host.run(100);
            String screen = host.describe();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println(screen);
            }
        }
        String png = System.getProperty("launch.png", "");
        if (!png.isEmpty() && host.current() != null) {
            View root = host.current().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launch] wrote " + png + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
