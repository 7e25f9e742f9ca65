package app.client.support2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;

import app.ui.WallpaperManager;

import com.taldalio.api.ClientApp;
import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.SecurityProvider;
import com.taldalio.login.BiometricLogin;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.OTPForm;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

/**
 * Screen navigation and small device utilities shared by the login screens, the session and the
 * management calls.
 */
public final class GeneralUtils {
    private static final String TAG = "nubo.GeneralUtils";

    /** Holds the default TLS context; created on first use. */
    private static SecurityProvider securityProvider;

    private GeneralUtils() {
    }

    /**
     * The class to open for a screen: the host app may replace a screen with its own activity
     * through the "customActivities" start parameter (screen class -> replacement class).
     */
    private static Class<?> resolveScreen(Class<?> cls) {
        ClientApp app = ClientApp.instance;
        if (app != null && app.customActivities != null) {
            Object custom = app.customActivities.get(cls);
            if (custom instanceof Class) {
                return (Class<?>) custom;
            }
        }
        return cls;
    }

    /**
     * Opens the given screen on top of the current one. The current activity is not finished.
     */
    public static void openScreen(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, resolveScreen(cls));
        activity.startActivity(intent);
    }

    /**
     * Starts the given activity with optional extras. With newTask, or when the context is not an
     * Activity, the activity starts in a new task.
     */
    public static void launchActivity(Context context, Class<?> cls, Bundle extras, boolean newTask) {
        Intent intent = new Intent(context, resolveScreen(cls));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the error screen showing the given message (ErrorActivity reads ERROR_MESSAGE).
     */
    public static void showErrorScreen(Activity activity, String message) {
        Log.e(TAG, "showErrorScreen: " + message);
        Intent intent = new Intent(activity, resolveScreen(ErrorActivity.class));
        intent.putExtra("ERROR_MESSAGE", message);
        activity.startActivity(intent);
    }

    /**
     * Opens the second-factor screen for the given second factor type ("otp", "fido" and their
     * "ssenstone_" variants); with any other type the authentication process goes on at once.
     */
    public static void startSecondFactor(Activity activity, String authMode, String trId) {
        Class<?> screen = null;
        if (authMode != null && authMode.endsWith("otp")) {
            screen = OTPForm.class;
        } else if (authMode != null && authMode.endsWith("fido")) {
            screen = BiometricLogin.class;
        }
        if (screen == null) {
            LoginController.getInstance().nuboAuthProcess(activity);
            return;
        }
        Intent intent = new Intent(activity, resolveScreen(screen));
        intent.putExtra("trId", trId);
        activity.startActivity(intent);
    }

    /**
     * Sets the current wallpaper as the background of a screen's root view.
     */
    public static void setScreenBackground(View view) {
        if (view == null) {
            return;
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        Bitmap wallpaper = WallpaperManager.getInstance(view.getContext().getApplicationContext()).getWallpaper(metrics);
        if (wallpaper != null) {
            view.setBackground(new BitmapDrawable(view.getResources(), wallpaper));
        }
    }

    /**
     * Device name as shown to the management server, e.g. "Google Pixel 7".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The first IPv4 address of the device that is not a loopback address, or "" when there is
     * none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpAddress failed", e);
        }
        return "";
    }

    /**
     * HMAC-SHA256 of the value, keyed with the device id, as lowercase hex. Sent as the signature
     * of activation requests.
     */
    public static String computeHmacSignature(String value, String deviceId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = (deviceId == null ? "" : deviceId).getBytes("UTF-8");
            if (key.length == 0) {
                // an empty key is not allowed by SecretKeySpec
                key = new byte[1];
            }
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] digest = mac.doFinal((value == null ? "" : value).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "computeHmacSignature failed", e);
            return "";
        }
    }

    /**
     * Returns an error text for an address that is not a valid email address, or "" when it is
     * valid.
     */
    public static String validateEmail(String email) {
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return "";
        }
        return ClientApp.getAppContext().getString(R.string.invalidEmail);
    }

    /**
     * True when the TLS socket's server certificates pass the pinning check (see
     * MgmtApiCall.verifySslPinning); a socket that is not TLS cannot pass.
     */
    public static boolean isSslPinningValid(Socket socket) {
        if (!(socket instanceof SSLSocket)) {
            return false;
        }
        try {
            Certificate[] serverCerts = ((SSLSocket) socket).getSession().getPeerCertificates();
            return MgmtApiCall.verifySslPinning(serverCerts);
        } catch (Exception e) {
            Log.e(TAG, "isSslPinningValid. could not get server certificates", e);
            return false;
        }
    }

    /**
     * The mobile data network type (TelephonyManager.NETWORK_TYPE_*), or NETWORK_TYPE_UNKNOWN when
     * it cannot be read.
     */
    public static int getNetworkType() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ClientApp.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getNetworkType();
            }
        } catch (Exception e) {
            Log.e(TAG, "getNetworkType failed", e);
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * The process-wide security provider holding the default TLS context.
     */
    public static synchronized SecurityProvider getSecurityProvider() {
        if (securityProvider == null) {
            securityProvider = new SecurityProvider();
        }
        return securityProvider;
    }
}
