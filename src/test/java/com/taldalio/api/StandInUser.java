package com.taldalio.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import stubs.server.MgmtStandIn;

/**
 * Test steps for the api tests: a user of the management stand-in, activated and logged in through the library's
 * own calls (ClientApp.Params and ClientApp.Service, as a host app uses them), and a wait for a Service reply.
 */
final class StandInUser {
    static final String EMAIL = "dana@example.com";

    private StandInUser() {
    }

    /** Points the app at the stand-in, activates EMAIL and approves the activation as the user does by mail. */
    static void activate(MgmtStandIn mgmt) {
        mgmt.addUser(EMAIL, "Dana", "Levi", "+1 555 0100");
        ClientApp.Params.setMgmtURL(mgmt.url());
        ClientApp.Params.setEmail(EMAIL);
        JSONObject reply = reply(cb -> ClientApp.Service.sendActivationForExistingUserEmail(cb));
        assertNotNull("no activation reply", reply);
        ClientApp.Params.setActivationKey(reply.optString("activationKey"));
        assertTrue(mgmt.approveActivation(EMAIL));
    }

    /** activate, then validate and keep the login token where ValidationResponseTask keeps it; returns it. */
    static String login(MgmtStandIn mgmt) {
        activate(mgmt);
        NuboParams p = NuboParams.getInstance();
        String url = ApiUrls.validateUrl(p.getVirtualEmail(), p.getStoredDeviceId(), ClientApp.versionName, p.hideAppPackageName);
        JSONObject reply = reply(cb -> new SecureServiceRequest(url, null, cb).start());
        p.loginToken = reply.optString("loginToken");
        assertTrue("no login token: " + reply, !p.loginToken.isEmpty());
        return p.loginToken;
    }

    interface Call {
        void send(ClientApp.ServiceCallback callback);
    }

    /** Sends an asynchronous call and waits (up to 10 s) for its callback; the reply, or null if the call gave null. */
    static JSONObject reply(Call call) {
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        call.send(json -> replies.add(json == null ? JSONObject.NULL : json));
        try {
            Object reply = replies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback within 10 s", reply);
            return reply == JSONObject.NULL ? null : (JSONObject) reply;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
