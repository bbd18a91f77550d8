package com.belderen.wmsenshub_enterprise.activity.accesslocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LockOperation.ControlActivity;
import com.belderen.wmsenshub_enterprise.activity.AccessDetailActivity;
import com.belderen.wmsenshub_enterprise.activity.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import app.locks.LockListViewModel;
import standin.Host;
import no.nordicsemi.android.dfu.DfuBaseService;
import standin.HostRunner;
import standin.Session;
import firmware.update.FirmwareUpdateFragment;
import firmware.update.FirmwareUpdateFragmentTest;
import fragments.LockMapFragment;
import standin.lock.Advertiser;
import standin.server.StandInServer;

/**
 * The 1000dp-high window gives the RecyclerView room to lay out every lock row. row() can only
 * find rows whose views exist.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AccessActivityTest {
    private final StandInServer server = new StandInServer();
    /**
     * Holds the edited seed file that reseed writes; the folder is deleted after each test.
     */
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

    /**
     * Set by openList. The cache test uses it to tap Access again after finishing the first list.
     */
    private MainActivity home;

    /** Ana signs in and taps Access on the home screen. */
    private AccessActivity openList() {
        Activity start = Session.signIn(server, "ana@example.com", "ana-pass-1");
        // Failing here shows that Ana's sign-in landed on some other screen, so the later steps
        // are not reached on the wrong activity.
        assertEquals(MainActivity.class, start.getClass());
        home = (MainActivity) start;
        home.findViewById(R.id.button_access).performClick();
        return Host.next(home, AccessActivity.class);
    }

    private static List<String> shown(Activity activity) {
        return Host.visibleTexts(activity);
    }

    /** The lock row whose name ends with {@code name}. */
    public static View row(View view, String name) {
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

    /** Bluetooth on and a GPS fix beside Gate A, as the lock operations need them. */
    private static void atGateA() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2002);
        here.setLongitude(106.8168);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
    }

    @Test
    public void listShowsTheUsersCurrentAndFutureLocks() {
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        List<String> texts = shown(list);
        // subList(i, i + 2) takes the "Active keys" header and the text shown right after it,
        // which is the count. So this fails if the count is not 2. If the header is missing,
        // indexOf gives -1 and subList(-1, 1) throws.
        assertEquals(List.of("Active keys", "2"), texts.subList(texts.indexOf("Active keys"), texts.indexOf("Active keys") + 2));
        assertTrue(texts.containsAll(List.of("Shelter Door", "01/01/2020 12:00 AM", "31/12/2099 11:59 PM", "Future keys")));
        assertFalse(texts.contains("Cabinet B"));

        ((ExpandableListView) list.findViewById(R.id.expandableListView)).expandGroup(1);
        Session.await(() -> shown(list).contains("Cabinet B"));
        assertFalse(row(list.getWindow().getDecorView(), "Cabinet B").findViewById(R.id.access_unlock).isEnabled());
        assertTrue(row(list.getWindow().getDecorView(), "Gate A").findViewById(R.id.access_unlock).isEnabled());
    }

    @Test
    public void userWithoutAccessSeesTheEmptyListMessage() throws Exception {
        // Keeps every access entry except those with user_id "101", Ana's id (the player URL in
        // NotificationServiceTest carries userId=101 for her). This leaves her with no locks.
        reseed(seed -> {
            JsonArray others = new JsonArray();
            seed.getAsJsonArray("access").forEach(a -> {
                if (!a.getAsJsonObject().get("user_id").getAsString().equals("101")) others.add(a);
            });
            seed.add("access", others);
        });
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("No valid accesses found"));
        assertFalse(list.findViewById(R.id.access_form).isShown());
    }

    @Test
    public void listComesFromTheCacheWhenTheServerIsDown() {
        // The first list is loaded while the server is up, which fills the cache. It is then
        // closed and the server is stopped, so the second list can only get Gate A and the future
        // keys from that cache.
        AccessActivity first = openList();
        Session.await(() -> shown(first).contains("Gate A"));
        first.finish();
        server.stop();

        home.findViewById(R.id.button_access).performClick();
        AccessActivity list = Host.next(home, AccessActivity.class);
        Session.await(() -> shown(list).contains("Gate A"));
        assertTrue(shown(list).containsAll(List.of("Shelter Door", "Future keys")));
    }

    @Test
    public void searchKeepsTheMatchingLocks() {
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // The search view only exists once the toolbar item is expanded. A query of "shel" with
        // submit off filters as typed and must still keep "Shelter Door", so the match ignores
        // case and works on part of the name.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("shel", false);
        Session.await(() -> !shown(list).contains("Gate A"));
        assertTrue(shown(list).contains("Shelter Door"));
    }

    @Test
    public void unlockButtonStartsTheOperationOfItsLock() {
        AccessActivity list = openList();
        // Bluetooth and the GPS fix are set before the list loads, so the unlock tap finds both
        // ready.
        atGateA();
        Session.await(() -> shown(list).contains("Gate A"));
        row(list.getWindow().getDecorView(), "Gate A").findViewById(R.id.access_unlock).performClick();

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("unlocked", started.getStringExtra("OPERATION"));
        JsonObject lock = JsonParser.parseString(started.getStringExtra("LOCK_DB")).getAsJsonObject();
        // "11" is Gate A's lock id, and the publisher is its BLE address ending in 11. Shelter
        // Door is id "21" with the address ending in 21, as the NFC and scan tests use.
        assertEquals("11", lock.get("title").getAsString());
        assertEquals("C0:11:22:33:44:11", lock.get("publisher").getAsString());
        // The phone's position goes with the lock, in place of the lock's own.
        assertEquals("-6.2002", lock.get("description").getAsString());
    }

    /** On a phone with NFC on, Ana signs in and taps Access on the home screen, the server down by then if {@code serverDown}. */
    private ActivityController<AccessActivity> openListWithNfc(boolean serverDown) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Activity start = Session.signIn(server, "ana@example.com", "ana-pass-1");
        if (serverDown) server.stop();
        start.findViewById(R.id.button_access).performClick();
        return Robolectric.buildActivity(AccessActivity.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    /** The tag with this text, as the system hands it to the activity that asked for foreground dispatch. */
    private static Intent tag(AccessActivity list, String text) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(list);
        assertEquals(list, shadowOf(nfc).getEnabledActivity());
        return new Intent(shadowOf(shadowOf(nfc).getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                        new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", text))});
    }

    @Test
    public void nfcTagOfALockOpensItsOperation() {
        ActivityController<AccessActivity> screen = openListWithNfc(false);
        AccessActivity list = screen.get();
        atGateA();
        Session.await(() -> shown(list).contains("Gate A"));
        // newIntent drives the running list's new-intent handling. A tag reading "Shelter Door"
        // must open lock 21's unlock.
        screen.newIntent(tag(list, "Shelter Door"));

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("unlocked", started.getStringExtra("OPERATION"));
        assertEquals("21", JsonParser.parseString(started.getStringExtra("LOCK_DB")).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void nfcTagScannedWithNoLockListLoadedOrCachedStartsNothing() {
        // The server is down before the list ever loads, so there is neither a server answer nor a
        // cached list, and the empty message shows.
        ActivityController<AccessActivity> screen = openListWithNfc(true);
        AccessActivity list = screen.get();
        Session.await(() -> shown(list).contains("No valid accesses found"));
        screen.newIntent(tag(list, "Shelter Door"));

        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void withoutTheNearbyDevicesPermissionTheSessionEndsAndTheListPauses() {
        Activity start = Session.signIn(server, "ana@example.com", "ana-pass-1");
        // BLUETOOTH_SCAN is denied after sign-in but before the list opens. Pausing and stopping
        // the list must then leave the App session marked expired.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        start.findViewById(R.id.button_access).performClick();
        ActivityController<AccessActivity> screen = Robolectric.buildActivity(AccessActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();

        screen.pause().stop();
        assertTrue(App.getInstance().isSessionExpired());
    }

    @Test
    public void rowOpensTheLocksMapAndHistory() throws Exception {
        reseed(seed -> {
            JsonArray history = new JsonArray();
            // Two history records for Ana: lock 11 (Gate A) "Unlocked" and lock 21 (Shelter Door)
            // "Locked". Gate A's history tab must show only the first.
            for (String[] h : new String[][]{{"11", "Unlocked", "2026-01-05 08:00:00"}, {"21", "Locked", "2026-01-05 09:00:00"}}) {
                JsonObject record = new JsonObject();
                record.addProperty("user_id", "101");
                record.addProperty("lock_id", h[0]);
                record.addProperty("action", h[1]);
                record.addProperty("time", h[2]);
                record.addProperty("from_lock", "0");
                history.add(record);
            }
            seed.add("history", history);
        });
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        row(list.getWindow().getDecorView(), "Gate A").performClick();
        AccessDetailActivity details = Host.next(list, AccessDetailActivity.class);

        Fragment map = details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LockMapFragment).findFirst().get();
        // A one-slot array carries the map out of the getMapAsync callback, because a lambda can
        // only capture effectively final locals. The map arrives later, so the test waits for it
        // and its markers.
        GoogleMap[] shownMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> shownMap[0] = m);
        Session.await(() -> shownMap[0] != null && !shownMap[0].getMarkers().isEmpty());
        Marker marker = shownMap[0].getMarkers().get(0);
        assertEquals("Lock Name: Gate A", marker.getTitle());
        assertEquals(-6.2001, marker.getPosition().latitude, 1e-9);

        // The history tab lists that lock's operations only.
        ((TabLayout) details.findViewById(R.id.access_detail_layout)).getTabAt(1).select();
        Session.await(() -> shown(details).contains("UNLOCKED"));
        // contains compares whole list entries, so "UNLOCKED" does not count as "LOCKED". This
        // proves the other lock's record is left out.
        assertFalse(shown(details).contains("LOCKED"));
    }

    @Test
    public void scanMarksTheLockInRange() throws Exception {
        // Tracking is turned on in the settings, and Bluetooth is enabled before the list opens,
        // so the list scans from its first load.
        reseed(seed -> seed.getAsJsonObject("settings").addProperty("tracking_enabled", "1"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        assertTrue(App.getInstance().isGattClientEnabled()); // the list scans through the Nordic compat scanner
        assertTrue(shown(list).indexOf("Gate A") < shown(list).indexOf("Shelter Door"));

        // Advertising Shelter Door's address ending in 21 must move it ahead of Gate A. The group
        // count of 2 shows the in-range lock is re-sorted within the existing groups rather than
        // put into a new one.
        new Advertiser("C0:11:22:33:44:21", "Shelter Door").start();
        Session.await(() -> shown(list).indexOf("Shelter Door") < shown(list).indexOf("Gate A"));
        assertEquals(2, groups(list));
    }

    /** How many lock groups the list's view model publishes. */
    private static int groups(AccessActivity list) {
        return ViewModelProviders.of(list).get(LockListViewModel.class).getLockGroups().getValue().size();
    }

    @Test
    public void scanWithoutTrackingFindsTheLockByItsBleAddress() throws Exception {
        // Gives the locks entry at index 2 a BLE address that only this advertiser uses. The test
        // relies on that entry being Shelter Door, which the ordering check below expects to move
        // to the top.
        reseed(seed -> seed.getAsJsonArray("locks").get(2).getAsJsonObject().addProperty("ble", "C0:11:22:33:44:99"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));

        new Advertiser("C0:11:22:33:44:99", "Shelter Door").start();
        Session.await(() -> shown(list).indexOf("Shelter Door") < shown(list).indexOf("Gate A"));
        assertEquals(2, groups(list));
    }

    @Test
    public void dialogsActOnTheTappedLockWhenTheScanResortsTheList() {
        atGateA();
        AccessActivity list = openList();
        Session.await(() -> shown(list).contains("Gate A"));
        View decor = list.getWindow().getDecorView();
        row(decor, "Gate A").findViewById(R.id.image_firmware_update).performClick();
        Dialog firmware = ShadowDialog.getLatestDialog();
        row(decor, "Gate A").findViewById(R.id.access_unlock).performLongClick();
        Dialog force = ShadowDialog.getLatestDialog();
        new Advertiser("C0:11:22:33:44:21", "Shelter Door").start();
        Session.await(() -> shown(list).indexOf("Shelter Door") < shown(list).indexOf("Gate A"));

        force.findViewById(R.id.button_ok).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(list.getString(R.string.arg_force_unlock), started.getStringExtra("OPERATION"));
        assertEquals("11", JsonParser.parseString(started.getStringExtra("LOCK_DB")).getAsJsonObject().get("title").getAsString());

        // The update screen follows the tapped lock's DFU progress.
        firmware.findViewById(R.id.button_update).performClick();
        Session.await(() -> list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG) != null);
        // The DFU progress is reported for Gate A's address ending in 11. The update fragment must
        // show it as "Connecting..".
        FirmwareUpdateFragmentTest.progress(list, "C0:11:22:33:44:11", DfuBaseService.PROGRESS_CONNECTING);
        View update = list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG).getView();
        assertEquals("Connecting..", ((TextView) update.findViewById(R.id.text_progress_firmware)).getText().toString());
    }
}
