package com.belderen.wmsenshub_enterprise.activity.LockOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.locks.LockListViewModel;
import app.model.DetailInfo;
import dialog.SiteDialog;
import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.lock.LockDevice;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class ControlActivityTest {
    static final String GATE_A = "C0:11:22:33:44:11", GATE_A_KEY = "3f6a0c1d9e2b4a5c";
    static final String DOOR = "C0:11:22:33:44:21", DOOR_KEY = "c45d19e0b7a26f38";
    final StandInServer server = new StandInServer();

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the server from the seed with changes, and signs ana in at Gate A's site. */
    Activity signIn(Consumer<JsonObject> change) throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(StandInServer.DEFAULT_SEED)).getAsJsonObject();
        JsonObject own = new JsonObject();
        own.addProperty("ble_enabled", "0");
        seed.getAsJsonArray("users").get(0).getAsJsonObject().add("settings", own);
        change.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        server.start(0, file);
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        phoneAt(home, -6.2001, 106.8167);
        return home;
    }

    static void phoneAt(Context context, double lat, double lng) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The lock as the list builds it from fetch_locks; free: the list has seen it advertise. */
    static DetailInfo listed(Activity home, String lockId) {
        LockListViewModel model = new LockListViewModel(home, null);
        model.refreshLocks();
        Session.await(() -> model.getLockGroups().getValue() != null);
        DetailInfo lock = model.getLockGroups().getValue().get(0).stream()
                .filter(l -> l.getTitle().equals(lockId)).findFirst().get();
        lock.setFree(true);
        return lock;
    }

    /** Starts the operation as the list's buttons do, and picks the site when asked. */
    static ControlActivity operate(Activity home, DetailInfo lock, String operation, String site) {
        Intent intent = new Intent(home, ControlActivity.class)
                .putExtra("LOCK_DB", new Gson().toJson(lock)).putExtra("OPERATION", operation);
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        if (site != null) {
            Session.await(() -> ShadowDialog.getLatestDialog() instanceof SiteDialog && ShadowDialog.getLatestDialog().isShowing());
            pick((SiteDialog) ShadowDialog.getLatestDialog(), site);
        }
        try { await(() -> control.isFinishing() || (ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null)); } catch (AssertionError e) { System.out.println("DBG status=" + ((TextView) control.findViewById(R.id.control_text)).getText() + " log=" + control.log + " texts=" + Host.visibleTexts(control)); throw e; }
        return control;
    }

    /** Session.await with the phone's clock running: the lock's waits (a cabinet's 5 s) pass. */
    static void await(java.util.function.BooleanSupplier condition) {
        Session.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static void pick(Dialog dialog, String name) {
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("No site " + name);
    }

    static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString();
    }

    List<String> operations(String lockId) {
        return server.history().stream().filter(h -> h.get("lock_id").getAsString().equals(lockId)
                && h.get("from_lock").getAsString().equals("0"))
                .map(h -> h.get("operation").getAsString() + ":" + h.get("action").getAsString() + ":" + h.get("error_code").getAsString())
                .collect(Collectors.toList());
    }

    @Test
    public void unlockThenLockOpensAndClosesTheLockAndRecordsBoth() throws Exception {
        Activity home = signIn(seed -> { });
        phoneAt(home, -6.1051, 106.8801);
        LockDevice door = new LockDevice(DOOR, DOOR_KEY, true, true).clockOffset(-120_000).install();
        door.record(3, 777);

        ControlActivity unlock = operate(home, listed(home, "21"), "unlocked", "Harbour Shelter");
        assertTrue(unlock.isFinishing());
        assertFalse(door.isLocked());

        ControlActivity lock = operate(home, listed(home, "21"), "locked", "Harbour Shelter");
        assertTrue(lock.isFinishing());
        assertTrue(door.isLocked());
        assertEquals(List.of("4:Unlocked:", "3:Locked:"), operations("21"));
        assertEquals("Locked", server.lock("21").get("action").getAsString());
        // The record that the lock kept from before went up with the first session.
        assertEquals(1, server.history().stream().filter(h -> h.get("from_lock").getAsString().equals("1")
                && h.get("user_id").getAsString().equals("777")).count());
    }
}
