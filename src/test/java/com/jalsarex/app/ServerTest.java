/*
 * Base for tests that need the game server: each test gets a new GameServer before it runs, and
 * that server is stopped after it.
 */
package com.jalsarex.app;

import com.jalsarex.stubserver.GameServer;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run against a fresh game-server stand-in. */
public abstract class ServerTest {

    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
