package com.taldalio.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.karumi.dexter.Dexter;

import app.canvas.CanvasState;
import app.client.support.ActivityFinishTask;
import app.client.support.ActivityLock;
import app.client.support.ActivityPopRunnable;
import app.client.support.ActivityStateController;
import app.client.support.ActivityTouchListener;
import app.client.support.AddMenuToWindowRunnable;
import app.client.support.AddSecureFlagRunnable;
import app.client.support.AddViewRunnable;
import app.client.support.BiometricAuthTask;
import app.client.support.BiometricAuthenticator;
import app.client.support.ButtonLongClickListener;
import app.client.support.ClearSecureFlagRunnable;
import app.client.support.ClearViewsTask;
import app.client.support.ClientMaintenanceTask;
import app.client.support.CloseSocketTask;
import app.client.support.CloseSocketTask2;
import app.client.support.CloseWindowTask;
import app.client.support.ConnectionListener;
import app.client.support.ConnectionMonitor;
import app.client.support.ContactsSyncReceiver;
import app.client.support.ContainerLayout;
import app.client.support.DelayedFocusRunnable;
import app.client.support.DialogDismissRunnable;
import app.client.support.DialogDismissTask;
import app.client.support.DismissClickListener;
import app.client.support.DismissDialogRunnable;
import app.client.support.DismissPopupTask;
import app.client.support.ExitDialogListener;
import app.client.support.FingerprintAuthenticateTask;
import app.client.support.FocusRequestRunnable;
import app.client.support.GatewaySocketThread;
import app.client.support.GlobalLayoutKeyboardListener;
import app.client.support.HideImageTask;
import app.client.support.HideMenuRunnable;
import app.client.support.InputLinearLayout;
import app.client.support.LocationChangeListener;
import app.client.support.LocationPermissionListener;
import app.client.support.LocationPermissionListener2;
import app.client.support.LocationResultCallback;
import app.client.support.LocationSuccessListener;
import app.client.support.MainHandler;
import app.client.support.MediaCodecCommand;
import app.client.support.MenuListBinder;
import app.client.support.NetworkTestClickListener;
import app.client.support.NotificationReceiver;
import app.client.support.OrientationTask;
import app.client.support.PauseTask;
import app.client.support.PingTask;
import app.client.support.PopupShowRunnable;
import app.client.support.PushStackNodeTask;
import app.client.support.ReconnectionRunnable;
import app.client.support.RoundTripTimerTask;
import app.client.support.SessionClosedDialogTask;
import app.client.support.SessionTimeoutTask;
import app.client.support.ShowConnectionErrorTask;
import app.client.support.ShowMenuRunnable;
import app.client.support.ShowMenuWindowRunnable;
import app.client.support.SlidingPanelTask;
import app.client.support.StartSessionCallback;
import app.client.support.TouchDelegateExpander;
import app.client.support.ViewAddRunnable;
import app.client.support.ViewRemoveRunnable;
import app.client.support.WaitForHeightTask;
import app.client.support.WindowType;
import app.client.support2.GeneralUtils;
import app.client.support2.KeyboardHeightProvider;
import app.client.support2.ReconnectionManager;
import app.client.support2.ToastRunnable;
import app.contactsync.AccountSync;
import app.contactsync.StackManager;
import app.lorsatra.ClientPopupWindow;
import app.lorsatra.PanelDialog;
import app.lorsatra.PopupWindowHost;
import app.lorsatra.StackNode;
import app.lorsatra.StackNodeBitmap;
import app.lorsatra.WindowsStack;
import app.render.DrawCommandReader;
import app.render.NetworkStats;
import app.render.OutputStreamManager;
import app.ui.MenuBarManager;
import app.ui.MenuHideChecker;
import app.ui.NotificationAdapter;
import app.ui.NotificationIconUpdater;
import app.ui.NotificationPanel;
import app.ui.ScrollStateListener;
import app.ui.PlatformNotification;
import app.ui.UiContext;
import cache.CacheItem;
import cache.ItemCache;
import camera.CameraManager;
import camera.CameraOpenListener;
import camera.CameraPermissionListener;
import panel.ContentView;
import panel.KeyEventListener;
import panel.TextureViewPanel;
import sensors.OrientationListener;
import sensors.ReconnectionStore;
import surface.ClientSurfaceView;
import surface.LayoutUpdater;
import surface.SurfaceCreator;
import surface.SurfaceManager;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.client.SyncContacts.ContactsSyncAdapterService;
import com.taldalio.login.R;
import com.taldalio.media.AudioManager;
import com.taldalio.media.MediaDecoder;
import com.taldalio.media.MediaListeners;
import com.taldalio.media.MediaManager;
import com.taldalio.media.NuboAudioRecord;
import com.taldalio.media.NuboMediaPlayer;
import com.taldalio.opengl.GLThreadManager;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;
import com.taldalio.util.NuboAppCompatActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The remote session. It asks the management server for a session (/startsession), connects to the
 * gateway through GatewaySocketThread, shows the remote windows the gateway's commands create and
 * draw, and sends touch and key input back. The gateway commands are the handleCmdN methods; their
 * payload layouts are listed in docs/protocol.md.
 *
 * Threading: the handleCmdN methods run on the socket thread of their connection. Work on views is
 * handed to the UI thread and waited for (at most UI_WAIT_MS), so the commands of one connection
 * take effect in the order they arrive.
 */
public final class NuboClientActivity extends NuboAppCompatActivity implements KeyEventListener {

    private static final String TAG = "nubo.NuboClientActivity";

    /** Local broadcast of a notification for the session's notification panel (NotificationReceiver). */
    public static final String NOTIFICATION_ACTION = "com.taldalio.client.NOTIFICATION";

    // Client -> gateway commands sent by this class (docs/protocol.md).
    public static final byte CMD_PLAYER_LOGIN = 3;
    public static final byte CMD_CHANNEL_LOGIN = 5;
    public static final byte CMD_TOUCH = 19;
    public static final byte CMD_KEY = 22;
    public static final byte CMD_ROUND_TRIP = 24;
    public static final byte CMD_GL_RETURN = 30;
    public static final byte CMD_LOCATION = 33;
    public static final byte CMD_PICTURE_TAKEN = 37;
    public static final byte CMD_KEYBOARD_HEIGHT = 39;

    private static final long UI_WAIT_MS = 3000L;
    private static final long RENDER_WAIT_MS = 500L;
    private static final long PAUSE_CLOSE_DELAY_MS = 5000L;
    private static final long ROUND_TRIP_PERIOD_MS = 2000L;
    private static final long LOGIN_WATCHDOG_MS = 20000L;
    private static final long CONNECT_WATCHDOG_MS = 40000L;
    private static final long KEYBOARD_WAIT_MS = 2000L;
    private static final int CAMERA_IMAGE_REQUEST = 2000;
    private static final int CAMERA_VIDEO_REQUEST = 2001;

    // ---------------------------------------------------------------- static state

    public static NuboClientActivity instance;
    /** Display density: remote units x density = device pixels. */
    public static float density = 1.0f;
    /** Screen size in remote units (login and orientation command 9). */
    public static int screenWidth;
    public static int screenHeight;
    /** Notified by the panels after each drawn frame. */
    public static final Object renderLock = new Object();
    /** Notified when a dialog is dismissed or a panel's surface is destroyed. */
    public static final Object windowGoneLock = new Object();
    /** Guards the keyboard height measurement (keyboardHeight, keyboardWaiting). */
    public static final Object keyboardLock = new Object();
    /** Notified by a popup that cannot be shown for lack of a size. */
    public static final ActivityLock graphicsLock = new ActivityLock();
    /** Receives the touches above the panels (PanelDialog). */
    public static View sharedView;
    /** The live side channels by Arrays.hashCode({process, type, index}). */
    public static final Map<Integer, GatewaySocketThread> channelMap = new ConcurrentHashMap<Integer, GatewaySocketThread>();
    /** "Every process / client", for the release calls of media, cameras and sensors. */
    public static final int NO_VALUE = -1;
    public static final int ALL_PROCESSES = NO_VALUE;
    /** Command 16 (preferrer check) goes out once per process lifetime. */
    public static boolean needPreferrerCheck = true;
    /** Runs the round-trip timer's probes and its no-data timeout (RoundTripTimerTask). */
    public static boolean roundTripCheckEnabled = true;
    public static boolean hideAppMode;
    public static boolean isWindowRearranging;

    // ---------------------------------------------------------------- session and connection

    public NuboParams settings;
    public String serverAddress;
    public int gatewayPort;
    public boolean gatewaySsl;
    public String sessionId;
    /** The audio token of the startsession reply. */
    public String audioToken;
    public GatewaySocketThread channel;
    public OutputStreamManager connection;
    /** 0 new, 1 running, 2 closed by the client, 5 dropped (a reconnect is due). */
    public int socketState;
    /** A reconnect is pending (ReconnectionRunnable); also a lock. */
    public Boolean reconnectPending = Boolean.FALSE;
    public boolean closing;
    /** Failed logins; 2 ends the retries with a login error. */
    public int connectAttempts;
    /** Connection errors since the last alive command; 3 ends the retries. */
    public int errorCount;
    /** Failed connects in a row; 2 asks the management server for the session again. */
    public int failedConnects;
    /** Code of the last connection error (100, 106, 301..312, 403). */
    public int lastErrorCode;
    public int gatewayConnected;
    public long lastCommandTime;
    public boolean connectTimerActive;
    public int badRttCount;
    public final CommandTracker commandTracker = new CommandTracker();
    public StackManager syncAdapter;

    // ---------------------------------------------------------------- window model

    public final Map<Integer, WindowsStack> windowStacks = new ConcurrentHashMap<Integer, WindowsStack>();
    /** Every window in z-order, bottom first. */
    public final ArrayList<PopupWindowHost> windowList = new ArrayList<PopupWindowHost>();
    /** The windows of each task, bottom first. */
    public final Map<Integer, ArrayList> taskWindows = new ConcurrentHashMap<Integer, ArrayList>();
    /** Task ids, bottom first. */
    public final ArrayList<Integer> processOrder = new ArrayList<Integer>();
    /** Windows MainHandler hides and releases (message 1). */
    public final ArrayList<PopupWindowHost> pendingWindows = new ArrayList<PopupWindowHost>();
    public final SparseArray<String> packageNames = new SparseArray<String>();
    public int currentTaskId = -1;
    // The window PushStackNodeTask pushes next.
    public WindowsStack currentStack;
    public byte newWindowType;
    public int newWindowProcessId;
    public int newWindowId;
    public int newNuboWndId = -1;
    public int newWindowWidth;
    public int newWindowHeight;
    public int newWindowZOrder;
    public int newWindowFlags;
    public Byte newDialogFlags;
    public Integer newPopupAnchorX;
    public Integer newPopupOffsetX;
    public Integer newPopupOffsetY;
    public int newPopupInputMode;
    public int newPopupParentWndId;
    // The window the show, hide and dismiss runnables work on.
    public PopupWindowHost currentWindow;
    public boolean lastWindowVisible;
    public boolean focusWindow;
    public boolean restoreMenu;

    // ---------------------------------------------------------------- input, orientation, display

    /** Process that owns the soft keyboard, 0 for none. */
    public int softInputProcessId;
    public boolean softInputShown;
    public EditText editText;
    public InputMethodManager inputMethodManager;
    public WindowManager windowManager;
    public boolean keyboardWaiting;
    /** The measured soft keyboard height, in pixels. */
    public int keyboardHeight;
    /** The device has a soft keyboard to measure. */
    public boolean hasKeyboard;
    public KeyboardHeightProvider keyboardHeightProvider;
    public OrientationListener orientationHelper;
    public int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public int lastRotation = -1;
    /** Device rotation of portrait, reverse landscape, reverse portrait and landscape. */
    public int portraitRotation;
    public int reverseLandscapeRotation = Surface.ROTATION_270;
    public int rotationForRevPortrait = Surface.ROTATION_180;
    public int landscapeRotation = Surface.ROTATION_90;
    /** The device is a tablet. */
    public boolean isTablet;
    public boolean onMobileNetwork;
    public int networkFrameRate;
    public boolean hasNavBar;
    /** Navigation bar height in portrait, dp. */
    public float navBarHeightPortrait;
    public int[] layoutBounds = new int[3];

    // ---------------------------------------------------------------- lifecycle flags

