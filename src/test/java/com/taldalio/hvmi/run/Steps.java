package com.taldalio.hvmi.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldalio.client.NuboClientActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.MgmtStandIn;

/**
 * What a person does, for the launcher: steps on the shown screen (by the views' id names) and outside the app
 * (through the management stand-in), given as one string, separated by ';' (-Dlaunch.steps):
 * <pre>
 * wait SCREEN             until the shown activity's simple name is SCREEN (30 s)
 * click ID                taps the view (in the activity or a shown dialog)
 * type ID TEXT            types TEXT into the field (replacing its text)
 * keys TEXT               types TEXT on the keyboard, into the focused field (focus moves as the app moves it)
 * key NAME                presses and releases the key KEYCODE_NAME (e.g. DEL) on the shown screen
 * pick ID TEXT            picks the suggestion TEXT of the auto-complete field, or the entry TEXT of the spinner
 * press ID MS             holds a finger on the view for MS milliseconds
 * back                    the back key
 * open                    opens the app from the launcher again
 * network wifi|mobile|none  the device's network changes, and the system broadcasts it (none names no network)
 * run MS                  lets the app run
 * approve EMAIL           follows the activation link mailed to EMAIL
 * mgmt METHOD ARG...      what the server's admin does: a public method of MgmtStandIn
 * passcode CODE           taps CODE on the passcode screen's keypad, then OK
 * session                 until the session shows the gateway's window (30 s)
 * </pre>
 * In arguments, ${mgmt} is the stand-in's URL and ${sms:PHONE_OR_EMAIL} the last code it texted.
 */
public final class Steps {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(mgmt|sms:[^}]*)\\}");

    /** Lets the app run for about ms milliseconds (the launcher prints the screens meanwhile). */
    public interface Runner {
        void run(long ms);
    }

    private final Host host;
    private final MgmtStandIn mgmt;
    private final Runner runner;

    public Steps(Host host, MgmtStandIn mgmt, Runner runner) {
        this.host = host;
        this.mgmt = mgmt;
        this.runner = runner;
    }

    /** Performs the steps of the script in order. */
    public void perform(String script) throws Exception {
        for (String step : script.split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("[step] " + step.trim());
                one(step.trim());
                runner.run(100);
            }
        }
    }

    private void one(String step) throws Exception {
        String[] w = step.split("\\s+", 3);
        String arg = w.length > 1 ? expand(w[1]) : "";
        String rest = w.length > 2 ? expand(w[2]) : "";
        switch (w[0]) {
            case "wait":
                long end = System.currentTimeMillis() + 30000;
                while (host.current() == null || !host.current().getClass().getSimpleName().equals(arg)) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("expected " + arg + " but the screen is\n" + host.describe());
                    }
                    runner.run(100);
                }
                break;
            case "click":
                view(arg).performClick();
                break;
            case "type":
                ((TextView) view(arg)).setText(rest);
                break;
            case "keys":
                keys(host.current(), arg + (rest.isEmpty() ? "" : " " + rest));
                break;
            case "key":
                key(host.current(), KeyEvent.keyCodeFromString("KEYCODE_" + arg));
                break;
            case "pick":
                if (view(arg) instanceof Spinner) {
                    pick((Spinner) view(arg), rest);
                } else {
                    pick((AutoCompleteTextView) view(arg), rest);
                }
                break;
            case "press":
                press(view(arg), Long.parseLong(rest));
                break;
            case "open":
                Activation.reopen(host);
                break;
            case "network":
                network(arg);
                break;
            case "back":
                host.current().onBackPressed();
                break;
            case "run":
                runner.run(Long.parseLong(arg));
                break;
            case "approve":
                if (!mgmt.approveActivation(arg)) {
                    throw new AssertionError("no activation link is pending for " + arg);
                }
                break;
            case "mgmt":
                admin(arg, rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                break;
            case "passcode":
                Session.enterPasscode(host, arg);
                break;
            case "session":
                Session.awaitShown(host, host.waitFor(NuboClientActivity.class, 15000));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private String expand(String s) {
        Matcher m = VARIABLE.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = name.equals("mgmt") ? mgmt.url() : mgmt.lastSmsCode(name.substring(4));
            if (value == null) {
                throw new AssertionError("the stand-in texted no code to " + name.substring(4));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The view with this id name in the shown activity, else in a shown dialog. */
    private View view(String idName) {
        Activity activity = host.current();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View found = id == 0 ? null : activity.findViewById(id);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (found == null && id != 0 && dialog.isShowing()) {
                found = dialog.findViewById(id);
            }
        }
        if (found == null) {
            throw new AssertionError("no view #" + idName + " on the screen\n" + host.describe());
        }
        return found;
    }

    private void admin(String method, String[] args) throws Exception {
        for (Method m : MgmtStandIn.class.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    values[i] = type == int.class ? (Object) Integer.valueOf(args[i])
                            : type == boolean.class ? (Object) Boolean.valueOf(args[i])
                            : args[i].equals("null") ? null : args[i];
                }
                System.out.println("[step] stand-in: " + m.getName() + " -> " + m.invoke(mgmt, values));
                return;
            }
        }
        throw new IllegalArgumentException("MgmtStandIn has no method " + method + " with " + args.length + " arguments");
    }

    /** Types text on the keyboard: each character goes into the field that has the focus at that moment. */
    public static void keys(Activity activity, String text) {
        for (char c : text.toCharArray()) {
            View focused = focused(activity.getWindow().getDecorView());
            if (!(focused instanceof TextView)) {
                throw new AssertionError("no field has the focus on " + activity.getClass().getSimpleName());
            }
            ((TextView) focused).append(String.valueOf(c));
        }
    }

    /** One press of the key, as the keyboard sends it: down, then up. */
    public static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void network(String kind) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (kind.equals("none")) {
            shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        } else {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true);
            shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        }
        host.app.sendBroadcast(change);
    }

    private static View focused(View view) {
        if (view.isFocused()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = focused(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a suggestion the auto-complete field offers for its text, as a tap on the list item does. */
    public static void pick(AutoCompleteTextView field, String suggestion) {
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (suggestion.equals(String.valueOf(adapter.getItem(i)))) {
                field.showDropDown();
                shadowOf(Looper.getMainLooper()).idle();
                ListView list;
                try {
                    Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
                    popup.setAccessible(true);
                    list = ((ListPopupWindow) popup.get(field)).getListView();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("\"" + suggestion + "\" is not among the " + adapter.getCount() + " suggestions for \"" + field.getText() + "\"");
    }

    /** Picks the spinner's entry TEXT, as a choice in its list does. */
    public static void pick(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("\"" + entry + "\" is not among the spinner's " + spinner.getCount() + " entries");
    }

    /** Holds a finger on the view for ms milliseconds of looper time, then lifts it. */
    public static void press(View view, long ms) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
