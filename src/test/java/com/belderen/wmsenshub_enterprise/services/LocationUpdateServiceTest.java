package com.belderen.wmsenshub_enterprise.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belderen.wmsenshub_enterprise.App;

import java.nio.file.Files;
import java.nio.file.Path;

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
        Path seed = folder.newFile("seed.json").toPath();
        Files.writeString(seed, Files.readString(StandInServer.DEFAULT_SEED)
                .replace("\"use_location_service\": \"0\"", "\"use_location_service\": \"1\""));
        server.start(0, seed);
        Session.signIn(server, "ana@example.com", "ana-pass-1");

        // The app starts again, now with the synced setting on.
        Services.bindable(LocationUpdateService.class);
        App.getInstance().onCreate();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.1051);
        fix.setLongitude(106.8801);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        LocationManager platform = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Session.await(() -> {
            shadowOf(platform).simulateLocation(fix);
            return App.getInstance().getCurrentLocation() != null;
        });
        assertEquals(-6.1051, App.getInstance().getCurrentLocation().getLatitude(), 1e-6);
    }
}
