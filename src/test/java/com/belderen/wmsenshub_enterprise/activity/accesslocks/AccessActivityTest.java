package com.belderen.wmsenshub_enterprise.activity.accesslocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LockOperation.ControlActivity;
import com.belderen.wmsenshub_enterprise.activity.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.lock.Advertiser;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AccessActivityTest {
    private final StandInServer server = new StandInServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the server from the default seed as changed by {@code change}. */
    private void reseed(Consumer<JsonObject> change) throws Exception {
        server.stop();
        JsonObject seed = JsonParser.parseString(Files.readString(StandInServer.DEFAULT_SEED)).getAsJsonObject();
        change.accept(seed);
        Path file = folder.newFile("seed.json").toPath();
        Files.writeString(file, seed.toString());
        server.start(0, file);
    }

    private MainActivity home;

    /** Ana signs in and taps Access on the home screen. */
    private AccessActivity openList() {
        Activity start = Session.signIn(server, "ana@example.com", "ana-pass-1");
        assertEquals(MainActivity.class, start.getClass());
        home = (MainActivity) start;
        home.findViewById(R.id.button_access).performClick();
        return Host.next(home, AccessActivity.class);
    }

    private static List<String> shown(Activity activity) {
        return Host.visibleTexts(activity);
    }

    /** The lock row whose name ends with {@code name}. */
    private static View row(View view, String name) {
        if (view instanceof TextView && view.getId() == R.id.access_name && ((TextView) view).getText().toString().endsWith(name)) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void listShowsTheUsersCurrentAndFutureLocks() {
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        List<String> texts = shown(list);
        System.out.println(texts);
    }

    @Test
    public void searchKeepsTheMatchingLocks() {
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("shel", false);
        Session.await(() -> !shown(list).contains("Gate A"));
        assertTrue(shown(list).contains("Shelter Door"));
    }

    @Test
    public void lockButtonStartsTheOperation() {
        bluetoothOn();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2001);
        here.setLongitude(106.8167);
        AccessActivity list = openList();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        Session.await(() -> shown(list).contains("Gate A"));
        row(list.getWindow().getDecorView(), "Gate A").findViewById(R.id.access_unlock).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        System.out.println(started + " " + started.getExtras());
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void scanMarksTheLockInRange() throws Exception {
        reseed(seed -> seed.getAsJsonObject("settings").addProperty("tracking_enabled", "1"));
        bluetoothOn();
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        new Advertiser("C0:11:22:33:44:21", "Shelter Door").start();
        Session.await(() -> shown(list).indexOf("Shelter Door") < shown(list).indexOf("Gate A"));
        System.out.println(shown(list));
    }
}
