package com.taldalio.hvmi.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.DeviceCamera;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import stubs.server.GatewayStandIn;
import stubs.server.GatewayStandIn.Payload;
import stubs.server.MgmtStandIn;

/**
 * Camera for the remote apps: the gateway opens a camera side channel (123: process, type 3, camera id), opens the
 * device camera for a remote app (90: camera id, hash; the session asks for the camera permission first) and has
 * it take a picture (124: hash). From revision 350 on (the stand-in's validate answers 400) the picture goes back
 * whole on the camera's side channel (63: hash, event 6, the JPEG). A picture asked for a camera the remote app
 * never opened is not taken. (One test: the app keeps its state in static singletons, so a JVM runs one session.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraTest {
    private static final int PROCESS = GatewayStandIn.SCENE_PROCESS;
    private static final int CAMERA_ID = 0;
    private static final int HASH = 0x2c4e61;

    private final MgmtStandIn mgmt = new MgmtStandIn();
    private final GatewayStandIn gateway = new GatewayStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        gateway.start(0);
        Session.setUp(mgmt, gateway);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(CAMERA_ID, back);
    }

    @After
    public void tearDown() {
        gateway.stop();
        mgmt.stop();
    }

    @Test
    public void pictureGoesBackOnTheCameraChannel() throws IOException {
        Host host = Activation.launch(mgmt);
        Session.start(host, mgmt, gateway);

        // A picture of a camera the remote app never opened: none is taken, nothing goes back.
        gateway.send(PROCESS, GatewayStandIn.CAMERA_TAKE_PICTURE, new Payload().i(HASH + 1));
        host.run(2000);
        assertTrue(gateway.cameraEvents().isEmpty());

        gateway.send(PROCESS, GatewayStandIn.OPEN_CHANNEL,
                new Payload().i(PROCESS).i(GatewayStandIn.CAMERA_CHANNEL).i(CAMERA_ID));
        long end = System.currentTimeMillis() + 5000;
        while (!cameraChannelOpen() && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertTrue("the camera channel logs in", cameraChannelOpen());
        gateway.send(PROCESS, GatewayStandIn.CAMERA_OPEN, new Payload().i(CAMERA_ID).i(HASH));
        host.run(1000);

        byte[] jpeg = jpeg(64, 48, 0xFF2080C0);
        DeviceCamera.setPicture(jpeg);
        gateway.send(PROCESS, GatewayStandIn.CAMERA_TAKE_PICTURE, new Payload().i(HASH));
        end = System.currentTimeMillis() + 5000;
        while (gateway.cameraEvents().isEmpty() && System.currentTimeMillis() < end) {
            host.run(50);
        }
        host.run(300);

        List<GatewayStandIn.CameraEvent> events = gateway.cameraEvents();
        assertEquals(1, events.size());
        GatewayStandIn.CameraEvent picture = events.get(0);
        assertFalse("on the camera's side channel", picture.mainConnection);
        assertEquals(PROCESS, picture.process);
        assertEquals(HASH, picture.cameraHash);
        assertEquals(GatewayStandIn.CAMERA_PICTURE, picture.event);
        assertArrayEquals(jpeg, picture.data);
    }

    private boolean cameraChannelOpen() {
        for (GatewayStandIn.ChannelLogin login : gateway.channelLogins()) {
            if (login.process == PROCESS && login.type == GatewayStandIn.CAMERA_CHANNEL && login.index == CAMERA_ID) {
                return true;
            }
        }
        return false;
    }

    private static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
