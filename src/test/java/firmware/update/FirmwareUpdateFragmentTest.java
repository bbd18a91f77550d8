/*
 * Robolectric tests that sign in to the app against a StandInServer with a simulated lock, then go
 * through the access list's firmware icon into the firmware update fragment. The first test
 * follows the whole path: the session's own offer dialog, the start of DfuService with the
 * downloaded zip, the fragment's response to DFU progress broadcasts for its lock only, its
 * removal on completion, and the notification activity that hands over to the launch screen. The
 * second cuts the network once the lock is listed and checks that the session still ends with a
 * failure message. Each test starts the server field itself, and stopServer stops it afterwards.
 */
package firmware.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivityTest.row;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.FirmwareUpload.DfuService;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.SplashActivity;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.lock.Advertiser;
import standin.lock.LockDevice;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FirmwareUpdateFragmentTest {
    /**
     * The lock is matched by this address in three places: the LockDevice, its Advertiser, and the
     * address expected in the DFU intent. The key is passed to LockDevice in both tests.
     */
    static final String DOOR = "C0:11:22:33:44:21", DOOR_KEY = "c45d19e0b7a26f38";
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server.
     */
    final StandInServer server = new StandInServer();

    @After
    public void stopServer() {
        // JUnit runs this even when a test fails, so a started server does not outlive its test.
        server.stop();
    }

    /** What DfuBaseService broadcasts while it updates a device. */
    public static void progress(Activity activity, String address, int progress) {
        // Progress is either a percentage or one of DfuBaseService's PROGRESS_ constants, and the
        // test sends both kinds. The update is always reported as part 1 of 1.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, progress).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        // LocalBroadcastManager delivers through a message posted to the main looper. Idling that
        // looper runs the receivers before the caller asserts on the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirmwareIconRunsTheLocksUpdateSessionUpToTheDfuService() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The versions this lock reports decide which firmware the server offers. The zip compared
        // below is the one expected for these values.
        new LockDevice(DOOR, DOOR_KEY, true, true).versions(0x03, 0x14, 0x04).install();
        new Advertiser(DOOR, "Shelter Door").start();
        home.findViewById(R.id.button_access).performClick();
        AccessActivity list = Host.next(home, AccessActivity.class);
        // The row appears only after the app has seen the advertisement, so the test polls for it.
        Session.await(() -> row(list.getWindow().getDecorView(), "Shelter Door") != null);

        row(list.getWindow().getDecorView(), "Shelter Door").findViewById(R.id.image_firmware_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_update).performClick();
        // The first dialog's update button leads to the fragment only asynchronously, so the test
        // waits for the tag.
        Session.await(() -> list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG) != null);
        View view = list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG).getView();
        ProgressBar bar = view.findViewById(R.id.progress_firmware_update);
        TextView text = view.findViewById(R.id.text_progress_firmware);

        // The session reads the lock's versions, fetches the newer firmware and offers it in its own dialog.
        Session.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_new_software) != null);
        // While the offer dialog is open, the fragment still shows the download step.
        assertEquals("Downloading Firmware..", text.getText().toString());
        assertEquals("15", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_new_software)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_update).performClick();
        assertEquals("Checking Version...", text.getText().toString());
        // Robolectric records started services instead of running them, so the DFU intent can be
        // read here. This call takes the oldest recorded start.
        Intent dfu = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(DOOR, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The file passed to DFU must match the server's firmware byte for byte. A partial or
        // wrong download fails here.
        assertArrayEquals(server.firmwareFile("/firmware/lock4-hw3-sw15.zip"), Files.readAllBytes(zip.toPath()));

        // The fragment follows the service's progress for its lock; the end of the update closes it.
        progress(list, DOOR, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals("Connecting..", text.getText().toString());
        progress(list, DOOR, 42);
        assertEquals("Updating Firmware.. 42%", text.getText().toString());
        // A broadcast for a different address must be ignored, so the bar stays at the 42 set just
        // above.
        progress(list, "C0:11:22:33:44:11", 90);
        assertEquals(42, bar.getProgress());
        progress(list, DOOR, DfuBaseService.PROGRESS_COMPLETED);
        assertNull(list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG));

        // Tapping the service's notification, alone in its task, brings the app up from its launch screen.
        DfuNotificationActivity tapped = Robolectric.buildActivity(DfuNotificationActivity.class, new Intent(list, DfuNotificationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DOOR)).setup().get();
        // The notification activity, opened in a new task, finishes itself at once and starts
        // SplashActivity, which the next line checks.
        assertTrue(tapped.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineASessionThatReadsAHistoryRecordStillComesToAnEnd() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new LockDevice(DOOR, DOOR_KEY, true, true).install().record(3, 777);
        new Advertiser(DOOR, "Shelter Door").start();
        home.findViewById(R.id.button_access).performClick();
        AccessActivity list = Host.next(home, AccessActivity.class);
        Session.await(() -> row(list.getWindow().getDecorView(), "Shelter Door") != null);
        // The server is stopped and the network dropped only after the lock row is listed. This
        // way the update session starts offline, not the scan.
        server.stop();
        Host.network(false);
        // The test waits until the app itself reports the server unreachable, so that the tap is
        // not made while the app still counts the server as reachable.
        Session.await(() -> !App.getInstance().isServerReachable());

        row(list.getWindow().getDecorView(), "Shelter Door").findViewById(R.id.image_firmware_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_update).performClick();
        Session.await(() -> list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG) != null);
        TextView text = list.getSupportFragmentManager().findFragmentByTag(FirmwareUpdateFragment.TAG).getView()
                .findViewById(R.id.text_progress_firmware);
        // The test passes as soon as the text starts with the failure message, whatever detail
        // follows it.
        Session.await(() -> text.getText().toString().startsWith("Firmware Update Failed"));
    }
}
