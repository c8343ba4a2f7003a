/*
 * Port 0 lets the system choose the port. The server becomes the proxy before each test runs and
 * is stopped after it, even when the test fails.
 */
package com.talsavel.calm;

import org.junit.rules.ExternalResource;

import relaxstub.RelaxServer;

/** Starts the server stand-in on a free loopback port as the app's HTTP proxy, for one test. */
public class ServerRule extends ExternalResource {

    public RelaxServer server;

    @Override
    protected void before() throws Throwable {
        server = RelaxServer.start(0);
        server.useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
