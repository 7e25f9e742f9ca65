package com.taldalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.client.support2.ParamValidator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MgmtStandIn;

/**
 * A management call through MgmtApiCall (SecureServiceRequest, as ClientApp.Service sends it) when the login token
 * has expired: the client validates again, puts the new token into the call and sends it once more.
 */
@RunWith(RobolectricTestRunner.class)
public class MgmtApiCallTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private String token;

    @Before
    public void loggedIn() throws Exception {
        ClientApp.instance = null;
        NuboParams.instance = null;
        ConfigResolver.instance = null;
        ClientApp.init(RuntimeEnvironment.getApplication());
        mgmt.start(0);
        token = StandInUser.login(mgmt);
        mgmt.setPasscode(StandInUser.EMAIL, "123456");
    }

    @After
    public void stopServer() {
        mgmt.stop();
    }

    @Test
    public void expiredLoginTokenIsRenewedAndTheCallSentAgain() throws Exception {
        mgmt.expireLoginToken(StandInUser.EMAIL);
        JSONObject reply = StandInUser.reply(cb -> ClientApp.Service.checkPasscode(cb, "123456"));
        assertEquals(1, reply.getInt("status"));
        String renewed = mgmt.lastRequest("/checkPasscode").get("loginToken");
        assertNotEquals(token, renewed);
        assertEquals(ClientApp.Params.getActivationKey(), mgmt.lastRequest("/validate").get("activationKey"));
    }

    @Test
    public void renewedTokenAlsoReplacesATokenAtTheEndOfTheUrl() throws Exception {
        // the resend URL ends with the token (OTPForm's resend request is built the same way)
        mgmt.expireLoginToken(StandInUser.EMAIL);
        assertEquals(1, StandInUser.reply(ClientApp.Service::resendOtpCode).getInt("status"));
        assertNotEquals(token, mgmt.lastRequest("/resendOtpCode").get("loginToken"));
    }

    @Test
    public void refusedRenewalOrNoServerReachesTheCaller() throws Exception {
        mgmt.expireActivation(StandInUser.EMAIL);
        assertEquals(2, StandInUser.reply(cb -> ClientApp.Service.checkPasscode(cb, "123456")).getInt("status"));
        mgmt.stop();
        assertNull(StandInUser.reply(cb -> ClientApp.Service.checkPasscode(cb, "123456")));
    }

    @Test
    public void statusIsValidFromMinus10To301() {
        assertTrue(ParamValidator.checkStatus(-10));
        assertTrue(ParamValidator.checkStatus(301));
        assertFalse(ParamValidator.checkStatus(-11));
        assertFalse(ParamValidator.checkStatus(302));
    }
}