    public boolean paused;
    public boolean finishing;
    public boolean isResumed;
    public boolean errorOccurred;
    public boolean socketClosedDuringPause;
    public boolean sessionStarting;
    public boolean backFromSettings;
    public boolean displayReady;
    /** Process waiting for an activity result (camera intent), -1 for none. */
    public int callbackProcessId = -1;
    public boolean locationPermissionRequested;
    /** The notification overlay is shown. */
    public boolean notificationsShown;

    // ---------------------------------------------------------------- handlers, timers, receivers

    public Handler uiHandler;
    public Handler mainHandler;
    public ReconnectionManager messageHandler;
    public ReconnectionManager reconnectionManager;
    public TimerTask sessionTimeoutTask;
    public Timer sessionTimeoutTimer;
    public BroadcastReceiver notificationReceiver;
    public View.OnLongClickListener recentAppsLongClickListener;

    // ---------------------------------------------------------------- managers and views

    public SurfaceManager surfaceManager;
    public MediaManager mediaManager;
    public CameraManager cameraManager;
    public AudioManager audioManager;
    public FingerprintManager fingerprintManager;
    public TextureView textureView;
    public MenuBarManager menuBarManager;
    public MenuHideChecker menuHideChecker;
    public ViewGroup frameLayout;
    public ImageView imageView;
    public Dialog networkTestDialog;
    public Dialog errorDialog;
    public TextView pingLabel;
    public Button socketTestButton;
    public String pingResult = "";
    /** Last fingerprint result sent: 0 ok, 2 failed, 3 cancelled. */
    public int fingerprintResult;
    public boolean adapterDirty;
    public boolean notificationClicked;
    public boolean notificationListEmpty;
    public boolean notificationsCleared;
    public boolean notificationsDismissed;

    // ---------------------------------------------------------------- private state

    private ConnectionTimer connectionTimer;
    private Watchdog primaryWatchdog;
    private Watchdog secondaryWatchdog;
    private Timer watchdogTimer;
    private boolean pendingOrientation;
    private ConnectionListener orientationRunnable;
    /** The orientation the remote app asked for (command 75). */
    private int appOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /** Main connection threads replaced by a newer one; they must not touch the session. */
    private final Set<Thread> retiredThreads = Collections.synchronizedSet(new HashSet<Thread>());
    private Thread previousChannelThread;
    private OutputStreamManager glStreamMgr;
    private int pendingCameraHash;
    private UiContext uiContext;
    private NotificationAdapter notificationAdapter;
    private View notificationOverlay;
    private ContactsSyncReceiver contactsReceiver;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationResultCallback locationCallback;
    private LocationChangeListener locationListener;

    /** Counts the gateway's commands and the idle time between them (GatewaySocketThread). */
    public static final class CommandTracker {
        public long commands;
        public long idleMs;
        public int lastProcessId = -1;
        public int lastEventId;

        public synchronized void reset() {
            commands = 0;
            idleMs = 0;
            lastProcessId = -1;
            lastEventId = 0;
        }

        public synchronized void recordIdle(long fromMs, long toMs) {
            if (toMs > fromMs) {
                idleMs += toMs - fromMs;
            }
        }

        public synchronized void recordCommand(int processId, int eventId) {
            commands++;
            lastProcessId = processId;
            lastEventId = eventId;
        }
    }

    /** The round-trip timer of one connection: runs RoundTripTimerTask until stopped. */
    public static final class ConnectionTimer {
        public final Timer timer = new Timer("RoundTripTimer", true);

        public ConnectionTimer(NuboClientActivity activity) {
            timer.schedule(new RoundTripTimerTask(activity), ROUND_TRIP_PERIOD_MS, ROUND_TRIP_PERIOD_MS);
        }

        public void stop() {
            timer.cancel();
        }
    }

    /** Fires when the gateway sent no alive command (101) in time; the connection is then renewed. */
    public static final class Watchdog extends TimerTask {
        public final NuboClientActivity activity;
        public final String reason;

        public Watchdog(NuboClientActivity activity, String reason) {
            this.activity = activity;
            this.reason = reason;
        }

        @Override
        public void run() {
            activity.onWatchdog(this);
        }
    }

    /** The window a drawing command draws into, with the clip and matrix sent with the command. */
    private static final class DrawTarget {
        StackNode node;
        Rect clip;
        Matrix matrix;
    }

