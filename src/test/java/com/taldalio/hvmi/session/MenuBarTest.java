package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.login.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The floating menu bar on the session window: home (command 20 with the focused window) and recent apps (18); the
 * notifications panel: a tap on a notification sends 23 with the process and the notification's id. (The menu
 * has no back button; the back key is InputTest's.) A notification of the app in front is not listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuBarTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void menuAndNotificationsSendTheirCommands() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        openMenu(host, session);
        int sent = gateway.records(20).size();
        session.menuBarManager.homeButton.performClick();
        GatewayStandIn.Record home = awaitNew(host, 20, sent);
        assertEquals("home goes to the window in front", GatewayStandIn.SCENE_WINDOW, home.intAt(0));
        openMenu(host, session);
        sent = gateway.records(18).size();
        session.menuBarManager.recentAppsButton.performClick();
        assertEquals(0, awaitNew(host, 18, sent).data.length);

        // A notification of the remote app in front is not listed; one of another app is.
        notify(session, GatewayStandIn.SCENE_PACKAGE, "In front");
        host.run(200);
        View button = session.findViewById(R.id.button_notification);
        assertEquals(View.INVISIBLE, button.getVisibility());
        notify(session, "com.example.mail", "New mail");
        host.run(200);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        host.run(300);
        ListView list = findList(host, session);
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        sent = gateway.records(23).size();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 5, 0));
        GatewayStandIn.Record clicked = awaitNew(host, 23, sent);
        assertEquals(GatewayStandIn.SCENE_PROCESS, clicked.intAt(0));
        assertEquals("com.example.mail".hashCode(), clicked.intAt(4));
        assertFalse(session.notificationsShown);
    }

    /** Opens the menu items if they are closed: a tap on the floating button. */
    private static void openMenu(Host host, NuboClientActivity session) {
        if (session.menuBarManager.homeButton.getVisibility() == View.VISIBLE) {
            return;
        }
        Session.tapMenuButton(host, session);
        assertTrue(session.menuBarManager.homeButton.getVisibility() == View.VISIBLE);
    }

    /** A notification of a remote app, as the session's notification receiver takes it. */
    private static void notify(NuboClientActivity session, String packageName, String title) {
        Intent intent = new Intent(NuboClientActivity.NOTIFICATION_ACTION).putExtra("notifyAction", "ADD")
                .putExtra(session.getString(R.string.notification_title_offline), title).putExtra("notifyText", "text")
                .putExtra("notifyPackageName", packageName);
        LocalBroadcastManager.getInstance(session).sendBroadcast(intent);
    }

    /** The list of the notifications panel, a window of its own above the session. */
    private static ListView findList(Host host, NuboClientActivity session) {
        ShadowWindowManagerImpl windows = Shadow.extract(session.getWindowManager());
        for (View view : windows.getViews()) {
            View list = view.findViewById(R.id.notification_list);
            if (list instanceof ListView && ((ListView) list).getChildCount() > 0) {
                return (ListView) list;
            }
        }
        throw new AssertionError("no notification list\n" + host.describe());
    }

    /** The first record of cmd after the sent ones that were there before the tap. */
    private GatewayStandIn.Record awaitNew(Host host, int cmd, int sent) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<GatewayStandIn.Record> found = gateway.records(cmd);
            if (found.size() > sent) {
                return found.get(sent);
            }
            host.run(50);
        }
        throw new AssertionError("no new record " + cmd + " reached the gateway");
    }
}
