/*
 * Drives the history screens against a server that is started before each test and stopped after
 * it. record sends an operation with the same add_history request the operation screen uses, then
 * blocks until the server's history has grown by one. Because of that wait, a screen opened or
 * refreshed afterwards finds the record. historyScreen opens the history screen from the drawer on
 * its server tab, and pull fires a list's refresh listener directly. The tests then read what the
 * screen shows through Host.visibleTexts.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;
import com.belderen.wmsenshub_enterprise.activity.LockOperation.ControlActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.List;

import app.model.DetailInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

/** On a phone of common size, so that both tabs' lists have room. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HistoryJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void serverHistoryShowsTheOperationJustRecorded() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        record("11", "Checked In", "2026-01-05 08:00:00", "96");
        HistoryActivity history = historyScreen(home);
        // The test sends lock id 11 and waits for the name "Gate A", so the name is filled in from
        // the lock's id and not from the request.
        Session.await(() -> Host.visibleTexts(history).contains("Gate A"));

        record("21", "Locked", "2026-01-05 09:00:00", "71");
        // The pull sits inside the condition, so every poll refreshes the list again until the new
        // record appears. pull always returns true, which leaves the text check to decide.
        Session.await(() -> pull(history.findViewById(R.id.history_srl)) && Host.visibleTexts(history).contains("Shelter Door"));
        List<String> texts = Host.visibleTexts(history);
        // Actions are shown upper-cased and battery values get a percent sign, so "Checked In" and
        // "96" appear as "CHECKED IN" and "96%".
        assertTrue(texts.containsAll(List.of("Gate A", "CHECKED IN", "96%", "Shelter Door", "LOCKED", "71%")));
        // The 09:00 record must be listed above the 08:00 one, so the newest comes first.
        assertTrue(texts.indexOf("Shelter Door") < texts.indexOf("Gate A"));
    }

    @Test
    public void oneLocksHistoryInItsDetails() {
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        record("11", "Checked In", "2026-01-05 08:00:00", "96");
        record("21", "Locked", "2026-01-05 09:00:00", "71");

        // The lock id, name and coordinates are all passed as strings.
        Intent intent = new Intent().putExtra("LOCK_ID", "11").putExtra("LOCK_NAME", "Gate A")
                .putExtra("LOCK_LAT", "-6.2001").putExtra("LOCK_LNG", "106.8167");
        AccessDetailActivity details = Robolectric.buildActivity(AccessDetailActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), AccessDetailActivity.class)).setup().get();
        ((ViewPager) details.findViewById(R.id.access_detail_pager)).setCurrentItem(1);
        // Page 1 of the details pager holds the lock's history. The door's record, sent under id
        // 21, must not appear there.
        Session.await(() -> Host.visibleTexts(details).contains("CHECKED IN"));
        assertFalse(Host.visibleTexts(details).contains("Shelter Door"));
    }

    @Test
    public void operationWithoutTheServerWaitsInThePendingTab() {
        HistoryActivity history = historyScreen(Session.signIn(server, "ana@example.com", "ana-pass-1"));
        ((ViewPager) history.findViewById(R.id.pager_history)).setCurrentItem(0);
        // Index 0 is the pending tab, and it starts empty.
        assertTrue(Host.visibleTexts(history).contains("No Pending History"));

        // The phone has no position yet: ControlActivity ends the operation as unsuccessful and,
        // with the server gone, keeps its record in the offline queue.
        server.stop();
        // The fields carry what the list would pass for lock 11: the id, the name, the last
        // action, a status and the battery level.
        DetailInfo gateA = new DetailInfo();
        gateA.setTitle("11");
        gateA.setSubtitle("Gate A");
        gateA.setCoverUrl("Checked In");
        gateA.setIsbn("Locked");
        gateA.setThumbUrl("96");
        Intent operate = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("LOCK_DB", new Gson().toJson(gateA)).putExtra("OPERATION", "Checked Out");
        Robolectric.buildActivity(ControlActivity.class, operate).setup();
        // The pending list is pulled on each poll until the queued Gate A operation shows.
        Session.await(() -> pull(history.findViewById(R.id.pending_srl)) && Host.visibleTexts(history).contains("Gate A"));
        assertTrue(Host.visibleTexts(history).containsAll(List.of("UNSUCCESSFUL", "96%")));
        assertFalse(Host.visibleTexts(history).contains("No Pending History"));
    }

    @Test
    public void emptyMessagesOnBothTabs() {
        // This second seeded user has no history. The pending message is present at once, while
        // the server tab's message only appears after its fetch returns.
        HistoryActivity history = historyScreen(Session.signIn(server, "budi@example.com", "budi-pass-2"));
        assertTrue(Host.visibleTexts(history).contains("No Pending History"));
        Session.await(() -> Host.visibleTexts(history).contains("No History to Display"));
    }

    /**
     * A pull on the list: what SwipeRefreshLayout calls when a drag ends past its threshold (the
     * drag's end runs on a spinner animation that Robolectric does not draw).
     */
    private static boolean pull(View view) {
        try {
            // This reads a private field of SwipeRefreshLayout by name. If the field is missing,
            // the exception becomes an AssertionError that fails the test.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
            // Returning true lets a pull be chained with && inside an await condition.
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the history screen from the drawer and turns to its server tab. */
    private static HistoryActivity historyScreen(Activity home) {
        ((NavigationView) home.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.item_history, 0);
        // Host.next gives the activity that the drawer item started. Page 1 is the server tab.
        HistoryActivity history = Host.next(home, HistoryActivity.class);
        ((ViewPager) history.findViewById(R.id.pager_history)).setCurrentItem(1);
        return history;
    }

    /** Sends one operation record as ControlActivity sends it (add_history, its 29 values). */
    private void record(String lockId, String action, String time, String battery) {
        // Slot 0 names the request and slots 1 to 29 hold its values. Every slot starts as an
        // empty string so that none are null; only the id, time, action and battery slots vary
        // between calls.
        String[] values = new String[30];
        java.util.Arrays.fill(values, "");
        values[0] = "add_history";
        values[1] = lockId;
        values[2] = "101";
        values[3] = time;
        values[4] = action;
        values[9] = battery;
        values[27] = "0";
        values[28] = "0";
        // The size is taken before the send, so the wait below ends on exactly one new record.
        int stored = server.history().size();
        // The callbacks are empty because completion is detected from the server's history, not
        // from the response.
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailure() {
            }
        }).execute(values);
        Session.await(() -> server.history().size() == stored + 1);
    }
}
