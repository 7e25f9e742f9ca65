package com.taldalio.hvmi.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way a launcher does, with Robolectric as the host: builds the MAIN/LAUNCHER activity of the
 * manifest, keeps the main looper running, follows each activity the app starts, and prints the screen that shows
 * with its view tree whenever it changes. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=LaunchApp} (options: -Dlaunch.seconds=N, 0 = until stopped; -Dlaunch.png=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        String launcher = found.get(0).activityInfo.name;
        System.out.println("[launch] " + app.getPackageName() + " -> " + launcher);
        main.setClassName(app, launcher).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(build(launcher, main));
        long seconds = Long.getLong("launch.seconds", 10);
        long end = seconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("[launch] outside the app: " + next);
                    continue;
                }
                System.out.println("[launch] startActivity -> " + next.getComponent().getClassName());
                stack.peek().pause().stop();
                stack.push(build(next.getComponent().getClassName(), next));
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                System.out.println("[launch] finished " + stack.peek().get().getClass().getName());
                stack.pop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            if (stack.isEmpty()) {
                break;
            }
            String screen = describe(stack.peek().get());
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println(screen);
            }
        }
        String png = System.getProperty("launch.png", "");
        if (!png.isEmpty() && !stack.isEmpty()) {
            View root = stack.peek().get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launch] wrote " + png + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    private static ActivityController<? extends Activity> build(String name, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("[screen] ---- " + activity.getClass().getName() + " ----\n");
        tree(activity.getWindow().getDecorView(), 0, out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("[dialog] ").append(dialog.getClass().getName()).append('\n');
                tree(dialog.getWindow().getDecorView(), 1, out);
            }
        }
        return out.toString();
    }

    private static void tree(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                out.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
