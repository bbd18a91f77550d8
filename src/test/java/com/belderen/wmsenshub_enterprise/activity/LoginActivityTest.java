package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class LoginActivityTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void correctCredentialsGoThroughSettingsSyncToMain() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");

        assertEquals(MainActivity.class, home.getClass());
        assertEquals(1, server.logins().size());
    }
}
