/*
 * Drives the app against a seeded test server to check that lock maps place a marker, once from a
 * lock's details screen and once from a pending request's details screen. Each test starts the
 * server before and stops it after, signs in as a seeded user and reaches the screen by clicking
 * views. It then gets the GoogleMap through getMapAsync and waits until a marker exists before
 * asserting its title.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.AccessDetailActivity;
import com.belderen.wmsenshub_enterprise.activity.PendingRequestDetails;
import com.belderen.wmsenshub_enterprise.activity.RequestManagementActivity;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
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
public class MapFragmentTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly, or null
     * when none does; the loop tests instanceof before each cast, so leaf views end the recursion.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aLocksDetailsShowItsMarker() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        home.findViewById(R.id.button_access).performClick();
        AccessActivity locks = Host.next(home, AccessActivity.class);
        // The lock list fills only after the server replies, so the test waits for the row and
        // then looks it up again.
        Session.await(() -> find(locks.getWindow().getDecorView(), "Shelter Door") != null);
        View row = find(locks.getWindow().getDecorView(), "Shelter Door");
        // Climbs from the label to the list's direct child so the click goes to the whole row
        // item.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();

        AccessDetailActivity details = Host.next(locks, AccessDetailActivity.class);
        // The first fragment of the details screen is taken as the lock map; its child map
        // fragment with id mapview holds the GoogleMap.
        Fragment lockMap = details.getSupportFragmentManager().getFragments().get(0);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) lockMap.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        // Both getMapAsync and the marker drawing finish later, so the wait covers a captured map
        // and at least one marker.
        Session.await(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals("Lock Name: Shelter Door", map[0].getMarkers().get(0).getTitle());
        // The camera must centre on the lock: latitude -6.1051 within 1e-6 degrees.
        assertEquals(-6.1051, map[0].getCameraPosition().target.latitude, 1e-6);
    }

    /**
     * Returns the first shown RecyclerView that already has rows, so an empty or hidden list is
     * passed over until its items arrive.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() > 0) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPendingRequestShowsItsLocksOnTheMap() {
        Activity home = Session.signIn(server, "budi@example.com", "budi-pass-2");
        ((NavigationView) home.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.item_request_mangement, 0);
        RequestManagementActivity requests = Host.next(home, RequestManagementActivity.class);
        Session.await(() -> list(requests.getWindow().getDecorView()) != null);
        // Opens the first pending request in the list.
        list(requests.getWindow().getDecorView()).getChildAt(0).performClick();

        PendingRequestDetails details = Host.next(requests, PendingRequestDetails.class);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) details.findViewById(R.id.map_request_details_lock)).getMapAsync(m -> map[0] = m);
        Session.await(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals("Lock : Cabinet B", map[0].getMarkers().get(0).getTitle());
    }
}
