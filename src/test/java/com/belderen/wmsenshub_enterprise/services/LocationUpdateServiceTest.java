/*
 * Checks that, when the server's use_location_service setting is on, the location service passes
 * platform fixes on to App's current location. A fix without accuracy clears that location, and
 * the next good fix sets it again. There is no @Before: each test first calls
 * startWithTheSettingOn to edit the seed, start the server, sign in, make the service bindable and
 * rerun App.onCreate. The server is stopped after each test.
 */
package com.belderen.wmsenshub_enterprise.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belderen.wmsenshub_enterprise.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import standin.HostRunner;
import standin.Services;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class LocationUpdateServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StandInServer server = new StandInServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withTheSettingOnAPlatformFixReachesApp() throws Exception {
        startWithTheSettingOn();
        deliver(fix(-6.1051, 106.8801));
        assertEquals(-6.1051, App.getInstance().getCurrentLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aFixWithoutAccuracyIsDroppedAndTheNextFixStillArrives() throws Exception {
        startWithTheSettingOn();
        deliver(fix(-6.1051, 106.8801));

        // Five seconds of main-looper time pass between fixes. fix() stamps each fix from the
        // current clocks, so each later fix carries a later time than the one before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location rough = fix(-6.3, 106.9);
        rough.removeAccuracy();
        shadowOf(platform()).simulateLocation(rough);
        // After the accuracy-less fix, App must end up with no current location at all, rather
        // than keeping the earlier one.
        Session.await(() -> App.getInstance().getCurrentLocation() == null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        deliver(fix(-6.2001, 106.8167));
        assertEquals(-6.2001, App.getInstance().getCurrentLocation().getLatitude(), 1e-6);
    }

    /** Ana signs in on a server whose setting turns the service on, and the app starts again with it. */
    private void startWithTheSettingOn() throws Exception {
        Path seed = folder.newFile("seed.json").toPath();
        // This is a plain text replace. If the default seed does not contain exactly this key,
        // spacing and "0" value, the file is written unchanged and the service stays off.
        Files.writeString(seed, Files.readString(StandInServer.DEFAULT_SEED)
                .replace("\"use_location_service\": \"0\"", "\"use_location_service\": \"1\""));
        server.start(0, seed);
        Session.signIn(server, "ana@example.com", "ana-pass-1");

        Services.bindable(LocationUpdateService.class);
        // onCreate runs again after sign-in, once the service can be bound, so App starts with the
        // server's setting already in place.
        App.getInstance().onCreate();
    }

    /**
     * Gives a complete GPS fix: accuracy 5 and both wall-clock and elapsed-realtime stamps taken
     * now. The rough fix in the second test differs only by having its accuracy removed.
     */
    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private static LocationManager platform() {
        return (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The platform reports the fix until it reaches App. */
    private static void deliver(Location fix) {
        Session.await(() -> {
            shadowOf(platform()).simulateLocation(fix);
            return App.getInstance().getCurrentLocation() != null;
        });
    }
}
