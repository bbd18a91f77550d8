/*
 * Checks the settings screen reached from the drawer. It shows a server round-trip time, the
 * signed-in user's name and an icon for each permission, and it asks for the camera permission
 * when that icon is tapped. Each entry starts the right screen or link. The camera permission is
 * denied before the screen opens, so its icon shows the info state while location shows done.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class SettingsActivityTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static int icon(SettingsActivity settings, int id) {
        // Returns the resource id the ImageView's drawable was loaded from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent tap(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        // Returns the next activity the click started; if the click started none it is null, and
        // the caller's read fails.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void showsTheStatusesTheServerRoundTripAndOpensItsEntries() {
        MainActivity home = (MainActivity) Session.signIn(server, "ana@example.com", "ana-pass-1");
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CAMERA);
        ((NavigationView) home.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.settings, 0);
        SettingsActivity settings = Host.next(home, SettingsActivity.class);

        TextView roundTrip = settings.findViewById(R.id.text_connection_time);
        Session.await(() -> roundTrip.isShown());
        // The round trip is shown as digits followed by an ms or s unit.
        assertTrue(roundTrip.getText().toString().matches("\\d+(ms|s)"));
        assertTrue(Host.visibleTexts(settings).contains("Ana Operator"));
        assertEquals(R.drawable.ic_baseline_done_24, icon(settings, R.id.image_location));
        assertEquals(R.drawable.ic_baseline_info_24, icon(settings, R.id.image_camera));
        settings.findViewById(R.id.image_camera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        assertEquals("mailto:info@contact.example", tap(settings, R.id.text_contact_us).getDataString());
        assertEquals("https://www.product.example/howtouse.php", tap(settings, R.id.text_how_to_use).getDataString());
        // The terms and FAQ entries are told apart by the tagname extra of the intent they start.
        assertEquals("terms", tap(settings, R.id.text_terms).getStringExtra("tagname"));
        assertEquals("faq", tap(settings, R.id.image_faq).getStringExtra("tagname"));
        assertEquals(ChangePasswordActivity.class.getName(),
                tap(settings, R.id.button_change_password).getComponent().getClassName());
    }
}
