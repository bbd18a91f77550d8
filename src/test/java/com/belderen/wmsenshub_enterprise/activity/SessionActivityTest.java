/*
 * Checks the idle timeout. After sign-in, a touch resets the idle time, and fifteen minutes
 * without one ends the session, restarting at the splash screen. The splash screen leads to login,
 * where an alert gives the reason.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class SessionActivityTest {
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
    public void fifteenIdleMinutesEndTheSessionAndTheLoginScreenSaysWhy() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        long now = SystemClock.uptimeMillis();
        // A touch at the ten-minute mark restarts the count, so ten more minutes make twenty since
        // sign-in but only ten idle, and nothing starts.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // Five more minutes reach fifteen idle since the touch, and the splash screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class, Session.classOf(next));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        Host.next(splash, LoginActivity.class);

        assertEquals("You have been inactive for 15 mins, Please login again", Session.awaitAlert());
    }
}
