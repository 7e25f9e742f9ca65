package com.taldalio.hvmi.run;

import org.junit.rules.ExternalResource;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/** Both stand-ins of a session test, on free ports and set up for the session (Session.setUp), stopped after. */
public final class StandIns extends ExternalResource {
    public final MgmtStandIn mgmt = new MgmtStandIn();
    public final GatewayStandIn gateway = new GatewayStandIn();

    @Override
    protected void before() throws Throwable {
        mgmt.start(0);
        gateway.start(0);
        Session.setUp(mgmt, gateway);
    }

    @Override
    protected void after() {
        gateway.stop();
        mgmt.stop();
    }
}
