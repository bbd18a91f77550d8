/*
 * Tests MainActivity after a real sign-in against a server started before each test. It covers the
 * drawer's navigation items, the alerts view, and logout both online and with the server down.
 * MainActivityTest uses no other class's helpers, and drawer only returns the navigation menu. For
 * the offline logout, the test signs in again once the server is back, lets a network event start
 * the upload service, and runs that service by hand to check what reached the server.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.UploadService;
import com.google.android.material.navigation.NavigationView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class MainActivityTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Menu drawer(MainActivity home) {
        return ((NavigationView) home.findViewById(R.id.nvView)).getMenu();
    }

    @Test
    public void theDrawerReachesEachScreenItListsAndItsAlertItemShowsTheAlerts() {
        MainActivity home = (MainActivity) Session.signIn(server, "ana@example.com", "ana-pass-1");
        // A LinkedHashMap keeps the order, so each item is checked against the very next activity
        // it started. getNextStartedActivity takes that activity off the queue.
        Map<Integer, String> screens = new LinkedHashMap<>();
        screens.put(R.id.access, AccessActivity.class.getName());
        screens.put(R.id.site, SiteActivity.class.getName());
        screens.put(R.id.request, RequestActivity.class.getName());
        screens.put(R.id.item_request_mangement, RequestManagementActivity.class.getName());
        screens.put(R.id.item_history, HistoryActivity.class.getName());
        screens.put(R.id.settings, SettingsActivity.class.getName());
        screens.put(R.id.support, SupportActivity.class.getName());
        for (Map.Entry<Integer, String> screen : screens.entrySet()) {
            drawer(home).performIdentifierAction(screen.getKey(), 0);
            assertEquals(screen.getValue(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        drawer(home).performIdentifierAction(R.id.how_to_use, 0);
        // This item opens a web page by URL rather than an app screen.
        assertEquals("https://www.product.example/howtouse.php", shadowOf(home).getNextStartedActivity().getDataString());

        drawer(home).performIdentifierAction(R.id.item_alert, 0);
        // The alerts are shown inside the main screen, with no new activity; the home item hides
        // them again and brings back the welcome line.
        Session.await(() -> Host.visibleTexts(home).contains("Cabinet B access window starts soon"));
        assertTrue(Host.visibleTexts(home).contains("Gate A battery replaced"));
        drawer(home).performIdentifierAction(R.id.item_home, 0);
        assertFalse(Host.visibleTexts(home).contains("Gate A battery replaced"));
        assertTrue(Host.visibleTexts(home).contains("Welcome, Ana Operator"));
    }

    @Test
    public void logoutFromTheDrawerIsSentToTheServer() {
        MainActivity home = (MainActivity) Session.signIn(server, "ana@example.com", "ana-pass-1");
        drawer(home).performIdentifierAction(R.id.logout, 0);

        assertEquals(LoginActivity.class, Session.classOf(Session.awaitStart(home)));
        // An online logout goes straight to the server under the signed-in user's id, 101.
        assertEquals("101", server.logouts().get(0).get("user_id").getAsString());
    }

    @Test
    public void logoutWithoutTheServerIsKeptAndUploadedWhenTheConnectionIsBack() throws Exception {
        MainActivity home = (MainActivity) Session.signIn(server, "ana@example.com", "ana-pass-1");
        server.stop();
        // The network is reported up while the server is down. The wait below then holds until the
        // app itself has found the server unreachable, so the logout is kept rather than sent.
        Host.network(true);
        Session.await(() -> !App.getInstance().isServerReachable());
        drawer(home).performIdentifierAction(R.id.logout, 0);
        assertEquals(LoginActivity.class, Session.classOf(Session.awaitStart(home)));

        server.resume();
        // The logout was kept, so an online sign-in is needed before the upload can run.
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        Host.network(true);
        Intent[] upload = new Intent[1];
        // The started service is taken off the queue inside the lambda, so a one-slot array holds
        // it for use after the wait.
        Session.await(() -> (upload[0] = shadowOf(Host.app()).getNextStartedService()) != null);
        assertEquals(UploadService.class.getName(), upload[0].getComponent().getClassName());
        // Robolectric does not run started services, so the upload is run here.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
        Session.await(() -> !server.loginUploads().isEmpty());

        assertEquals("logout", server.loginUploads().get(0).get("action_type").getAsString());
        assertEquals("101", server.loginUploads().get(0).get("user_id").getAsString());
        // The kept logout arrives as a login upload with action_type "logout", and never as a
        // logout request.
        assertTrue(server.logouts().isEmpty());
    }
}
