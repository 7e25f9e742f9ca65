package com.taldalio.hvmi.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the app under Robolectric, as a device does it: starts the MAIN/LAUNCHER activity of
 * the manifest, runs the main looper alongside real time (the app's network threads run for real), starts each
 * activity the app starts and drops each one that finishes, and answers the system's permission dialog the way
 * {@link #allowPermissions} says. Used by the launcher and by the tests that run a job from the start.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public boolean allowPermissions = true;
    public boolean verbose;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Starts the launcher activity of the manifest. */
    public static Host launch() {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(host.app, found.get(0).activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        host.start(main);
        return host;
    }

    /** Starts an activity as the system does for an intent sent to the app (e.g. a notification tap). */
    public void start(Intent intent) {
        log("[launch] start " + intent.getComponent().getClassName());
        // As on a device: the shown activity pauses, the new one starts and shows, then the old one stops.
        ActivityController<? extends Activity> previous = stack.peek();
        boolean shown = previous != null && previous.get().isResumed();
        if (shown) {
            previous.pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        stack.push(controller);
        // As on a device, an activity that finishes itself in onCreate is never started or resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        if (shown) {
            previous.stop();
        }
    }

    /** Runs the main looper for about ms milliseconds of real and looper time, following the app's activities. */
    public void run(long ms) {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
            follow();
        }
    }

    /** Runs until the shown activity is of the given class, or fails after timeoutMs. */
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Activity shown = current();
            if (cls.isInstance(shown) && !shown.isFinishing()) {
                return cls.cast(shown);
            }
            run(50);
        }
        throw new AssertionError("expected " + cls.getName() + " but the screen is\n" + describe());
    }

    /** The user leaves the app (home key): the activity on top is paused and stopped. */
    public void toBackground() {
        log("[launch] the app goes to the background");
        stack.peek().pause().stop();
    }

    /** The user comes back to the app: the activity on top is restarted and resumed. */
    public void toForeground() {
        log("[launch] the app comes back to the front");
        stack.peek().restart().resume();
    }

    /** The activity on top, or null when every activity finished. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                answerPermissions(current());
            } else if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                log("[launch] outside the app: " + next);
            } else {
                start(next);
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            log("[launch] finished " + stack.peek().get().getClass().getName());
            // As on a device, a shown activity that finishes is paused and stopped before it is destroyed.
            if (stack.peek().get().isResumed()) {
                stack.peek().pause().stop();
            }
            stack.pop().destroy();
            if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                stack.peek().restart().resume();
            }
        }
        // Activities below the top that finished (after starting the next one; already stopped) are destroyed too.
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> below = it.next();
            if (below.get().isFinishing()) {
                log("[launch] finished " + below.get().getClass().getName());
                it.remove();
                below.destroy();
            }
        }
    }

    /** The user answers the system's permission dialog for what the activity asked. */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        log("[launch] the user " + (allowPermissions ? "allows " : "denies ") + String.join(", ", request.requestedPermissions));
        int[] results = new int[request.requestedPermissions.length];
        if (allowPermissions) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The shown activity with its visible view tree, and each dialog that shows. */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "[screen] none\n";
        }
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

    private void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
