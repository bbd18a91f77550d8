/*
 * Runs ControlActivity, which carries out one lock operation, against a server started from an
 * edited seed and simulated Bluetooth locks built with LockDevice. A test first signs in with
 * signIn, which writes the changed seed, starts the server, signs in and places the phone at Gate
 * A's coordinates. It then installs a LockDevice, takes the lock from listed, and passes it to
 * operate. operate answers the site and firmware dialogs and returns once the screen finishes or
 * shows a message. Assertions check the lock's state, the commands it received, and the server's
 * history reduced by operations.
 */
package com.belderen.wmsenshub_enterprise.activity.LockOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivityTest.row;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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
import standin.lock.Advertiser;
import standin.lock.LockDevice;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class ControlActivityTest {
    /**
     * These are the addresses and keys that LockDevice is built with. One test gives Gate A a
     * different key so that the lock refuses.
     */
    static final String GATE_A = "C0:11:22:33:44:11", GATE_A_KEY = "3f6a0c1d9e2b4a5c";
    static final String DOOR = "C0:11:22:33:44:21", DOOR_KEY = "c45d19e0b7a26f38";
    final StandInServer server = new StandInServer();

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the server from the seed with changes, and signs ana in at Gate A's site. */
    Activity signIn(Consumer<JsonObject> change) throws Exception {
        // Each call starts from the default seed file and edits a parsed copy, leaving the file
        // itself untouched.
        JsonObject seed = JsonParser.parseString(Files.readString(StandInServer.DEFAULT_SEED)).getAsJsonObject();
        JsonObject own = new JsonObject();
        own.addProperty("ble_enabled", "0");
        // add replaces any settings object the first user had with one that holds only ble_enabled
        // "0".
        seed.getAsJsonArray("users").get(0).getAsJsonObject().add("settings", own);
        // The test's change runs after that edit, so it can still alter the top-level settings,
        // the locks or the history.
        change.accept(seed);
        // The edited seed goes to a temporary file because server.start takes a path.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        server.start(0, file);
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        // The location is set after sign-in, onto the home screen's system service. Tests that
        // work at the harbour site call phoneAt again.
        phoneAt(home, -6.2001, 106.8167);
        return home;
    }

    /**
     * Enables the GPS provider and pushes one fix stamped with the current time.
     */
    static void phoneAt(Context context, double lat, double lng) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The lock as the list builds it from fetch_locks; it advertises, so the operation's own scan hears it. */
    static DetailInfo listed(Activity home, String lockId) {
        LockListViewModel model = new LockListViewModel(home, null);
        model.refreshLocks();
        // The model fetches asynchronously, so the wait ends once the groups are set. The lock is
        // then looked up by id in the first group only.
        Session.await(() -> model.getLockGroups().getValue() != null);
        DetailInfo lock = model.getLockGroups().getValue().get(0).stream()
                .filter(l -> l.getTitle().equals(lockId)).findFirst().get();
        new Advertiser(lock.getPublisher(), lock.getSubtitle()).start();
        return lock;
    }

    /** Starts the operation as the list's buttons do, and picks the site when asked. */
    static ControlActivity operate(Activity home, DetailInfo lock, String operation, String site) {
        return operate(home, lock, operation, site, null);
    }

    /** As above; when the firmware dialog comes up, taps the named button. */
    static ControlActivity operate(Activity home, DetailInfo lock, String operation, String site, String firmwareButton) {
        return operate(home, new Intent(home, ControlActivity.class)
                .putExtra("LOCK_DB", new Gson().toJson(lock)).putExtra("OPERATION", operation), site, firmwareButton);
    }

    /** As above, with the intent that the app started the operation with. */
    static ControlActivity operate(Activity home, Intent intent, String site, String firmwareButton) {
        // setup runs the screen through create, start and resume, which starts the operation.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        if (site != null) {
            // The site dialog may show after some asynchronous work, so the code waits until it is
            // a SiteDialog and is showing before picking from it.
            Session.await(() -> ShadowDialog.getLatestDialog() instanceof SiteDialog && ShadowDialog.getLatestDialog().isShowing());
            pick((SiteDialog) ShadowDialog.getLatestDialog(), site);
        }
        if (firmwareButton != null) {
            // This waits for a dialog that has an update button. The button to tap is then looked
            // up by its resource name, such as "button_update".
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.button_update) != null);
            int id = home.getResources().getIdentifier(firmwareButton, "id", home.getPackageName());
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
            // After the tap there are three outcomes: a started service (the firmware upload), a
            // finishing screen, or a message dialog. When a service was started the method returns
            // at once, leaving the caller to read the service's intent.
            await(() -> shadowOf(home.getApplication()).peekNextStartedService() != null || control.isFinishing()
                    || ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null);
            if (shadowOf(home.getApplication()).peekNextStartedService() != null) return control;
        }
        // Every path ends here except the firmware upload. Either the screen finishes, or a
        // message dialog shows and message() can read it.
        await(() -> control.isFinishing() || (ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null));
        return control;
    }

    /** Session.await with the phone's clock running: the lock's waits (a cabinet's 5 s) pass. */
    static void await(java.util.function.BooleanSupplier condition) {
        // Each check moves the main looper's clock on by 100 ms. A 5 s delay therefore passes
        // after about 50 checks.
        Session.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static void pick(Dialog dialog, String name) {
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with equals, so the adapter must hold the site names as strings.
            // A missing name fails the test with that name in the error.
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("No site " + name);
    }

    /**
     * Searches depth-first and returns the first ListView found, or null when there is none.
     */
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
        // Only records with from_lock "0" are kept, which are those the app sent itself. A success
        // reads like "4:Unlocked:" because its error code is empty; a refusal reads like
        // "3:Unsuccessful:2006".
        return server.history().stream().filter(h -> h.get("lock_id").getAsString().equals(lockId)
                && h.get("from_lock").getAsString().equals("0"))
                .map(h -> h.get("operation").getAsString() + ":" + h.get("action").getAsString() + ":" + h.get("error_code").getAsString())
                .collect(Collectors.toList());
    }

    @Test
    public void unlockThenLockOpensAndClosesTheLockAndRecordsBoth() throws Exception {
        Activity home = signIn(seed -> { });
        // Moves the phone to the harbour site before the door is operated.
        phoneAt(home, -6.1051, 106.8801);
        // The door's clock runs two minutes behind the phone's, and it reports the version bytes
        // 0x83, 0x94 and 0x84.
        LockDevice door = new LockDevice(DOOR, DOOR_KEY, true, true).clockOffset(-120_000).versions(0x83, 0x94, 0x84).install();
        // Leaves one entry in the lock's own log for user 777. The from_lock check below expects
        // that entry uploaded.
        door.record(3, 777);

        ControlActivity unlock = operate(home, listed(home, "21"), "unlocked", "Harbour Shelter");
        assertTrue(unlock.isFinishing());
        assertFalse(door.isLocked());

        ControlActivity lock = operate(home, listed(home, "21"), "locked", "Harbour Shelter");
        assertTrue(lock.isFinishing());
        assertTrue(door.isLocked());
        // An unlock is sent as operation 4 and a lock as 3, in the order they were done.
        assertEquals(List.of("4:Unlocked:", "3:Locked:"), operations("21"));
        assertEquals("Locked", server.lock("21").get("action").getAsString());
        // The record that the lock kept from before went up with the first session.
        assertEquals(1, server.history().stream().filter(h -> h.get("from_lock").getAsString().equals("1")
                && h.get("user_id").getAsString().equals("777")).count());
        // The lock keeps where it was opened, south of the equator.
        assertEquals(-6.1051, java.nio.ByteBuffer.wrap(door.log().get(1).position).getInt() * 90.0 / 8388607, 1e-4);
        // Version bytes from 0x80 up go to the server as the lock gives them.
        JsonObject last = server.history().get(server.history().size() - 1);
        assertEquals(List.of("83", "94", "84"), List.of(last.get("hardware_version").getAsString(),
                last.get("software_version").getAsString(), last.get("protocol_version").getAsString()));
    }

    @Test
    public void aLockSwitchedOnAfterTheListsScanIsLockedFromItsRow() throws Exception {
        Activity home = signIn(seed -> { });
        phoneAt(home, -6.1051, 106.8801);
        // The list only scans with Bluetooth switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home.findViewById(R.id.button_access).performClick();
        AccessActivity list = Host.next(home, AccessActivity.class);
        Session.await(() -> row(list.getWindow().getDecorView(), "Shelter Door") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the list's scan stops
        // The door is installed and starts advertising only after the list's scan has ended, so
        // the list never heard it.
        LockDevice door = new LockDevice(DOOR, DOOR_KEY, true, true).locked(false).install();
        new Advertiser(DOOR, "Shelter Door").start();

        row(list.getWindow().getDecorView(), "Shelter Door").findViewById(R.id.access_lock).performClick();
        // The intent the row's button started is reused as is, so the test covers what the list
        // really passes.
        ControlActivity lock = operate(list, shadowOf(list).getNextStartedActivity(), "Harbour Shelter", null);

        assertTrue(lock.isFinishing());
        assertTrue(door.isLocked());
        assertEquals(List.of("3:Locked:"), operations("21"));
    }

    @Test
    public void checkInThenCheckOutAsTheLastPersonOnSiteAfterTheWarning() throws Exception {
        Activity home = signIn(seed -> { });
        phoneAt(home, -6.1051, 106.8801);
        LockDevice door = new LockDevice(DOOR, DOOR_KEY, true, true).locked(false).install();

        // The check-in asks for the site and then finishes.
        assertTrue(operate(home, listed(home, "21"), "Checked In", "Harbour Shelter").isFinishing());

        // No site is passed because the last-person warning comes before the site dialog. The test
        // answers both by hand below.
        ControlActivity checkOut = operate(home, listed(home, "21"), "Checked Out", null);
        assertEquals("You are the last person in the site.\nDo you want to proceed to check out?", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Session.await(() -> ShadowDialog.getLatestDialog() instanceof SiteDialog);
        pick((SiteDialog) ShadowDialog.getLatestDialog(), "Harbour Shelter");
        await(checkOut::isFinishing);

        // Neither check-in nor check-out moves the door, which was installed unlocked.
        assertFalse(door.isLocked());
        // A check-in is sent as operation 1 and a check-out as 2.
        assertEquals(List.of("1:Checked In:", "2:Checked Out:"), operations("21"));
        assertEquals("Checked Out", server.lock("21").get("action").getAsString());
    }

    @Test
    public void lockingWithOthersOnSiteOrCheckingOutOfflineAsksFirst() throws Exception {
        Activity home = signIn(seed -> {
            // Gives the seed a history in which another user (102) is checked in at lock 11, so
            // locking finds someone else on site.
            JsonObject budiIn = new JsonObject();
            for (String[] f : new String[][]{{"lock_id", "11"}, {"user_id", "102"}, {"action", "Checked In"}, {"operation", "1"},
                    {"status", "Unlocked"}, {"from_lock", "0"}, {"error_code", ""}}) budiIn.addProperty(f[0], f[1]);
            seed.add("history", new com.google.gson.JsonArray());
            seed.getAsJsonArray("history").add(budiIn);
        });
        LockDevice gate = new LockDevice(GATE_A, GATE_A_KEY, false, false).locked(false).install();

        // No site is passed because the warning about others on site comes first.
        operate(home, listed(home, "11"), "locked", null);
        assertEquals("There are other persons still working in the site.\nDo you want to proceed to lock the lock?", message());
        // Tapping skip refuses the lock. No command reaches the gate, and the refusal is recorded
        // with code 2006.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_skip).performClick();
        await(() -> message().equals("Please check out before leaving the site"));
        assertFalse(gate.isLocked());
        assertTrue(gate.commands().isEmpty());
        assertEquals(List.of("1:Checked In:", "3:Unsuccessful:2006"), operations("11"));

        // The lock is listed while the server is still up, because listing needs it.
        DetailInfo lock = listed(home, "11");
        server.stop();
        operate(home, lock, "Checked Out", null);
        assertEquals("You are trying to check out offline. Please lock the lock if you're the last person leaving the site.\nPress Ok to proceed checkout", message());
        assertEquals("Ok", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.button_ok)).getText().toString());
    }

    @Test
    public void aLockWithAnotherKeyRefusesTheOperation() throws Exception {
        // The test's change lands in the top-level settings, not in the user's settings that
        // signIn replaced.
        Activity home = signIn(seed -> seed.getAsJsonObject("settings").addProperty("tracking_enabled", "1"));
        LockDevice gate = new LockDevice(GATE_A, "0badc0de0badc0de", false, false).install();

        // The gate holds another key, so it rejects the session. The refusal is recorded with code
        // 1002, and the lock stays locked.
        ControlActivity control = operate(home, listed(home, "11"), "unlocked", "North Tower");

        assertEquals("Unauthorized Lock\nError Code: 1002", message());
        assertTrue(gate.isLocked());
        assertTrue(gate.errors() > 0);
        assertEquals(List.of("4:Unsuccessful:1002"), operations("11"));
    }

    @Test
    public void aLinkLostBeforeTheLockIsReadyEndsTheOperationAtOnce() throws Exception {
        Activity home = signIn(seed -> { });
        // Gate A goes out of range as its link comes up, before its services are read.
        Handler main = new Handler(Looper.getMainLooper());
        // Each connection to Gate A is answered, on the main looper, by a connect followed at once
        // by a disconnect callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GATE_A)).setGattConnectionInterceptor(gatt -> main.post(() -> {
            gatt.connect();
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        }));

        operate(home, listed(home, "11"), "unlocked", "North Tower");

        assertEquals("Connection Disconnected", message());
        // A lost link is recorded with code 1001.
        assertEquals(List.of("4:Unsuccessful:1001"), operations("11"));
    }

    @Test
    public void outsideTheSiteTheOperationIsRefusedBeforeAnyBluetooth() throws Exception {
        // scanning_active is set here in the top-level settings.
        Activity home = signIn(seed -> seed.getAsJsonObject("settings").addProperty("scanning_active", "1"));
        // Moves the phone away from every site. The operation stops at the position check, before
        // any site dialog, so no site is passed.
        phoneAt(home, -6.2500, 106.9000);
        LockDevice gate = new LockDevice(GATE_A, GATE_A_KEY, false, false).install();

        operate(home, listed(home, "11"), "unlocked", null);

        assertEquals("Error 1011\nYou must be near the site to operate this lock", message());
        // No command reaches the gate, and the refusal is recorded with code 1011.
        assertTrue(gate.commands().isEmpty());
        assertEquals(List.of("4:Unsuccessful:1011"), operations("11"));
    }

    @Test
    public void offlineTheOperationIsKeptAndSentWhenTheServerIsBack() throws Exception {
        Activity home = signIn(seed -> seed.getAsJsonObject("settings").addProperty("tracking_enabled", "1"));
        LockDevice gate = new LockDevice(GATE_A, GATE_A_KEY, false, false).install();
        DetailInfo lock = listed(home, "11");
        // A URL ending in ":40123/" gives 40123. The server is later restarted on this same port
        // because the app keeps the URL it signed in with.
        int port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/", "$1"));
        server.stop();

        // The operation runs with the server down; the site picked is "Adhoc".
        operate(home, lock, "unlocked", "Adhoc");
        assertEquals("Please go online to upload your offline data", message());
        // The unlock still goes through over Bluetooth; only the upload of its record waits.
        assertFalse(gate.isLocked());

        server.start(port, StandInServer.DEFAULT_SEED);
        // The connectivity broadcast makes the app start its upload service.
        home.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Session.await(() -> shadowOf(home.getApplication()).peekNextStartedService() != null);
        Intent upload = shadowOf(home.getApplication()).getNextStartedService();
        // Robolectric does not run started services, so the test builds the service and delivers
        // the start command itself.
        Robolectric.buildService(com.belderen.wmsenshub_enterprise.services.UploadService.class, upload).create().startCommand(0, 1);
        Session.await(() -> !operations("11").isEmpty());
        assertEquals(List.of("4:Unlocked:"), operations("11"));
    }

    @Test
    public void aLockWithNewerFirmwareOnTheServerGetsTheDfuServiceWithThatFile() throws Exception {
        // firmwareUpdate marks lock 21 for an update in the seed.
        Activity home = signIn(ControlActivityTest::firmwareUpdate);
        phoneAt(home, -6.1051, 106.8801);
        // Compared with the next test, only the second version byte differs, 0x14 here against
        // 0x15 there.
        new LockDevice(DOOR, DOOR_KEY, true, true).versions(0x03, 0x14, 0x04).install();

        ControlActivity control = operate(home, listed(home, "21"), "unlocked", "Harbour Shelter", "button_update");

        Intent dfu = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(com.belderen.wmsenshub_enterprise.FirmwareUpload.DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(DOOR, dfu.getStringExtra(no.nordicsemi.android.dfu.DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(dfu.getStringExtra(no.nordicsemi.android.dfu.DfuBaseService.EXTRA_FILE_PATH));
        // The file path handed to the DFU service must hold the same bytes as the server's
        // firmware file.
        assertTrue(java.util.Arrays.equals(server.firmwareFile("/firmware/lock4-hw3-sw15.zip"), Files.readAllBytes(zip.toPath())));
    }

    @Test
    public void anUpToDateLockGetsNoUpdateAndIsOperated() throws Exception {
        Activity home = signIn(ControlActivityTest::firmwareUpdate);
        phoneAt(home, -6.1051, 106.8801);
        LockDevice door = new LockDevice(DOOR, DOOR_KEY, true, true).versions(0x03, 0x15, 0x04).install();

        // Even with the update button named, no service starts for this lock, so operate waits for
        // the screen to finish.
        ControlActivity control = operate(home, listed(home, "21"), "unlocked", "Harbour Shelter", "button_update");

        assertTrue(control.isFinishing());
        assertFalse(door.isLocked());
        assertEquals(null, shadowOf(home.getApplication()).getNextStartedService());
        // The operation's record carries firmware "0".
        assertEquals("0", server.history().get(server.history().size() - 1).get("firmware").getAsString());
    }

    static void firmwareUpdate(JsonObject seed) {
        // Only the lock with id 21 gets firmware_update "1"; every other lock is left as it is.
        seed.getAsJsonArray("locks").forEach(l -> {
            if (l.getAsJsonObject().get("lock_id").getAsString().equals("21")) l.getAsJsonObject().addProperty("firmware_update", "1");
        });
    }
}
