/*
 * Checks the sites map. After sign-in the drawer opens Sites, whose map gets one marker per site
 * of the user, with the camera fitted to them. A search filters markers by name, a marker's sheet
 * opens that site's lock list, sites still load with location denied, and coordinates that do not
 * parse give no markers. Setup starts the server, opens Sites and waits for the first markers.
 * openSites keeps the screen and its map in fields that each test reads and that a second call
 * replaces.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class SiteActivityTest {
    private final StandInServer server = new StandInServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by openSites; calling it again points both fields at the newer screen.
     */
    private SiteActivity sites;
    private GoogleMap map;

    @Before
    public void openSitesFromTheDrawer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
        openSites(Session.signIn(server, "ana@example.com", "ana-pass-1"));
        // Waiting for any marker means the first site load has finished before a test reads the
        // map.
        Session.await(() -> !map.getMarkers().isEmpty());
    }

    /** Opens Sites from the drawer of the home screen; the sites load once the map is ready. */
    private void openSites(Activity home) {
        ((NavigationView) home.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.site, 0);
        sites = Host.next(home, SiteActivity.class);
        // The map fragment is looked up by its layout id, and the callback fills a one-element
        // array since a lambda cannot assign a local.
        SupportMapFragment fragment = (SupportMapFragment) sites.getSupportFragmentManager().findFragmentById(R.id.mapview);
        GoogleMap[] ready = new GoogleMap[1];
        fragment.getMapAsync(m -> ready[0] = m);
        Session.await(() -> ready[0] != null);
        map = ready[0];
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void theUsersSitesAreMarkersWithTheCameraFittedToThem() {
        assertEquals(List.of("Site Name: North Tower", "Site Name: Harbour Shelter"), titles());
        assertEquals("Region: Jakarta", map.getMarkers().get(0).getSnippet());
        double lat = map.getCameraPosition().target.latitude, lng = map.getCameraPosition().target.longitude;
        // -6.1525 lies midway between the seed latitudes -6.2000 and -6.1050, so the camera target
        // sits between the two sites; 0.001 allows for rounding.
        assertEquals(-6.1525, lat, 0.001);
        assertEquals(106.8483, lng, 0.001);
    }

    @Test
    public void searchKeepsTheSitesWhoseNameMatches() {
        Toolbar toolbar = sites.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // The lowercase query matches Harbour Shelter, so the match ignores case at least for this
        // name; false sets the query without submitting it.
        search.setQuery("harb", false);
        Session.await(() -> titles().equals(List.of("Site Name: Harbour Shelter")));
        // An empty query brings both sites back.
        search.setQuery("", false);
        Session.await(() -> titles().size() == 2);
    }

    @Test
    public void aMarkerLeadsToTheLockListOfItsSite() {
        // The second marker is Harbour Shelter, per the order checked in the first test, and its
        // sheet's access button starts the lock list.
        map.clickMarker(map.getMarkers().get(1));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.site_access_btn).performClick();

        Intent next = shadowOf(sites).getNextStartedActivity();
        assertEquals(AccessActivity.class.getName(), next.getComponent().getClassName());
        // The site id travels as a string extra, and the lock list then shows only that site's
        // locks.
        assertEquals("2", next.getStringExtra("SITE_ID"));
        Activity locks = Robolectric.buildActivity(AccessActivity.class, next).setup().get();
        Session.await(() -> Host.visibleTexts(locks).contains("Shelter Door"));
        assertFalse(Host.visibleTexts(locks).contains("Gate A"));
    }

    @Test
    public void withoutTheLocationPermissionTheSitesStillLoad() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        // Permissions are denied before a second Sites screen opens, and it replaces the screen
        // from setup in the fields.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openSites(home);

        Session.await(() -> titles().size() == 2);
        // Without the permission the map's my-location layer stays off.
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void sitesWhoseCoordinatesDoNotParseGetNoMarkers() throws Exception {
        server.stop();
        Path seed = folder.newFile("seed.json").toPath();
        // Both seed latitudes gain a trailing S, which makes text that does not parse as a number.
        Files.writeString(seed, Files.readString(StandInServer.DEFAULT_SEED)
                .replace("\"geo_lat\": \"-6.2000\"", "\"geo_lat\": \"6.2000 S\"").replace("\"geo_lat\": \"-6.1050\"", "\"geo_lat\": \"6.1050 S\""));
        server.start(0, seed);
        openSites(Session.signIn(server, "ana@example.com", "ana-pass-1"));

        // Here no marker appears at any point, so the progress bar leaving view is what shows that
        // loading ended.
        Session.await(() -> sites.findViewById(R.id.site_progressbar).getVisibility() != View.VISIBLE);
        assertTrue(map.getMarkers().isEmpty());
    }
}