    // ================================================================ lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        settings = NuboParams.getInstance();
        uiHandler = new Handler(Looper.getMainLooper());
        mainHandler = new MainHandler(this);
        messageHandler = new ReconnectionManager(this);
        reconnectionManager = messageHandler;
        uiContext = new UiContext(this);
        watchdogTimer = new Timer("GatewayWatchdog", true);
        windowManager = getWindowManager();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        }
        hasKeyboard = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;

        setContentView(R.layout.main);
        frameLayout = (ViewGroup) findViewById(R.id.main_container);
        imageView = (ImageView) findViewById(R.id.imageView1);
        textureView = (TextureView) findViewById(R.id.cameraPreviewTV);
        sharedView = findViewById(R.id.mainLayout);
        menuHideChecker = new MenuHideChecker(imageView);

        recentAppsLongClickListener = new ButtonLongClickListener(this);
        findViewById(R.id.button_menu).setOnLongClickListener(recentAppsLongClickListener);
        final ImageButton notificationButton = (ImageButton) findViewById(R.id.button_notification);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotifications();
            }
        });
        final int touchMargin = (int) (12 * getResources().getDisplayMetrics().density);
        ((View) notificationButton.getParent()).post(new TouchDelegateExpander(notificationButton,
                touchMargin, touchMargin, touchMargin, touchMargin, (View) notificationButton.getParent()));
        notificationAdapter = new NotificationAdapter(this, new ArrayList<PlatformNotification>());

        menuBarManager = new MenuBarManager();
        menuBarManager.nuboActivity = this;
        MenuBarManager.instance = menuBarManager;
        surfaceManager = SurfaceManager.getInstance();
        mediaManager = MediaManager.getInstance();
        cameraManager = new CameraManager(getCacheDir().getAbsolutePath() + "/", this);
        orientationRunnable = new ConnectionListener(this);
        orientationHelper = new OrientationListener(this, orientationRunnable);
        if (ConnectionMonitor.instance != null) {
            ConnectionMonitor.instance.activityHolder = new ActivityStateController(this);
        }
        keyboardHeightProvider = new KeyboardHeightProvider(this, frameLayout);
        keyboardHeightProvider.listener = this;
        notificationReceiver = new NotificationReceiver(this);
        contactsReceiver = new ContactsSyncReceiver(this);
        registerReceiver(contactsReceiver, new IntentFilter("ContactManager.intent.action.CONTACTS_SYNCIMPL_CREATED"));

        // The display size is final once the content is laid out; the session starts after that.
        frameLayout.post(new ClientMaintenanceTask(this));
        new Thread(new WaitForHeightTask(this, false), "WaitForHeight").start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        frameLayout.post(new ClientMaintenanceTask(this));
    }

    /**
     * Public: the login flow calls it directly after a re-authentication, so that a session whose
     * connection is gone reconnects.
     */
    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        paused = false;
        isResumed = true;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(notificationReceiver);
        broadcasts.registerReceiver(notificationReceiver, new IntentFilter(NOTIFICATION_ACTION));
        startOrientationListener();
        restartSessionTimeout();
        socketClosedDuringPause = false;
        if (serverAddress != null && !sessionStarting && (channel == null || channel.stopped)) {
            synchronized (reconnectPending) {
                if (!reconnectPending) {
                    reconnectPending = true;
                    postReconnect(this, 0L);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        isResumed = false;
        // A camera intent or a permission dialog keeps the connection; its result closes it later
        // if the activity is still in the background (CloseSocketTask).
        if (callbackProcessId == -1 && !locationPermissionRequested) {
            uiHandler.postDelayed(new PauseTask(this), PAUSE_CLOSE_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        finishing = true;
        closeSocket();
        stopAudio();
        removeLocationListeners();
        if (orientationHelper != null) {
            orientationHelper.stopListening();
        }
        try {
            unregisterReceiver(contactsReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onDestroy. contacts receiver was not registered");
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        removeOverlayView();
        if (sessionTimeoutTimer != null) {
            sessionTimeoutTimer.cancel();
            sessionTimeoutTimer = null;
        }
        watchdogTimer.cancel();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The windows of the session take their keys themselves; back reaches the activity only
        // when no window is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new CharSequence[]{getString(R.string.managment_server), getString(R.string.exit)},
                new ExitDialogListener(this));
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAMERA_IMAGE_REQUEST && requestCode != CAMERA_VIDEO_REQUEST) {
            return;
        }
        final int process = callbackProcessId;
        callbackProcessId = -1;
        if (resultCode == RESULT_OK && cameraManager.capturedFilePath != null) {
            cameraManager.uploadPicture(this, requestCode == CAMERA_IMAGE_REQUEST, pendingCameraHash, process, cameraManager.capturedFilePath);
        } else {
            sendPictureTaken(pendingCameraHash, process, null);
        }
        if (paused) {
            uiHandler.postDelayed(new CloseSocketTask(this), PAUSE_CLOSE_DELAY_MS);
        }
    }

    private void startOrientationListener() {
        OrientationListener listener = orientationHelper;
        synchronized (listener.lock) {
            if (listener.accelerometer != null && !listener.registered) {
                listener.resetState();
                listener.registered = listener.sensorManager.registerListener(listener, listener.accelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    // ================================================================ session start and connection

    /** Asks the management server for the session; the reply arrives in SessionStartCallback. */
    public void startSession(boolean suspendConnRestart) {
        if (sessionStarting) {
            Log.w(TAG, "startSession. already starting");
            return;
        }
        sessionStarting = true;
        String url = ApiUrls.startSessionUrl(settings.loginToken, TimeZone.getDefault().getID());
        new StartSessionCallback(this, url, null, suspendConnRestart).start();
    }

    /** Restarts the session after an error view's retry or when the network is back. */
    public void handleStateChange(boolean restart) {
        if (!restart) {
            return;
        }
        errorOccurred = true;
        errorCount = 0;
        connectAttempts = 0;
        failedConnects = 0;
        startSession(false);
    }

    /** Opens the main gateway connection on its own thread. */
    public void openConnection() {
        if (channel != null && channel.thread != null) {
            retiredThreads.add(channel.thread);
            previousChannelThread = channel.thread;
        }
        closing = false;
        reconnectPending = false;
        GatewaySocketThread main = new GatewaySocketThread(this);
        main.thread = new Thread(main, "GatewaySocketThread");
        channel = main;
        main.thread.start();
    }

    /** Opens a side channel of the session (media codec 1, camera 3, audio/intent 4). */
    public GatewaySocketThread openChannel(int process, int type, int idx) {
        GatewaySocketThread side = new GatewaySocketThread(this, process, type, idx);
        side.thread = new Thread(side, "GatewaySocketThread-" + process + ":" + type + ":" + idx);
        side.thread.start();
        return side;
    }

    public static GatewaySocketThread getChannel(int process, int type, int idx) {
        return channelMap.get(Arrays.hashCode(new int[]{process, type, idx}));
    }

    public static void closeChannels(NuboClientActivity activity) {
        for (GatewaySocketThread side : new ArrayList<GatewaySocketThread>(channelMap.values())) {
            side.close();
        }
    }

    /** Closes the main connection without a reconnect and waits (a while) until it is closed. */
    public void closeSocket() {
        closing = true;
        stopAudio();
        final Object lock = new Object();
        synchronized (lock) {
            new Thread(new CloseSocketTask2(this, lock), "CloseSocket").start();
            try {
                lock.wait(UI_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Dismisses every remote window; run by the main connection's teardown. */
    public void closeAllProcesses() {
        for (WindowsStack stack : new ArrayList<WindowsStack>(windowStacks.values())) {
            for (Object item : stack.nodes.toArray()) {
                PopupWindowHost host = ((StackNode) item).window;
                if (host instanceof ClientPopupWindow) {
                    uiHandler.post(new DismissPopupTask((ClientPopupWindow) host));
                }
            }
            stack.clearStack();
        }
        mediaManager.removeMediapDecodersForProcess(NO_VALUE);
        glStreamMgr = null;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (menuBarManager != null) {
                    menuBarManager.removeViews();
                }
            }
        });
    }

    public void clearReconnectPending() {
        reconnectPending = false;
    }

    /** Stops the connection's round-trip timer and the watchdogs. */
    public void cancelTimers() {
        ConnectionTimer timer = connectionTimer;
        if (timer != null) {
            timer.stop();
            connectionTimer = null;
        }
        cancelPrimaryWatchdog(this);
        cancelSecondaryWatchdog(this);
    }

    /** Restarts the inactivity timer that ends the session (SessionTimeoutTask). */
    public void restartSessionTimeout() {
        synchronized (this) {
            if (sessionTimeoutTask != null) {
                sessionTimeoutTask.cancel();
                sessionTimeoutTask = null;
            }
            if (!settings.sessionTimeoutEnabled || settings.sessionTimeout <= 0 || paused) {
                return;
            }
            if (sessionTimeoutTimer == null) {
                sessionTimeoutTimer = new Timer("SessionTimeout", true);
            }
            sessionTimeoutTimer.purge();
            sessionTimeoutTask = new SessionTimeoutTask(this);
            sessionTimeoutTimer.schedule(sessionTimeoutTask, settings.sessionTimeout * 1000L);
        }
    }

    private void onLoggedIn(long timeMs) {
        Log.i(TAG, "Logged in to the gateway at " + timeMs);
        errorOccurred = false;
        cancelPrimaryWatchdog(this);
        primaryWatchdog = new Watchdog(this, "No alive command from the gateway after login");
        scheduleWatchdog(primaryWatchdog, LOGIN_WATCHDOG_MS);
        if (connectionTimer != null) {
            connectionTimer.stop();
        }
        connectTimerActive = true;
        connectionTimer = new ConnectionTimer(this);
        pendingOrientation = true;
        menuBarManager.isNotReady = false;
        restartSessionTimeout();
        startAudio();
    }

    private void scheduleWatchdog(Watchdog watchdog, long delayMs) {
        try {
            watchdogTimer.schedule(watchdog, delayMs);
        } catch (IllegalStateException e) {
            Log.e(TAG, "scheduleWatchdog. the activity is gone");
        }
    }

    private void onWatchdog(Watchdog watchdog) {
        if (watchdog != primaryWatchdog && watchdog != secondaryWatchdog) {
            return;
        }
        Log.e(TAG, "Watchdog: " + watchdog.reason);
        Track.getInstance().appendGatewayDisconnectMessage(watchdog.reason);
        if (watchdog == primaryWatchdog) {
            primaryWatchdog = null;
        } else {
            secondaryWatchdog = null;
        }
        errorOccurred = true;
        GatewaySocketThread main = channel;
        if (main != null && !main.stopped) {
            // The teardown of the connection thread schedules the reconnect.
            main.close();
        }
    }

    private void startAudio() {
        if (!settings.audioSupport || audioManager != null || serverAddress == null) {
            return;
        }
        try {
            AudioManager audio = new AudioManager(InetAddress.getByName(serverAddress), gatewaySsl, this, sessionId,
                    settings.email, audioToken);
            audio.start();
            audioManager = audio;
        } catch (Exception e) {
            Log.e(TAG, "Cannot start audio", e);
        } catch (LinkageError e) {
            Log.e(TAG, "Cannot start audio, native media libraries missing", e);
        }
    }

    private void stopAudio() {
        AudioManager audio = audioManager;
        audioManager = null;
        if (audio != null) {
            try {
                audio.stop();
            } catch (Exception e) {
                Log.e(TAG, "Cannot stop audio", e);
            }
        }
    }

    /** Shows the error view with a retry button (a retry starts the session again). */
    private void showErrorView(String message) {
        String url = ApiUrls.startSessionUrl(settings.loginToken, TimeZone.getDefault().getID());
        StartSessionCallback.showErrorScreen(new StartSessionCallback(this, url, null, false), message);
    }

    // ---------------------------------------------------------------- connection state (GatewaySocketThread)

    /** Stops and drops the round-trip timer; a new main connection starts without the old one's. */
    public static void clearConnectionTimer(NuboClientActivity activity) {
        ConnectionTimer timer = activity.connectionTimer;
        activity.connectionTimer = null;
        if (timer != null) {
            timer.stop();
        }
    }

    public static ConnectionTimer getConnectionTimer(NuboClientActivity activity) {
        return activity.connectionTimer;
    }

    /**
     * Runs on a new main connection's thread before it connects: waits for the connection it
     * replaces to finish its teardown and for the display parameters, then starts the connect
     * watchdog.
     */
    public static void waitBeforeConnect(NuboClientActivity activity) {
        Thread previous = activity.previousChannelThread;
        if (previous != null && previous != Thread.currentThread()) {
            try {
                previous.join(UI_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!previous.isAlive()) {
                activity.retiredThreads.remove(previous);
            }
        }
        while (!activity.displayReady && !activity.finishing) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        activity.socketState = 0;
        cancelSecondaryWatchdog(activity);
        activity.secondaryWatchdog = new Watchdog(activity, "No alive command from the gateway after connecting");
        activity.scheduleWatchdog(activity.secondaryWatchdog, CONNECT_WATCHDOG_MS);
    }

    /** Runs on the main connection's thread before connecting. */
    public void initConnection() {
        Log.i(TAG, "initConnection. gateway: " + serverAddress + ":" + gatewayPort + ", ssl: " + gatewaySsl);
        lastRotation = -1;
        pendingOrientation = false;
    }

    /** 1 once TCP (and TLS) is up, 0 after a failed connect; two failed connects in a row ask for the session again. */
    public static void setGatewayConnected(NuboClientActivity activity, int connected) {
        activity.gatewayConnected = connected;
        if (connected != 0) {
            activity.failedConnects = 0;
        } else {
            activity.failedConnects++;
        }
    }

    public static void setSocketState(NuboClientActivity activity, int state) {
        activity.socketState = state;
    }

    public static int getSocketState(NuboClientActivity activity) {
        return activity.socketState;
    }

    /** True while the activity ends, and on a main connection thread that a newer one replaced. */
    public static boolean isShuttingDown(NuboClientActivity activity) {
        return activity.finishing || activity.isFinishing() || activity.retiredThreads.contains(Thread.currentThread());
    }

    /**
     * Player login, command 3 (docs/protocol.md): session id, screen size in remote units, density,
     * display rotation, frame rate, device name and SDK level.
     */
    public static boolean sendPlayerLogin(NuboClientActivity activity) {
        OutputStreamManager out = activity.connection;
        if (out == null || TextUtils.isEmpty(activity.sessionId)) {
            return false;
        }
        int frameRate = activity.networkFrameRate > 0 ? activity.networkFrameRate : activity.settings.getClientFrameRate();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        out.sendCmd(CMD_PLAYER_LOGIN, -1000, activity.sessionId, Integer.valueOf(screenWidth), Integer.valueOf(screenHeight),
                Float.valueOf(density), Integer.valueOf(rotation), Integer.valueOf(frameRate), GeneralUtils.getDeviceName(),
                Integer.valueOf(Build.VERSION.SDK_INT));
        return true;
    }

    /** Channel login, command 5: session id, process, channel type and index. */
    public static void sendChannelLogin(NuboClientActivity activity, OutputStreamManager out, int process, int type, int idx) {
        if (out == null) {
            return;
        }
        out.sendCmd(CMD_CHANNEL_LOGIN, -1000, activity.sessionId, Integer.valueOf(process), Integer.valueOf(type),
                Integer.valueOf(idx));
    }

    /** Records the code of the last connection error. */
    public static void setLastErrorCode(NuboClientActivity activity, int code) {
        activity.lastErrorCode = code;
        Log.e(TAG, "Connection error code: " + code);
    }

    public static void incrementErrorCount(NuboClientActivity activity) {
        activity.errorCount++;
    }

    /** The main connection logged in at timeMs. */
    public static void onGatewayLogin(NuboClientActivity activity, long timeMs) {
        activity.onLoggedIn(timeMs);
    }

    /** Gateways before revision 87 send no alive commands, so the watchdogs and the round-trip timer stop. */
    public static void stopAliveChecks(NuboClientActivity activity) {
        activity.cancelTimers();
    }

    public static NuboParams getSessionInfo(NuboClientActivity activity) {
        return activity.settings;
    }

    /** The connection is up: the splash, error views and dialogs go away. */
    public static void dismissDialog(final NuboClientActivity activity) {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.dismissDialog();
                new ClearViewsTask(activity).run();
                if (activity.imageView != null && activity.imageView.getVisibility() != View.GONE) {
                    new HideImageTask(activity).run();
                }
            }
        });
    }

    public void dismissDialog() {
        Dialog shown = errorDialog;
        errorDialog = null;
        if (shown != null) {
            shown.dismiss();
        }
    }

    public static boolean hasPendingOrientation(NuboClientActivity activity) {
        return activity.pendingOrientation;
    }

    public static void clearPendingOrientation(NuboClientActivity activity) {
        activity.pendingOrientation = false;
    }

    /** Sends the device rotation (command 9) when it changed. */
    public static Runnable getOrientationRunnable(NuboClientActivity activity) {
        return activity.orientationRunnable;
    }

    public static TimerTask getPrimaryWatchdog(NuboClientActivity activity) {
        return activity.primaryWatchdog;
    }

    public static void cancelPrimaryWatchdog(NuboClientActivity activity) {
        Watchdog watchdog = activity.primaryWatchdog;
        activity.primaryWatchdog = null;
        if (watchdog != null) {
            watchdog.cancel();
        }
    }

    public static TimerTask getSecondaryWatchdog(NuboClientActivity activity) {
        return activity.secondaryWatchdog;
    }

    public static void cancelSecondaryWatchdog(NuboClientActivity activity) {
        Watchdog watchdog = activity.secondaryWatchdog;
        activity.secondaryWatchdog = null;
        if (watchdog != null) {
            watchdog.cancel();
        }
    }

    /** Every alive command (101). */
    public static void onGatewayAlive(NuboClientActivity activity) {
        activity.errorOccurred = false;
        activity.failedConnects = 0;
    }

    /** The gateway sent a command id the client does not know; the connection is renewed. */
    public static void onInvalidCommand(NuboClientActivity activity) {
        activity.errorOccurred = true;
    }

    public static void showLoginError(final NuboClientActivity activity, final int loginCode) {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.connectAttempts = 0;
                activity.showErrorView(activity.getString(R.string.internalError) + " (" + loginCode + ")");
            }
        });
    }

    public static void showConnectionError(NuboClientActivity activity) {
        activity.failedConnects = 0;
        activity.uiHandler.post(new ShowConnectionErrorTask(activity));
    }

    public static void handleTooManyErrors(final NuboClientActivity activity) {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.errorCount = 0;
                activity.showErrorView(activity.getString(R.string.connectionUnavilable));
            }
        });
    }

    /** Schedules ReconnectionRunnable. */
    public static void postReconnect(NuboClientActivity activity, long delayMs) {
        activity.uiHandler.postDelayed(new ReconnectionRunnable(activity), delayMs);
    }

    /** The client ended the connection. */
    public static void reportGatewayDisconnect(NuboClientActivity activity) {
        Track.getInstance().appendGatewayDisconnectMessage("Connection closed by the client");
    }

    /** Round-trip probe (command 24), answered by command 77. */
    public static void sendRoundTripDataCommand(NuboClientActivity activity, int processId) {
        OutputStreamManager out = activity.connection;
        if (out == null) {
            return;
        }
        long now = System.currentTimeMillis();
        NetworkStats.instance.addRttProbe(now);
        out.sendCmd(CMD_ROUND_TRIP, processId, Long.valueOf(now));
    }

    // ================================================================ windows

    private StackNode findNode(int processId, int wndId) {
        WindowsStack stack = windowStacks.get(processId);
        return stack != null ? stack.findNodeByWndId(wndId) : null;
    }

    private PopupWindowHost findHost(int processId, int wndId) {
        StackNode node = findNode(processId, wndId);
        return node != null ? node.window : null;
    }

    /** The window with this id in any process, or null. */
    public PopupWindowHost findWindowHost(int wndId) {
        for (WindowsStack stack : windowStacks.values()) {
            PopupWindowHost host = stack.getWindowById(wndId);
            if (host != null) {
                return host;
            }
        }
        return null;
    }

    /** The top window, or null. */
    private PopupWindowHost topWindow(boolean visibleOnly) {
        synchronized (windowList) {
            for (int i = windowList.size() - 1; i >= 0; i--) {
                PopupWindowHost host = windowList.get(i);
                if (!visibleOnly || ((host.getType() == WindowType.ACTIVITY.value || host.getType() == WindowType.DIALOG.value)
                        && host.isVisible())) {
                    return host;
                }
            }
        }
        return null;
    }

    /** Id of the window in front, -1 for none. */
    public int getFocusedWindowId() {
        PopupWindowHost host = topWindow(true);
        return host != null ? host.getWndId() : -1;
    }

    /** Process of the top window, -1 for none. */
    public int topProcessId() {
        PopupWindowHost host = topWindow(false);
        return host != null ? host.getProcessId() : -1;
    }

    /** Process of the visible window in front, -1 for none. */
    public int currentProcessId() {
        PopupWindowHost host = topWindow(true);
        return host != null ? host.getProcessId() : -1;
    }

    /** Process the notification panel's clicks go to. */
    public int getProcessId() {
        return currentProcessId();
    }

    /** The top window of the process, or null. */
    public PopupWindowHost getTopLayer(int processId) {
        synchronized (windowList) {
            for (int i = windowList.size() - 1; i >= 0; i--) {
                PopupWindowHost host = windowList.get(i);
                if (host.getProcessId() == processId) {
                    return host;
                }
            }
        }
        return null;
    }

    private static boolean isShown(PopupWindowHost host) {
        if (host instanceof PanelDialog) {
            return ((PanelDialog) host).shown;
        }
        return host instanceof ClientPopupWindow && ((ClientPopupWindow) host).shown;
    }

    /** Shows a window for the first time and puts the floating menu on an activity window. */
    private void showWindow(final PopupWindowHost host) {
        runOnUiAndWait(new Runnable() {
            @Override
            public void run() {
                currentWindow = host;
                focusWindow = true;
                new ActivityPopRunnable(NuboClientActivity.this).run();
                if (host.getType() == WindowType.ACTIVITY.value) {
                    new AddMenuToWindowRunnable(NuboClientActivity.this).run();
                }
            }
        });
    }

    /** Shows what the window's canvas holds inside dirty (remote units; null for all of it). */
    private void showNode(StackNode node, Rect dirty) {
        PopupWindowHost host = node.window;
        if (host == null) {
            return;
        }
        if (!isShown(host)) {
            showWindow(host);
        }
        ContentView content = host.getTouchHandler();
        StackNodeBitmap nodeBitmap = node.getBitmapNode();
        if (content == null || nodeBitmap == null) {
            return;
        }
        Rect area = dirty != null ? dirty : new Rect(0, 0, node.width, node.height);
        Bitmap bitmap = nodeBitmap.lockBitmap();
        try {
            if (bitmap == null) {
                return;
            }
            content.setBitmap(bitmap);
            content.setDirty(area);
            content.setIsReady(true);
            if (content instanceof TextureViewPanel) {
                content.drawFrame();
            } else {
                synchronized (renderLock) {
                    ((View) content).postInvalidate();
                    try {
                        renderLock.wait(RENDER_WAIT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } finally {
            nodeBitmap.unlockBitmap();
        }
        node.dirty = false;
    }

    /** Takes the window off the z-order lists, as WindowsStack.clearStack does. */
    private void removeFromZOrder(PopupWindowHost host) {
        synchronized (windowList) {
            windowList.remove(host);
        }
        int taskId = host.getZOrder() >> 9;
        ArrayList tasks = taskWindows.get(taskId);
        if (tasks != null) {
            tasks.remove(host);
        }
        if (tasks == null || tasks.isEmpty()) {
            taskWindows.remove(taskId);
            synchronized (processOrder) {
                processOrder.remove(Integer.valueOf(taskId));
            }
        }
    }

    /** The process ended: its windows, media, cameras, sensors and draw caches go. */
    private void closeProcess(int processId) {
        WindowsStack stack = windowStacks.remove(processId);
        if (stack != null) {
            for (Object item : stack.nodes.toArray()) {
                PopupWindowHost host = ((StackNode) item).window;
                if (host instanceof ClientPopupWindow) {
                    uiHandler.post(new DismissDialogRunnable((ClientPopupWindow) host));
                } else if (host != null) {
                    runOnUiAndWait(new DialogDismissRunnable(host), windowGoneLock);
                }
            }
            stack.clearStack();
        }
        packageNames.remove(processId);
        cameraManager.releaseCamera(processId);
        mediaManager.removeMediaplayersForProcess(processId);
        mediaManager.removeAudioRecordsForProcess(processId);
        mediaManager.removeMediaRecordersForProcess(processId);
        mediaManager.removeMediapDecodersForProcess(processId);
        sensorStore().disableClientSensors(processId);
        clearCache(processId);
        mainHandler.sendEmptyMessage(1);
    }

    /** Drops the draw caches of a process (also on low memory) and tells the gateway (command 14). */
    public void clearCache(int processId) {
        GatewaySocketThread main = channel;
        DrawCommandReader reader = main != null ? main.reader : null;
        if (reader == null) {
            return;
        }
        ItemCache cache = reader.processCaches.cache.remove(processId);
        reader.processCaches.order.remove(Integer.valueOf(processId));
        if (cache != null) {
            for (Object item : cache.queue) {
                ((CacheItem) item).release();
            }
            cache.map.clear();
            cache.queue.clear();
        }
        reader.releaseLargeBitmaps();
        OutputStreamManager out = connection;
        if (out != null) {
            out.sendCmd((byte) 14, processId);
        }
    }

    private ReconnectionStore sensorStore() {
        ReconnectionStore store = ReconnectionStore.instance;
        if (store == null) {
            store = new ReconnectionStore(this);
            ReconnectionStore.instance = store;
        }
        return store;
    }

    /** Runs task on the UI thread and waits (at most UI_WAIT_MS) until it notifies monitor. */
    private void runOnUiAndWait(Runnable task, Object monitor) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        synchronized (monitor) {
            uiHandler.post(task);
            try {
                monitor.wait(UI_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs task on the UI thread and waits (at most UI_WAIT_MS) until it has returned. */
    private void runOnUiAndWait(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(UI_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ================================================================ input to the gateway

    /** Touch on a window: command 19 with the window id and the event in remote units. */
    public void handleTouchEvent(int processId, int wndId, MotionEvent event) {
        restartSessionTimeout();
        OutputStreamManager out = connection;
        if (out == null) {
            return;
        }
        MotionEvent remote = MotionEvent.obtain(event);
        Matrix toRemote = new Matrix();
        toRemote.setScale(1.0f / density, 1.0f / density);
        remote.transform(toRemote);
        out.sendCmd(CMD_TOUCH, processId, Integer.valueOf(wndId), remote);
    }

    /** Key on a window: command 22 with the window id (999999: back while the soft keyboard is shown). */
    public void handleKeyEvent(int processId, int wndId, KeyEvent event) {
        restartSessionTimeout();
        OutputStreamManager out = connection;
        if (out == null) {
            return;
        }
        out.sendCmd(CMD_KEY, processId, Integer.valueOf(wndId), event);
    }

    /** A panel's input connection opened: the soft keyboard is up for that panel's process. */
    @Override
    public void handleKeyBoardLayout(View view) {
        if (view instanceof TextureViewPanel) {
            softInputProcessId = ((TextureViewPanel) view).getProcessId();
        }
        softInputShown = true;
        restartSessionTimeout();
        uiHandler.post(new PopupShowRunnable(this));
    }

    /** Before the home key (menu bar): the soft keyboard and the notifications go away. */
    public void prepareHomeKey() {
        restartSessionTimeout();
        if (softInputShown) {
            softInputShown = false;
            View focus = getCurrentFocus();
            if (focus != null) {
                inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        removeOverlayView();
    }

    public void sendGLReturnValues(int processId, int threadId, int generation, byte[] data) {
        OutputStreamManager out = glStreamMgr != null ? glStreamMgr : connection;
        if (out != null) {
            out.sendCmd(CMD_GL_RETURN, processId, Integer.valueOf(threadId), Integer.valueOf(generation), data);
        }
    }

    /** A surface of an OpenGL or video thread went away; a new surface attaches again by threadId. */
    public void closeOpenGlVideo(ClientSurfaceView surfaceView, boolean destroyed, int processId) {
        Log.i(TAG, "closeOpenGlVideo. process: " + processId + ", thread: " + surfaceView.threadId + ", destroyed: " + destroyed);
        surfaceView.isAttached = false;
    }

    /** Binds a surface to the process's OpenGL or video thread. */
    public static void attachSurfaceToThread(ClientSurfaceView surfaceView, int processId, int threadId) {
        surfaceView.processId = processId;
        surfaceView.threadId = threadId;
        surfaceView.isAttached = true;
        SurfaceManager.getInstance().threadIdsByObjectId.put(surfaceView.objectId, threadId);
    }

    public void sendPictureTaken(int requestId, int resultCode, String path) {
        OutputStreamManager out = connection;
        if (out != null) {
            out.sendCmd(CMD_PICTURE_TAKEN, resultCode, Integer.valueOf(requestId), path);
        }
    }

    // ---------------------------------------------------------------- location

    /** Sends the last known location, asking for the permission first when needed. */
    public void sendCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(new LocationPermissionListener2(this));
            return;
        }
        try {
            fusedLocation().getLastLocation().addOnSuccessListener(new LocationSuccessListener(this));
        } catch (SecurityException e) {
            Log.e(TAG, "sendCurrentLocation", e);
        }
    }

    /** Location updates for the remote apps, until removeLocationListeners. */
    public void startPlayerLocationListener() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(new LocationPermissionListener(this));
            return;
        }
        removeLocationListeners();
        try {
            locationCallback = new LocationResultCallback(this);
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build();
            fusedLocation().requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationListener = new LocationChangeListener(this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10.0f, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "startPlayerLocationListener", e);
        }
    }

    public void removeLocationListeners() {
        if (locationCallback != null) {
            fusedLocation().removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = null;
        }
    }

    /** Command 33: provider, latitude and longitude (double bits), accuracy, time. */
    public void sendLocation(Location location) {
        OutputStreamManager out = connection;
        if (out == null || location == null) {
            return;
        }
        out.sendCmd(CMD_LOCATION, -1000, location.getProvider(), Long.valueOf(Double.doubleToLongBits(location.getLatitude())),
                Long.valueOf(Double.doubleToLongBits(location.getLongitude())), Float.valueOf(location.getAccuracy()),
                Long.valueOf(location.getTime()));
    }

    private FusedLocationProviderClient fusedLocation() {
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        return fusedLocationClient;
    }

    private void requestLocationPermission(final com.karumi.dexter.listener.single.PermissionListener listener) {
        if (locationPermissionRequested) {
            return;
        }
        locationPermissionRequested = true;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Dexter.withActivity(NuboClientActivity.this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(listener).check();
            }
        });
    }

    // ---------------------------------------------------------------- contacts

    public static void readAndSendContacts(NuboClientActivity activity) {
        if (NuboParams.hasContactsPermission()) {
            activity.performUplContactsSync(1, -1000L, true);
        }
    }

    /** Starts the contacts upload of the sync adapter (command 61) for clientId. */
    public void performUplContactsSync(int clientId, long syncMark, boolean force) {
        Log.i(TAG, "performUplContactsSync. clientId: " + clientId + ", mark: " + syncMark + ", force: " + force);
        syncAdapter = ContactsSyncAdapterService.syncAdapter;
        if (syncAdapter != null) {
            syncAdapter.clientId = clientId;
        }
        if (force || syncAdapter == null) {
            AccountSync.triggerRefresh();
        }
    }

    // ---------------------------------------------------------------- notifications panel

    public void readNotification(String action, String title, String text, String packageName, Context context) {
        try {
            processNotification(action, title, text, packageName, context);
        } catch (IOException e) {
            Log.e(TAG, "readNotification", e);
        }
    }

    /** Applies ADD, CANCEL or CANCEL_ALL of a package's notification to the panel's list. */
    public void processNotification(String action, String title, String text, String packageName, Context context) throws IOException {
        if (action == null || packageName == null) {
            return;
        }
        PlatformNotification notification = new PlatformNotification(action, title, text, packageName, context);
        uiContext.handler.post(new NotificationIconUpdater(uiContext, notification, notificationAdapter));
    }

    /** The notification button: shows the list over the session until touched outside. */
    private void showNotifications() {
        if (notificationOverlay != null || notificationAdapter.getCount() == 0) {
            return;
        }
        View overlay = LayoutInflater.from(this).inflate(R.layout.notification_layout, null);
        ListView listView = (ListView) overlay.findViewById(R.id.notification_list);
        listView.setAdapter(notificationAdapter);
        MenuListBinder binder = new MenuListBinder(this, notificationAdapter, listView);
        NotificationPanel panel = new NotificationPanel(listView, binder);
        listView.setOnTouchListener(panel);
        listView.setOnScrollListener(new ScrollStateListener(panel));
        overlay.setOnTouchListener(new ActivityTouchListener(this));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(overlay, params);
        notificationOverlay = overlay;
        notificationsShown = true;
        notificationsCleared = false;
        notificationClicked = false;
        notificationsDismissed = false;
    }

    public void hideNotifications() {
        removeOverlayView();
    }

    public void onNotificationListEmpty() {
        removeOverlayView();
    }

    public void removeOverlayView() {
        final View overlay = notificationOverlay;
        notificationOverlay = null;
        notificationsShown = false;
        if (overlay != null) {
            Runnable remove = new Runnable() {
                @Override
                public void run() {
                    try {
                        windowManager.removeView(overlay);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "removeOverlayView. not attached");
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                remove.run();
            } else {
                uiHandler.post(remove);
            }
        }
    }

    public static void showToast(String message) {
        NuboClientActivity activity = instance;
        if (activity != null) {
            activity.reconnectionManager.handler.post(new ToastRunnable(activity.reconnectionManager, message, Toast.LENGTH_LONG));
        }
    }

    // ---------------------------------------------------------------- network test dialog

    /** Pings the gateway and offers the network test screen. */
    public void showNetworkTestDialog() {
        Dialog testDialog = new Dialog(this);
        testDialog.setTitle(R.string.network_test_tile);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        pingLabel = new TextView(this);
        pingLabel.setText(R.string.ping_run);
        pingLabel.setEnabled(false);
        layout.addView(pingLabel);
        socketTestButton = new Button(this);
        socketTestButton.setText(R.string.network_socket_test);
        socketTestButton.setOnClickListener(new NetworkTestClickListener(this));
        layout.addView(socketTestButton);
        Button close = new Button(this);
        close.setText(R.string.ok);
        close.setOnClickListener(new DismissClickListener(this));
        layout.addView(close);
        testDialog.setContentView(layout);
        networkTestDialog = testDialog;
        testDialog.show();
        pingResult = "";
        new Thread(new PingTask(this), "PingTask").start();
    }

    // ---------------------------------------------------------------- display

    /** Density, screen size in remote units, rotation values and navigation bar; then displayReady. */
    public static void setDisplayParameters(NuboClientActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(metrics);
        density = metrics.density > 0 ? metrics.density : 1.0f;
        screenWidth = Math.round(metrics.widthPixels / density);
        screenHeight = Math.round(metrics.heightPixels / density);
        activity.layoutBounds = new int[]{metrics.widthPixels, metrics.heightPixels, metrics.densityDpi};
        activity.isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        int rotation = display.getRotation();
        boolean sideways = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean naturalPortrait = sideways ? metrics.widthPixels > metrics.heightPixels : metrics.heightPixels >= metrics.widthPixels;
        if (naturalPortrait) {
            activity.portraitRotation = Surface.ROTATION_0;
            activity.landscapeRotation = Surface.ROTATION_90;
            activity.rotationForRevPortrait = Surface.ROTATION_180;
            activity.reverseLandscapeRotation = Surface.ROTATION_270;
        } else {
            activity.landscapeRotation = Surface.ROTATION_0;
            activity.rotationForRevPortrait = Surface.ROTATION_90;
            activity.reverseLandscapeRotation = Surface.ROTATION_180;
            activity.portraitRotation = Surface.ROTATION_270;
        }
        int showNavBar = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        activity.hasNavBar = showNavBar > 0 && activity.getResources().getBoolean(showNavBar);
        int navBarHeight = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        activity.navBarHeightPortrait = navBarHeight > 0 ? activity.getResources().getDimensionPixelSize(navBarHeight) / density : 0;
        activity.displayReady = true;
        Log.i(TAG, "setDisplayParameters. density: " + density + ", screen: " + screenWidth + "x" + screenHeight);
    }

    /** The remote app allows portrait (its requested orientation is not a landscape one). */
    public static boolean canRotateInPortrait(NuboClientActivity activity) {
        switch (activity.appOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return false;
            default:
                return true;
        }
    }

    /** The remote app allows landscape (its requested orientation is not a portrait one). */
    public static boolean canRotateInLandscape(NuboClientActivity activity) {
        switch (activity.appOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return false;
            default:
                return true;
        }
    }

    // ================================================================ gateway commands
    // Each handler reads exactly its payload (docs/protocol.md) and then acts. Payloads of unknown
    // windows or objects are still read, so the stream stays aligned.

    private DrawTarget readDrawTarget(DrawCommandReader reader, int processId) throws IOException {
        DrawTarget target = new DrawTarget();
        int wndId = reader.readInt();
        target.clip = reader.readRect();
        target.matrix = reader.readMatrix();
        target.node = findNode(processId, wndId);
        if (target.node == null) {
            Log.w(TAG, "draw. no window " + wndId + " in process " + processId);
        }
        return target;
    }

    /** The target window's canvas with the command's clip and matrix applied; the caller holds node.lock. */
    private static Canvas canvasOf(DrawTarget target) {
        target.node.allocate();
        CanvasState state = target.node.cache;
        if (state == null) {
            return null;
        }
        state.updateState(target.clip, target.matrix);
        target.node.dirty = true;
        return state.canvas;
    }

    private static Bitmap readBitmap(DrawCommandReader reader, int processId) throws IOException {
        Bitmap[] bitmap = new Bitmap[1];
        reader.readBitmap(bitmap, processId);
        return bitmap[0];
    }

    private WindowsStack stackOf(int processId) {
        WindowsStack stack = windowStacks.get(processId);
        if (stack == null) {
            stack = new WindowsStack(this);
            stack.processId = processId;
            windowStacks.put(processId, stack);
        }
        return stack;
    }

    /** MEDIA_PLAYER_CREATE: int hash, String url, int durationInServer, boolean liveStream, boolean playWhenPrepared. */
    public static void handleCmd1(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int hash = reader.readInt();
        String url = reader.readString();
        int durationInServer = reader.readInt();
        boolean liveStream = reader.readBoolean();
        boolean playWhenPrepared = reader.readBoolean();
        try {
            NuboMediaPlayer player = new NuboMediaPlayer(hash, processId);
            player.liveStream = liveStream;
            player.playWhenPrepared = playWhenPrepared;
            player.setDurationInServer(durationInServer);
            player.setDataSource(url);
            MediaListeners.assignMediaListeners(player);
            player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            activity.mediaManager.addMediaPlayer(hash, player);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "media player " + hash + ": cannot open " + url, e);
        }
    }

    /** MEDIA_PLAYER_START: int hash. */
    public static void handleCmd2(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        NuboMediaPlayer player = activity.mediaManager.getMediaPlayer(reader.readInt());
        if (player != null) {
            try {
                player.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "media player start", e);
            }
        }
    }

    /** MEDIA_PLAYER_PAUSE: int hash. */
    public static void handleCmd3(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        NuboMediaPlayer player = activity.mediaManager.getMediaPlayer(reader.readInt());
        if (player != null) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "media player pause", e);
            }
        }
    }

    /** SET_CURRENT_TASK, no payload: n is the task id now in front. */
    public void handleCmd4(int processId, int n) {
        currentTaskId = n;
        synchronized (processOrder) {
            if (processOrder.remove(Integer.valueOf(n))) {
                processOrder.add(n);
            }
        }
    }

    /**
     * CREATE_WINDOW: int wndId, int nuboWndId, byte type (1 activity, 2 dialog, 4 popup), int width,
     * int height (remote units), int zOrder (task << 9 | index), int flags; then for a dialog byte
     * dialogFlags, for a popup int offsetX, int offsetY, int inputMode, int parentWndId.
     */
    public void handleCmd5(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        int nuboWndId = reader.readInt();
        byte type = reader.readByte();
        int width = reader.readInt();
        int height = reader.readInt();
        int zOrder = reader.readInt();
        int flags = reader.readInt();
        Byte dialogFlags = Byte.valueOf((byte) 0);
        int offsetX = 0;
        int offsetY = 0;
        int inputMode = -1;
        int parentWndId = 0;
        if (type == WindowType.DIALOG.value) {
            dialogFlags = Byte.valueOf(reader.readByte());
        } else if (type == WindowType.POPUPWINDOW.value) {
            offsetX = reader.readInt();
            offsetY = reader.readInt();
            inputMode = reader.readInt();
            parentWndId = reader.readInt();
        }
        WindowsStack stack = stackOf(processId);
        StackNode node = stack.findNodeByWndId(wndId);
        if (node == null) {
            currentStack = stack;
            newWindowType = type;
            newWindowProcessId = processId;
            newWindowId = wndId;
            newNuboWndId = nuboWndId;
            newWindowWidth = width;
            newWindowHeight = height;
            newWindowZOrder = zOrder;
            newWindowFlags = flags;
            newDialogFlags = dialogFlags;
            newPopupAnchorX = Integer.valueOf(0);
            newPopupOffsetX = Integer.valueOf((int) (offsetX * density));
            newPopupOffsetY = Integer.valueOf((int) (offsetY * density));
            newPopupInputMode = inputMode;
            newPopupParentWndId = parentWndId;
            PushStackNodeTask task = new PushStackNodeTask(this);
            runOnUiAndWait(task, task);
            node = stack.findNodeByWndId(wndId);
            if (node == null) {
                Log.e(TAG, "CREATE_WINDOW. window " + wndId + " of process " + processId + " was not created");
                return;
            }
        } else {
            node.resize(width, height);
        }
        node.allocate();
        if (node.window instanceof ClientPopupWindow) {
            node.window.setWidth((int) (width * density));
            node.window.setHeight((int) (height * density));
        }
    }

    /** DRAW_RECT: window prefix, RectF rect, Paint -> Canvas.drawRect. */
    public void handleCmd6(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        RectF rect = reader.readRectF();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || rect == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawRect(rect, paint);
            }
        }
    }

    /** DRAW_TEXT: window prefix, cached String text, float x, float y, Paint -> Canvas.drawText. */
    public void handleCmd7(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        String text = reader.readCachedString(processId);
        float x = reader.readFloat();
        float y = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || text == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawText(text, x, y, paint);
            }
        }
    }

    /** DRAW_BITMAP: window prefix, Bitmap, float left, float top, Paint (nullable) -> Canvas.drawBitmap. */
    public void handleCmd8(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        Bitmap bitmap = readBitmap(reader, processId);
        float left = reader.readFloat();
        float top = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || bitmap == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawBitmap(bitmap, left, top, paint);
            }
        }
    }

    /** DRAW_COLOR: window prefix, int color, byte PorterDuff.Mode ordinal (no such mode: source over) -> Canvas.drawColor. */
    public void handleCmd9(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        int color = reader.readInt();
        PorterDuff.Mode mode = DrawCommandReader.getPorterDuff(reader.readByte());
        if (target.node == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                if (mode != null) {
                    canvas.drawColor(color, mode);
                } else {
                    canvas.drawColor(color);
                }
            }
        }
    }

    /** MEDIA_PLAYER_SEEK: int hash, int msec. */
    public static void handleCmd10(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        NuboMediaPlayer player = activity.mediaManager.getMediaPlayer(reader.readInt());
        int msec = reader.readInt();
        if (player != null) {
            try {
                player.seekTo(msec);
            } catch (IllegalStateException e) {
                Log.e(TAG, "media player seek", e);
            }
        }
    }

    /** PRESENT: int wndId, Rect dirty (nullable: all) -> the window's panel shows its canvas. */
    public void handleCmd11(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        Rect dirty = reader.readRect();
        StackNode node = findNode(processId, wndId);
        if (node != null) {
            showNode(node, dirty);
        }
    }

    /** DRAW_LINE: window prefix, float startX, startY, stopX, stopY, Paint -> Canvas.drawLine. */
    public void handleCmd12(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        float startX = reader.readFloat();
        float startY = reader.readFloat();
        float stopX = reader.readFloat();
        float stopY = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawLine(startX, startY, stopX, stopY, paint);
            }
        }
    }

    /** DRAW_LINES: window prefix, cached float[] pts, Paint -> Canvas.drawLines. */
    public void handleCmd13(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        float[] points = reader.readCachedFloatArray(processId);
        Paint paint = reader.readPaint(processId);
        if (target.node == null || points == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawLines(points, paint);
            }
        }
    }

    /** DRAW_POINTS: window prefix, cached float[] pts, Paint -> Canvas.drawPoints. */
    public void handleCmd14(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        float[] points = reader.readCachedFloatArray(processId);
        Paint paint = reader.readPaint(processId);
        if (target.node == null || points == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawPoints(points, paint);
            }
        }
    }

    /** DRAW_CIRCLE: window prefix, float cx, cy, radius, Paint -> Canvas.drawCircle. */
    public void handleCmd15(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        float cx = reader.readFloat();
        float cy = reader.readFloat();
        float radius = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }
    }

    /** DRAW_OVAL: window prefix, RectF oval, Paint -> Canvas.drawOval. */
    public void handleCmd16(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        RectF oval = reader.readRectF();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || oval == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawOval(oval, paint);
            }
        }
    }

    /** DRAW_ROUND_RECT: window prefix, RectF rect, float rx, float ry, Paint -> Canvas.drawRoundRect. */
    public void handleCmd17(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        RectF rect = reader.readRectF();
        float rx = reader.readFloat();
        float ry = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || rect == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawRoundRect(rect, rx, ry, paint);
            }
        }
    }

    /** MEDIA_PLAYER_RELEASE: int hash. */
    public static void handleCmd18(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int hash = reader.readInt();
        NuboMediaPlayer player = activity.mediaManager.getMediaPlayer(hash);
        if (player != null) {
            activity.mediaManager.removeMediaPlayer(hash);
            player.totalRelease();
        }
    }

    /** DRAW_ARC: window prefix, RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint -> Canvas.drawArc. */
    public void handleCmd19(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        RectF oval = reader.readRectF();
        float startAngle = reader.readFloat();
        float sweepAngle = reader.readFloat();
        boolean useCenter = reader.readBoolean();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || oval == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
            }
        }
    }

    /** DRAW_PATH: window prefix, cached Path, Paint -> Canvas.drawPath. */
    public void handleCmd20(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        Path path = reader.readCachedPath(processId);
        Paint paint = reader.readPaint(processId);
        if (target.node == null || path == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawPath(path, paint);
            }
        }
    }

    /** DRAW_PAINT: window prefix, Paint -> Canvas.drawPaint. */
    public void handleCmd21(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        Paint paint = reader.readPaint(processId);
        if (target.node == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawPaint(paint);
            }
        }
    }

    /** DRAW_BITMAP_RECT: window prefix, Bitmap, Rect src (nullable), RectF dst, Paint (nullable) -> Canvas.drawBitmap. */
    public void handleCmd22(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        Bitmap bitmap = readBitmap(reader, processId);
        Rect src = reader.readRect();
        RectF dst = reader.readRectF();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || bitmap == null || dst == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawBitmap(bitmap, src, dst, paint);
            }
        }
    }

    /**
     * AUDIO_RECORD_CREATE (ids 24 and 83): int hash, int audioSource, int sampleRateInHz, int
     * channelConfig, int audioFormat, int bufferSizeInBytes.
     */
    public static void handleCmd24(NuboClientActivity activity, DrawCommandReader reader, int processId) throws IOException {
        int hash = reader.readInt();
        int audioSource = reader.readInt();
        int sampleRate = reader.readInt();
        int channelConfig = reader.readInt();
        int audioFormat = reader.readInt();
        int bufferSize = reader.readInt();
        try {
            NuboAudioRecord record = new NuboAudioRecord(hash, processId, audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            activity.mediaManager.addAudioRecord(hash, record, processId);
        } catch (Exception e) {
            Log.e(TAG, "audio record " + hash + ": cannot create", e);
        }
    }

    /** DRAW_BITMAP_MATRIX: window prefix, Bitmap, Matrix, Paint (nullable) -> Canvas.drawBitmap. */
    public void handleCmd25(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        Bitmap bitmap = readBitmap(reader, processId);
        Matrix matrix = reader.readMatrix();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || bitmap == null || matrix == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }
    }

    /** DRAW_TEXT_ON_PATH: window prefix, cached String text, cached Path, float hOffset, float vOffset, Paint -> Canvas.drawTextOnPath. */
    public void handleCmd26(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        String text = reader.readCachedString(processId);
        Path path = reader.readCachedPath(processId);
        float hOffset = reader.readFloat();
        float vOffset = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || text == null || path == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
            }
        }
    }

    /** DRAW_POS_TEXT: window prefix, cached String text, cached float[] pos, Paint -> Canvas.drawPosText. */
    @SuppressWarnings("deprecation")
    public void handleCmd27(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        String text = reader.readCachedString(processId);
        float[] pos = reader.readCachedFloatArray(processId);
        Paint paint = reader.readPaint(processId);
        if (target.node == null || text == null || pos == null || paint == null || pos.length < 2 * text.length()) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawPosText(text, pos, paint);
            }
        }
    }

    /** MEDIA_PLAYER_SET_DISPLAY: int hash, int surfaceId, long objectId. */
    public static void handleCmd28(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        NuboMediaPlayer player = activity.mediaManager.getMediaPlayer(reader.readInt());
        int surfaceId = reader.readInt();
        long objectId = reader.readLong();
        ClientSurfaceView surfaceView = (ClientSurfaceView) activity.surfaceManager.getSurfaceMap(surfaceId).get(objectId);
        if (player != null && surfaceView != null) {
            player.setDisplay(surfaceView.holder);
        }
    }

    /** AUDIO_RECORD_START: int hash. */
    public static void handleCmd29(NuboClientActivity activity, DrawCommandReader reader, int processId) throws IOException {
        NuboAudioRecord record = activity.mediaManager.getAudioRecord(reader.readInt(), processId);
        if (record != null) {
            try {
                record.startRecording();
            } catch (IllegalStateException e) {
                Log.e(TAG, "audio record start", e);
            }
        }
    }

    /** SAVE_LAYER: window prefix, Paint (nullable), int saveFlags -> Canvas.saveLayer over the window. */
    public void handleCmd30(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        Paint paint = reader.readPaint(processId);
        int saveFlags = reader.readInt();
        if (target.node == null) {
            return;
        }
        synchronized (target.node.lock) {
            if (canvasOf(target) != null) {
                target.node.cache.saveLayer(paint, saveFlags);
            }
        }
    }

    /** RESTORE_LAYER: window prefix -> Canvas.restore of the last saved layer. */
    public void handleCmd31(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        if (target.node == null) {
            return;
        }
        synchronized (target.node.lock) {
            CanvasState state = target.node.cache;
            if (state != null && state.saveCount > 0) {
                state.restoreCanvas();
                state.canvas.restore();
                state.saveCount--;
                target.node.dirty = true;
            }
        }
    }

    /** RESIZE_WINDOW: int wndId, int width, int height (remote units). */
    public void handleCmd32(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        int width = reader.readInt();
        int height = reader.readInt();
        StackNode node = findNode(processId, wndId);
        if (node == null) {
            return;
        }
        node.resize(width, height);
        if (node.window instanceof ClientPopupWindow) {
            node.window.setWidth((int) (width * density));
            node.window.setHeight((int) (height * density));
        }
    }

    /** DRAW_TEXT_RANGE: window prefix, cached String text, int start, int end, float x, float y, Paint -> Canvas.drawText. */
    public void handleCmd33(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        String text = reader.readCachedString(processId);
        int start = reader.readInt();
        int end = reader.readInt();
        float x = reader.readFloat();
        float y = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || text == null || paint == null || start < 0 || end > text.length() || start > end) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawText(text, start, end, x, y, paint);
            }
        }
    }

    /** DRAW_POINT: window prefix, float x, float y, Paint -> Canvas.drawPoint. */
    public void handleCmd71(DrawCommandReader reader, int processId, int n) throws IOException {
        DrawTarget target = readDrawTarget(reader, processId);
        float x = reader.readFloat();
        float y = reader.readFloat();
        Paint paint = reader.readPaint(processId);
        if (target.node == null || paint == null) {
            return;
        }
        synchronized (target.node.lock) {
            Canvas canvas = canvasOf(target);
            if (canvas != null) {
                canvas.drawPoint(x, y, paint);
            }
        }
    }

    /**
     * SET_INPUT: int wndId, String text, int inputType, int imeOptions, String hint, String
     * actionLabel, int selStart, int selEnd. The window's panel takes the editor; its process owns
     * the soft keyboard.
     */
    public void handleCmd72(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        String text = reader.readString();
        final int inputType = reader.readInt();
        final int imeOptions = reader.readInt();
        final String hint = reader.readString();
        final String actionLabel = reader.readString();
        final int selStart = reader.readInt();
        final int selEnd = reader.readInt();
        PopupWindowHost host = findHost(processId, wndId);
        final ContentView content = host != null ? host.getTouchHandler() : null;
        if (content == null) {
            return;
        }
        final String editorText = text != null ? text : "";
        softInputProcessId = processId;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                content.setupInput(editorText, inputType, imeOptions, hint, actionLabel, selStart, selEnd);
            }
        });
        uiHandler.postDelayed(new DelayedFocusRunnable(content), 100L);
    }

    /** UPDATE_SELECTION: int wndId, int selStart, int selEnd. */
    public void handleCmd73(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        final int selStart = reader.readInt();
        final int selEnd = reader.readInt();
        PopupWindowHost host = findHost(processId, wndId);
        final ContentView content = host != null ? host.getTouchHandler() : null;
        if (content != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    content.updateSelection(selStart, selEnd);
                }
            });
        }
    }

    /** CAMERA_SET_ORIENTATION: int cameraHash, int degrees. */
    public void handleCmd74(DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        int degrees = reader.readInt();
        cameraManager.setOrientation(cameraHash, degrees);
    }

    /** SET_ORIENTATION, no payload: n is the ActivityInfo.SCREEN_ORIENTATION_* the remote app asks for. */
    public void handleCmd75(int n) {
        appOrientation = n;
        currentOrientation = n;
        OrientationTask task = new OrientationTask(this);
        runOnUiAndWait(task, task);
    }

    /** SET_PACKAGE_NAME: int processId, String packageName. */
    public void handleCmd76(DrawCommandReader reader, int n) throws IOException {
        int processId = reader.readInt();
        String packageName = reader.readString();
        synchronized (packageNames) {
            if (packageName != null) {
                packageNames.put(processId, packageName);
            } else {
                packageNames.remove(processId);
            }
        }
    }

    /** ROUND_TRIP_REPLY: long sentTimeMs (the time of a client probe, command 24). */
    public void handleCmd77(DrawCommandReader reader, int n) throws IOException {
        long sentTime = reader.readLong();
        long now = System.currentTimeMillis();
        NetworkStats.instance.updateRtt(sentTime, now);
        badRttCount = now - sentTime > 1000L ? badRttCount + 1 : 0;
    }

    /** CAMERA_AUTOFOCUS_MOVE: int cameraHash, boolean enabled. */
    public void handleCmd78(DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        boolean enabled = reader.readBoolean();
        cameraManager.setAutoFocusMoveEnabled(cameraHash, enabled);
    }

    /** MEDIA_CODEC_INPUT: int codecIdx, byte[] data, long presentationTimeUs, int flags. */
    public void handleCmd79(DrawCommandReader reader, int processId, int n) throws IOException {
        int codecIdx = reader.readInt();
        queueCodecInput(codecIdx, reader);
    }

    private void queueCodecInput(int codecIdx, DrawCommandReader reader) throws IOException {
        byte[] data = reader.readByteArray();
        long presentationTimeUs = reader.readLong();
        int flags = reader.readInt();
        MediaDecoder decoder = mediaManager.getMediaDecoder(codecIdx);
        if (decoder != null && data != null) {
            decoder.queueInputBuffer(data, 0, data.length, presentationTimeUs, flags);
        }
    }

    /** SET_WINDOW_ID: int wndId, int newWndId. */
    public void handleCmd80(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        int newWndId = reader.readInt();
        PopupWindowHost host = findHost(processId, wndId);
        if (host != null) {
            host.setWndId(newWndId);
        }
    }

    /** ADD_MENU: int wndId -> the floating menu moves onto that window. */
    public void handleCmd81(DrawCommandReader reader, int processId, int n) throws IOException {
        final PopupWindowHost host = findHost(processId, reader.readInt());
        if (host == null) {
            return;
        }
        runOnUiAndWait(new Runnable() {
            @Override
            public void run() {
                currentWindow = host;
                new AddMenuToWindowRunnable(NuboClientActivity.this).run();
            }
        });
    }

    /** TOAST: String text, int duration (Toast.LENGTH_SHORT 0 or LENGTH_LONG 1). */
    public void handleCmd82(DrawCommandReader reader, int n) throws IOException {
        String text = reader.readString();
        int duration = reader.readInt();
        if (text != null) {
            reconnectionManager.handler.post(new ToastRunnable(reconnectionManager, text, duration));
        }
    }

    /** FINGERPRINT_AUTH (85): boolean useCryptoPrompt, int requestCode, String title; answered by command 36. */
    public static void authenticateFingerprint(NuboClientActivity activity, DrawCommandReader reader, int processId) throws IOException {
        boolean useCryptoPrompt = reader.readBoolean();
        int requestCode = reader.readInt();
        String title = reader.readString();
        activity.uiHandler.post(new FingerprintAuthenticateTask(activity, useCryptoPrompt, requestCode, title));
    }

    /** AUDIO_RECORD_STOP: int hash. */
    public static void handleCmd87(NuboClientActivity activity, DrawCommandReader reader, int processId) throws IOException {
        NuboAudioRecord record = activity.mediaManager.getAudioRecord(reader.readInt(), processId);
        if (record != null) {
            record.stop();
        }
    }

    /** SESSION_CLOSED: String message -> the session-closed dialog; the connection is not renewed. */
    public static void handleCmd88(NuboClientActivity activity, DrawCommandReader reader) throws IOException {
        String message = reader.readString();
        activity.uiHandler.post(new SessionClosedDialogTask(message != null ? message : ""));
    }

    /** REQUEST_CONTACTS, no payload: the contacts are uploaded (command 61). */
    public static void handleCmd89(NuboClientActivity activity) {
        activity.uiHandler.post(new ActivityFinishTask(activity));
    }

    /** CAMERA_OPEN: int cameraId, int cameraHash (asks for the camera permission first). */
    public static void handleCmd90(final NuboClientActivity activity, DrawCommandReader reader, final int processId, int n) throws IOException {
        final int cameraId = reader.readInt();
        final int cameraHash = reader.readInt();
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Dexter.withActivity(activity).withPermission(Manifest.permission.CAMERA)
                        .withListener(new CameraOpenListener(activity.cameraManager, cameraId, cameraHash, processId)).check();
            }
        });
    }

    /** CAMERA_SET_PARAMETERS: int cameraHash, String parameters (Camera.Parameters.flatten form). */
    public static void handleCmd91(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        String parameters = reader.readString();
        if (parameters != null) {
            activity.cameraManager.setParameters(parameters, cameraHash);
        }
    }

    /**
     * AUDIO_PARAMS: boolean playbackStarted, int playbackStreamType, boolean recordStarted, int
     * recordInputSource, boolean speakerPhoneOn, boolean topProcess.
     */
    public static void handleCmd92(NuboClientActivity activity, DrawCommandReader reader, int n) throws IOException {
        boolean playbackStarted = reader.readBoolean();
        int playbackStreamType = reader.readInt();
        boolean recordStarted = reader.readBoolean();
        int recordInputSource = reader.readInt();
        boolean speakerPhoneOn = reader.readBoolean();
        boolean topProcess = reader.readBoolean();
        AudioManager audio = activity.audioManager;
        if (audio != null) {
            audio.setAudioParams(playbackStarted, playbackStreamType, recordStarted, recordInputSource, speakerPhoneOn, topProcess);
        }
    }

    /** SHOW_WHEN_LOCKED, no payload: n != 0 shows the session above the lock screen, 0 stops that. */
    public static void handleCmd93(NuboClientActivity activity, int n) {
        activity.uiHandler.post(n != 0 ? new AddSecureFlagRunnable(activity) : new ClearSecureFlagRunnable(activity));
    }

    /** CAMERA_PREVIEW: int cameraHash, boolean oneShot -> preview frames (command 62 on the camera channel). */
    public static void handleCmd94(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        boolean oneShot = reader.readBoolean();
        activity.cameraManager.setPreviewCallback(cameraHash, oneShot);
    }

    /** LOCATION_UPDATES, no payload: n != 0 starts the location updates (command 33), 0 stops them. */
    public static void handleCmd95(final NuboClientActivity activity, final int n) {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (n != 0) {
                    activity.startPlayerLocationListener();
                } else {
                    activity.removeLocationListeners();
                }
            }
        });
    }

    /** SOFT_KEYBOARD, no payload: n > 0 shows the soft keyboard for process n, 0 hides it. */
    public static void handleCmd96(final NuboClientActivity activity, final int n) {
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                View focus = activity.getCurrentFocus();
                if (n > 0) {
                    activity.softInputProcessId = n;
                    activity.softInputShown = true;
                    activity.inputMethodManager.showSoftInput(focus != null ? focus : activity.frameLayout, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    activity.softInputShown = false;
                    if (focus != null) {
                        activity.inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * PROCESS_EXIT, no payload: the process's windows, media, cameras, sensors and caches go. When it is the
     * virtual app (the one app the host shows, hide_nubo_app_package_name), the host app is told.
     */
    public static void handleCmd97(NuboClientActivity activity, int processId) {
        String packageName = activity.packageNames.get(processId);
        activity.closeProcess(processId);
        NuboLifecycleListener listener = NuboActivity.nuboLifecycleListener;
        if (listener != null && packageName != null && packageName.equals(activity.settings.hideAppPackageName)) {
            listener.onVirtualAppExit();
        }
    }

    /** CLEAR_PROCESS_CACHE, no payload: the process's draw caches are dropped (and command 14 sent). */
    public static void handleCmd98(NuboClientActivity activity, int processId) {
        activity.clearCache(processId);
    }

    /** SENSOR_ENABLE: int clientId, int sensorType, int requestId, int maxReportLatencyUs -> events as command 64. */
    public void handleCmd99(DrawCommandReader reader) throws IOException {
        int clientId = reader.readInt();
        int sensorType = reader.readInt();
        int requestId = reader.readInt();
        int latency = reader.readInt();
        sensorStore().enableSensor(clientId, sensorType, requestId, latency);
    }

    /** SENSOR_DISABLE: int clientId, int sensorType, int requestId. */
    public void handleCmd100(DrawCommandReader reader) throws IOException {
        int clientId = reader.readInt();
        int sensorType = reader.readInt();
        int requestId = reader.readInt();
        sensorStore().disableSensor(clientId, sensorType, requestId);
    }

    /** ALIVE, no payload (n = 0): the windows of the process drawn since their last PRESENT are shown. */
    public static void handleCmd101(NuboClientActivity activity, int processId, int n) {
        WindowsStack stack = activity.windowStacks.get(processId);
        if (stack == null) {
            return;
        }
        for (Object item : stack.nodes.toArray()) {
            StackNode node = (StackNode) item;
            if (node.dirty) {
                activity.showNode(node, null);
            }
        }
    }

    /** CAMERA_AUTOFOCUS: int cameraHash, boolean enabled (true starts, false cancels). */
    public static void handleCmd102(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        boolean enabled = reader.readBoolean();
        activity.cameraManager.setAutoFocus(cameraHash, enabled);
    }

    /** CAMERA_ZOOM: int cameraHash, int zoom (a value starts a smooth zoom to it, -1 stops it). */
    public static void handleCmd103(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        int zoom = reader.readInt();
        if (zoom >= 0) {
            activity.cameraManager.setZoomListener(cameraHash);
            activity.cameraManager.startSmoothZoom(cameraHash, zoom);
        } else {
            activity.cameraManager.stopSmoothZoom(cameraHash);
        }
    }

    /** CAMERA_FACE_DETECTION: int cameraHash, boolean enabled. */
    public static void handleCmd104(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        boolean enabled = reader.readBoolean();
        if (enabled) {
            activity.cameraManager.setFaceDetectionCallback(cameraHash);
        }
        activity.cameraManager.setFaceDetection(cameraHash, enabled);
    }

    /** FOCUS_WINDOW, no payload: n is the window id of the process that gets the focus. */
    public static void handleCmd105(final NuboClientActivity activity, int processId, int n) {
        final PopupWindowHost host = activity.findHost(processId, n);
        if (host == null) {
            return;
        }
        activity.runOnUiAndWait(new Runnable() {
            @Override
            public void run() {
                activity.currentWindow = host;
                activity.focusWindow = true;
                new ActivityPopRunnable(activity).run();
                ContentView content = host.getTouchHandler();
                if (content != null) {
                    new FocusRequestRunnable(content).run();
                }
            }
        });
    }

    /**
     * CREATE_SURFACE: int wndId, long objectId, int width, int height, int marginLeft, int
     * marginTop (remote units), boolean isTop, int surfaceType, int visibility. The surface goes
     * into the window's container and is known by (wndId, objectId).
     */
    public void handleCmd107(DrawCommandReader reader, int processId) throws IOException {
        int wndId = reader.readInt();
        long objectId = reader.readLong();
        int width = reader.readInt();
        int height = reader.readInt();
        int marginLeft = reader.readInt();
        int marginTop = reader.readInt();
        boolean isTop = reader.readBoolean();
        int surfaceType = reader.readInt();
        int visibility = reader.readInt();
        PopupWindowHost host = findHost(processId, wndId);
        if (host == null || host.getContainer() == null) {
            Log.e(TAG, "CREATE_SURFACE. no window " + wndId + " in process " + processId);
            return;
        }
        Integer threadId = (Integer) surfaceManager.threadIdsByObjectId.get(objectId);
        SurfaceCreator creator = new SurfaceCreator(surfaceManager, this, wndId, objectId, host.getContainer(),
                (int) (width * density), (int) (height * density), (int) (marginLeft * density), (int) (marginTop * density),
                isTop, surfaceType, surfaceManager.getSurfaceMap(wndId), visibility, threadId);
        runOnUiAndWait(creator, creator);
    }

    /** UPDATE_SURFACE: int wndId, long objectId, int width, int height, int marginLeft, int marginTop (remote units), int visibility. */
    public void handleCmd108(DrawCommandReader reader, int processId) throws IOException {
        int wndId = reader.readInt();
        long objectId = reader.readLong();
        int width = reader.readInt();
        int height = reader.readInt();
        int marginLeft = reader.readInt();
        int marginTop = reader.readInt();
        int visibility = reader.readInt();
        ClientSurfaceView surfaceView = (ClientSurfaceView) surfaceManager.getSurfaceMap(wndId).get(objectId);
        if (surfaceView == null) {
            return;
        }
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                (int) (width * density), (int) (height * density));
        params.setMargins((int) (marginLeft * density), (int) (marginTop * density) + PanelDialog.statusBarHeight, 0, 0);
        uiHandler.post(new LayoutUpdater(params, surfaceView, visibility));
    }

    /** REMOVE_SURFACE: int wndId, long objectId. */
    public void handleCmd109(DrawCommandReader reader, int processId) throws IOException {
        int wndId = reader.readInt();
        long objectId = reader.readLong();
        final ClientSurfaceView surfaceView = (ClientSurfaceView) surfaceManager.getSurfaceMap(wndId).get(objectId);
        if (surfaceView == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                surfaceView.parentLayout.removeView(surfaceView);
            }
        });
    }

    /** SHOW_WINDOW: int wndId, boolean visible, boolean focus, boolean restoreMenu. */
    public void handleCmd110(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        boolean visible = reader.readBoolean();
        boolean focus = reader.readBoolean();
        boolean restoreMenu = reader.readBoolean();
        PopupWindowHost host = findHost(processId, wndId);
        if (host == null) {
            return;
        }
        currentWindow = host;
        lastWindowVisible = visible;
        focusWindow = focus;
        this.restoreMenu = restoreMenu;
        runOnUiAndWait(new ShowMenuRunnable(this), host);
    }

    /** HIDE_WINDOW: int wndId. */
    public void handleCmd111(DrawCommandReader reader, int processId, int n) throws IOException {
        PopupWindowHost host = findHost(processId, reader.readInt());
        if (host == null) {
            return;
        }
        currentWindow = host;
        focusWindow = false;
        runOnUiAndWait(new HideMenuRunnable(this), host);
    }

    /** RESTORE_WINDOW: int wndId, boolean restoreMenu. */
    public void handleCmd112(DrawCommandReader reader, int processId, int n) throws IOException {
        PopupWindowHost host = findHost(processId, reader.readInt());
        boolean restoreMenu = reader.readBoolean();
        if (host == null) {
            return;
        }
        currentWindow = host;
        this.restoreMenu = restoreMenu;
        ShowMenuWindowRunnable task = new ShowMenuWindowRunnable(this);
        runOnUiAndWait(task, task);
    }

    /** SENSORS_RELEASE: int clientId (-1: every client). */
    public void handleCmd113(DrawCommandReader reader) throws IOException {
        sensorStore().disableClientSensors(reader.readInt());
    }

    /** KEYBOARD_HEIGHT: boolean fullscreen; answered by command 39 with the height in remote units. */
    public void handleCmd114(DrawCommandReader reader) throws IOException {
        boolean fullscreen = reader.readBoolean();
        int height = measureKeyboardHeight(fullscreen);
        OutputStreamManager out = connection;
        if (out != null) {
            out.sendCmd(CMD_KEYBOARD_HEIGHT, -1000, Integer.valueOf((int) (height / density)));
        }
    }

    /** Adds a hidden input container, brings up the soft keyboard and waits for its height (pixels). */
    private int measureKeyboardHeight(boolean fullscreen) {
        if (!hasKeyboard) {
            return 0;
        }
        final ContainerLayout container = new ContainerLayout(this, android.text.InputType.TYPE_CLASS_TEXT,
                android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI, this);
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutKeyboardListener(this, fullscreen, container));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        keyboardHeight = 0;
        synchronized (keyboardLock) {
            keyboardWaiting = true;
            uiHandler.post(new ViewAddRunnable(this, container, params));
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    container.requestFocus();
                    inputMethodManager.showSoftInput(container, InputMethodManager.SHOW_FORCED);
                }
            });
            try {
                keyboardLock.wait(KEYBOARD_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            keyboardWaiting = false;
        }
        uiHandler.post(new ViewRemoveRunnable(this, container));
        return keyboardHeight;
    }

    /** SHOW_INPUT: int inputType, int imeOptions, boolean fullscreen -> the soft keyboard comes up with that editor. */
    public void handleCmd115(DrawCommandReader reader) throws IOException {
        int inputType = reader.readInt();
        int imeOptions = reader.readInt();
        boolean fullscreen = reader.readBoolean();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        uiHandler.post(new AddViewRunnable(this, new InputLinearLayout(this, inputType, imeOptions, this), params, fullscreen));
    }

    /** MENU_BAR: boolean fromTop -> the floating menu slides in (from the top edge when fromTop). */
    public void handleCmd116(DrawCommandReader reader) throws IOException {
        uiHandler.post(new SlidingPanelTask(this, reader.readBoolean()));
    }

    /** CLOSE_WINDOW: int wndId -> the window is dismissed and leaves the stack. */
    public void handleCmd118(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        WindowsStack stack = windowStacks.get(processId);
        StackNode node = stack != null ? stack.findNodeByWndId(wndId) : null;
        if (node == null) {
            return;
        }
        PopupWindowHost host = node.window;
        stack.nodes.remove(node);
        removeFromZOrder(host);
        if (host instanceof ClientPopupWindow) {
            runOnUiAndWait(new CloseWindowTask((ClientPopupWindow) host));
        } else {
            currentWindow = host;
            DialogDismissTask task = new DialogDismissTask(this);
            runOnUiAndWait(task, task);
        }
        node.release();
        mainHandler.sendEmptyMessage(1);
    }

    /** UPDATE_POPUP: int wndId, boolean sizeChanged, int x, int y, int width, int height (remote units). */
    public void handleCmd120(DrawCommandReader reader, int processId, int n) throws IOException {
        int wndId = reader.readInt();
        boolean sizeChanged = reader.readBoolean();
        int x = reader.readInt();
        int y = reader.readInt();
        int width = reader.readInt();
        int height = reader.readInt();
        PopupWindowHost host = findHost(processId, wndId);
        if (!(host instanceof ClientPopupWindow)) {
            return;
        }
        ClientPopupWindow popup = (ClientPopupWindow) host;
        popup.setWidth((int) (width * density));
        popup.setHeight((int) (height * density));
        popup.popupWindowUpdate(sizeChanged, x, y, width, height);
    }

    /** MEDIA_CODEC_FLUSH: int codecIdx. */
    public static void handleCmd121(DrawCommandReader reader, int processId) throws IOException {
        int codecIdx = reader.readInt();
        NuboClientActivity activity = instance;
        MediaDecoder decoder = activity != null ? activity.mediaManager.getMediaDecoder(codecIdx) : null;
        if (decoder != null) {
            decoder.flush();
        }
    }

    /** MEDIA_CODEC_RELEASE: int codecIdx. */
    public static void handleCmd122(DrawCommandReader reader, int processId) throws IOException {
        int codecIdx = reader.readInt();
        NuboClientActivity activity = instance;
        if (activity != null) {
            activity.mediaManager.removeMediaDecoder(codecIdx);
        }
    }

    /** OPEN_CHANNEL: int process, int type, int idx -> the client opens that side channel (on the main connection only). */
    public void handleCmd123(DrawCommandReader reader, boolean isMainChannel) throws IOException {
        int process = reader.readInt();
        int type = reader.readInt();
        int idx = reader.readInt();
        if (isMainChannel && getChannel(process, type, idx) == null) {
            openChannel(process, type, idx);
        }
    }

    /** CAMERA_TAKE_PICTURE: int cameraHash -> the picture goes to the camera channel or is uploaded. */
    public static void handleCmd124(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        int cameraHash = reader.readInt();
        activity.cameraManager.takePicture(activity, cameraHash, processId);
    }

    /** ATTACH_SURFACE: int wndId, long objectId, int threadId -> binds the surface to the process's GL or video thread. */
    public void handleCmd125(DrawCommandReader reader, int processId) throws IOException {
        int wndId = reader.readInt();
        long objectId = reader.readLong();
        int threadId = reader.readInt();
        ClientSurfaceView surfaceView = (ClientSurfaceView) surfaceManager.getSurfaceMap(wndId).get(objectId);
        if (surfaceView == null) {
            return;
        }
        if (surfaceView.surfaceReady) {
            surfaceManager.setPendingReattach(surfaceView, threadId, false);
            attachSurfaceToThread(surfaceView, processId, threadId);
        } else {
            surfaceManager.setPendingReattach(surfaceView, threadId, true);
        }
    }

    /** RELEASE_WINDOW: int wndId -> the window is hidden and its canvas freed until it draws again. */
    public void handleCmd126(DrawCommandReader reader, int processId, int n) throws IOException {
        PopupWindowHost host = findHost(processId, reader.readInt());
        if (host == null) {
            return;
        }
        synchronized (pendingWindows) {
            pendingWindows.add(host);
        }
        mainHandler.sendEmptyMessage(1);
    }

    /** GL_COMMAND: int threadId, int generation, byte[] data; return values go back as command 30 on the same connection. */
    public void handleCmd128(DrawCommandReader reader, int processId, int n, OutputStreamManager streamMgr) throws IOException {
        int threadId = reader.readInt();
        int generation = reader.readInt();
        byte[] data = reader.readByteArray();
        glStreamMgr = streamMgr;
        try {
            GLThreadManager.sendGLCommand(processId, threadId, data.length, data, generation);
        } catch (LinkageError e) {
            Log.e(TAG, "GL_COMMAND. OpenGL renderer not available", e);
        }
    }

    /** MEDIA_PLAYER_SET_VOLUME: int hash, float left, float right. */
    public void handleCmd129(DrawCommandReader reader, int processId, int n) throws IOException {
        NuboMediaPlayer player = mediaManager.getMediaPlayer(reader.readInt());
        float left = reader.readFloat();
        float right = reader.readFloat();
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    /** CAMERA_INTENT: int cameraHash, boolean video -> the system camera app; the result comes back as a picture. */
    public void handleCmd130(DrawCommandReader reader, final int processId) throws IOException {
        final int cameraHash = reader.readInt();
        final boolean video = reader.readBoolean();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callbackProcessId = processId;
                pendingCameraHash = cameraHash;
                Dexter.withActivity(NuboClientActivity.this).withPermission(Manifest.permission.CAMERA)
                        .withListener(new CameraPermissionListener(cameraManager, video, NuboClientActivity.this)).check();
            }
        });
    }

    /**
     * CHANNEL_DATA: byte[] data, long presentationTimeUs, int flags -> the data of a side channel:
     * codec input on a media codec channel (type 1, index = codecIdx), audio on an audio channel (type 4).
     */
    public void handleCmd131(DrawCommandReader reader, int processId, int n, int channelProcess, int channelType, int channelIdx) throws IOException {
        if (channelType == 1) {
            queueCodecInput(channelIdx, reader);
            return;
        }
        byte[] data = reader.readByteArray();
        reader.readLong();
        reader.readInt();
        AudioManager audio = audioManager;
        if (channelType == 4 && audio != null && data != null) {
            audio.outAudioPacket(data);
        }
    }

    /**
     * MEDIA_CODEC_CREATE: int codecIdx, MediaFormat, int surfaceId, long surfaceKey. A video codec
     * waits for its surface (surfaceId, surfaceKey); its input comes on the channel (process, 1, codecIdx).
     */
    public void handleCmd132(DrawCommandReader reader, int processId) throws IOException {
        int codecIdx = reader.readInt();
        MediaFormat format = reader.readMediaFormat();
        int surfaceId = reader.readInt();
        long surfaceKey = reader.readLong();
        MediaDecoder decoder = new MediaDecoder();
        try {
            decoder.init(processId, codecIdx, format, this);
        } catch (RuntimeException e) {
            Log.e(TAG, "MEDIA_CODEC_CREATE. bad format " + format, e);
            return;
        }
        MediaDecoder pair = mediaManager.addMediaDecoder(codecIdx, decoder, processId);
        if (pair != null) {
            decoder.syncDecoder = pair;
            pair.syncDecoder = decoder;
        }
        if (decoder.isAudio()) {
            decoder.startDecoder(null, null);
            openChannel(processId, 1, codecIdx);
        } else {
            new Thread(new MediaCodecCommand(this, surfaceId, surfaceKey, decoder, processId, codecIdx), "MediaCodecCommand").start();
        }
    }

    /** CAMERA_RELEASE, empty payload: the process's cameras are released. */
    public static void handleCmd133(NuboClientActivity activity, DrawCommandReader reader, int processId, int n) throws IOException {
        activity.cameraManager.releaseCamera(processId);
    }

    /** AUDIO_RECORD_RELEASE: int hash. */
    public static void handleCmd134(NuboClientActivity activity, DrawCommandReader reader, int processId) throws IOException {
        activity.mediaManager.removeAudioRecorder(reader.readInt(), processId);
    }

    /** BIOMETRIC_AUTH: int publicKeyHash, int timestamp, Bundle prompt; answered by command 137 ((byte) -119). */
    public void handleCmd135(DrawCommandReader reader) throws IOException {
        int publicKeyHash = reader.readInt();
        int timestamp = reader.readInt();
        Bundle prompt = reader.readBundle();
        uiHandler.post(new BiometricAuthTask(this, publicKeyHash, timestamp, prompt != null ? prompt : new Bundle()));
    }

    /** BIOMETRIC_NEW_KEY, empty payload: a new signing key; its public key goes back as step 3 of command 137. */
    public void handleCmd136(DrawCommandReader reader) throws IOException {
        try {
            BiometricAuthenticator.generateKeyPair();
        } catch (Exception e) {
            Log.e(TAG, "BIOMETRIC_NEW_KEY", e);
            sendBiometricError(e);
        }
    }

    /** BIOMETRIC_KEY, empty payload: the public key of the signing key (made when missing), as step 3 of command 137. */
    public void handleCmd137(DrawCommandReader reader) throws IOException {
        try {
            java.security.KeyPair keyPair = BiometricAuthenticator.loadKeyPair();
            if (keyPair == null) {
                BiometricAuthenticator.generateKeyPair();
            } else {
                OutputStreamManager.getInstance().sendCmd((byte) -119, -1000, 3, "EC",
                        android.util.Base64.encodeToString(keyPair.getPublic().getEncoded(), android.util.Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e(TAG, "BIOMETRIC_KEY", e);
            sendBiometricError(e);
        }
    }

    public static void sendBiometricError(Exception e) {
        OutputStreamManager.getInstance().sendCmd((byte) -119, -1000, 6, 1, String.valueOf(e.getMessage()));
    }
}
