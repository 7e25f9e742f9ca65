package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Location for the remote apps: when the gateway asks for location updates (95, value 1) the session asks the
 * user for the location permission, then follows the device's GPS provider (Robolectric's location manager) and
 * sends each fix to the gateway (33: provider, latitude, longitude, accuracy, time). When the user denies the
 * permission nothing is sent, and the next request of the gateway asks again. (One test: the app keeps its state in
 * static singletons, so a JVM runs one session.)
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void gpsFixReachesTheGateway() {
        Host host = Activation.launch(mgmt);
        Session.start(host, mgmt, gateway);
        ShadowLocationManager gps = gpsOf(host);

        // The user first denies the permission: the session follows no provider and sends nothing.
        host.allowPermissions = false;
        gateway.sendValue(GatewayStandIn.SCENE_PROCESS, GatewayStandIn.LOCATION_UPDATES, 1);
        host.run(1500);
        gps.simulateLocation(fix(51.5072, -0.1276, 20f, 1700000000000L));
        host.run(1000);
        assertTrue(gateway.locations().toString(), gateway.locations().isEmpty());

        // The gateway asks again, the user allows it: the next fix of the GPS provider reaches the gateway.
        host.allowPermissions = true;
        gateway.sendValue(GatewayStandIn.SCENE_PROCESS, GatewayStandIn.LOCATION_UPDATES, 1);
        awaitGpsListener(host, gps);
        gps.simulateLocation(fix(32.0853, 34.7818, 8f, 1700000060000L));
        List<GatewayStandIn.Fix> sent = awaitLocations(host, 1);

        GatewayStandIn.Fix fix = sent.get(0);
        assertEquals(LocationManager.GPS_PROVIDER, fix.provider);
        assertEquals(32.0853, fix.latitude, 0);
        assertEquals(34.7818, fix.longitude, 0);
        assertEquals(8f, fix.accuracy, 0);
        assertEquals(1700000060000L, fix.timeMs);
    }

    private static ShadowLocationManager gpsOf(Host host) {
        return shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static void awaitGpsListener(Host host, ShadowLocationManager gps) {
        long end = System.currentTimeMillis() + 5000;
        while (gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty() && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertTrue("the session follows the GPS provider\n" + host.describe(),
                !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private List<GatewayStandIn.Fix> awaitLocations(Host host, int count) {
        long end = System.currentTimeMillis() + 5000;
        while (gateway.locations().size() < count && System.currentTimeMillis() < end) {
            host.run(50);
        }
        List<GatewayStandIn.Fix> sent = gateway.locations();
        assertEquals(sent.toString(), count, sent.size());
        return sent;
    }
}
