package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belderen.wmsenshub_enterprise.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.comms.NotificationHelper;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

/** On a phone of common size (the request form and its lock list need the height). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RequestJobsTest {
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
    public void requestSentIsShownAsPending() {
        // Sign-in returns the home screen, whose drawer openTask uses to reach the task list.
        RequestDetailsActivity form = openTask(Session.signIn(server, "ana@example.com", "ana-pass-1"), "Generator check");
        fillForm(form, "WO-12");
        form.findViewById(R.id.work_btn).performClick();
        // The success alert marks that the request reached the server, so the server's records are
        // read only after it shows.
        Session.await(() -> "Request Successfully Submitted.".equals(alertText()));

        // The seed already holds a request (the approval test reads index 0), so the one just sent
        // is taken from the end of the list.
        JsonObject sent = server.requests().get(server.requests().size() - 1);
        assertEquals("101", sent.get("user_id").getAsString());
        assertEquals("pending", sent.get("status").getAsString());
        assertEquals("[\"11\"]", sent.get("locks").toString());
        // This is the start fillForm picked; month 2 from the date picker becomes 03 here.
        assertEquals("2031-03-04 09:30:00", sent.get("start").getAsString());
        assertEquals("WO-12", sent.get("custom_f1").getAsString());

        // A second sign-in on the same server switches to the approver, whose management list must
        // show the new request together with its requester's name.
        Activity budiHome = Session.signIn(server, "budi@example.com", "budi-pass-2");
        RequestManagementActivity management = drawer(budiHome, R.id.item_request_mangement, RequestManagementActivity.class);
        Session.await(() -> Host.visibleTexts(management).contains("Generator check"));
        assertTrue(Host.visibleTexts(management).contains("Ana Operator"));
    }

    @Test
    public void approvedRequestMovesToTheHistoryTab() {
        RequestManagementActivity management = drawer(Session.signIn(server, "budi@example.com", "budi-pass-2"),
                R.id.item_request_mangement, RequestManagementActivity.class);
        Session.await(() -> Host.visibleTexts(management).contains("Dewi Field"));
        RecyclerView pending = management.findViewById(R.id.recycler_pending_request);
        // Rows are matched by any text inside them, and the click goes to the row's inner layout
        // rather than to the row itself.
        rowWith(pending, "Dewi Field").findViewById(R.id.layout_prequest).performClick();
        PendingRequestDetails details = Host.next(management, PendingRequestDetails.class);
        assertTrue(Host.visibleTexts(details).containsAll(List.of("Generator check", "Cabinet B", "North Tower", "PO-4711")));
        // getMapAsync hands the map to a callback; a one-element array lets the lambda store it,
        // since a lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) details.findViewById(R.id.map_request_details_lock)).getMapAsync(m -> map[0] = m);
        Session.await(() -> map[0] != null);
        assertEquals("Lock : Cabinet B", map[0].getMarkers().get(0).getTitle());

        details.findViewById(R.id.button_request_details_approve).performClick();
        // Approve opens a confirmation dialog, and the request is approved only after its positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.await(details::isFinishing);
        assertEquals("Request Approved", ShadowToast.getTextOfLatestToast());
        // Index 0 is the seeded pending request that was just approved, and updated_by holds the
        // approver's display name.
        JsonObject approved = server.requests().get(0);
        assertEquals("approved", approved.get("status").getAsString());
        assertEquals("Budi Approver", approved.get("updated_by").getAsString());

        // The notification is raised directly through the helper, and its content intent then
        // opens the management screen as a tap on it would.
        new NotificationHelper(management).showAccessNotification("REQUEST-T2", "", "Request approved");
        // Only one notification is posted in this test, so the first one in the manager is the one
        // just shown.
        Notification shown = shadowOf((NotificationManager) management.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        RequestManagementActivity fromNotification = Robolectric.buildActivity(RequestManagementActivity.class, opened).setup().get();
        Session.await(() -> Host.visibleTexts(fromNotification).contains("APPROVED"));
        // Opened from the approval notification, the pager starts on item 1, the history tab,
        // where the approved request is listed.
        assertEquals(1, ((ViewPager) fromNotification.findViewById(R.id.view_pager_request)).getCurrentItem());
        assertTrue(Host.visibleTexts(fromNotification).contains("Dewi Field"));
    }

    @Test
    public void onlyTheFirstFailingFormCheckIsShown() {
        RequestDetailsActivity form = openTask(Session.signIn(server, "ana@example.com", "ana-pass-1"), "Generator check");
        // Request count before the attempts; neither failing submit may add to it.
        int before = server.requests().size();
        // The work order text here is invalid, yet the first submit must report only the date
        // error.
        fillForm(form, "no order");
        // An end of 08:00 on the same day falls before the 09:30 start that fillForm picked, so
        // the date comparison fails before the work order is checked.
        pickDateTime(form, R.id.request_end, 2031, 2, 4, 8, 0);
        form.findViewById(R.id.work_btn).performClick();
        assertEquals(form.getString(R.string.error_compare_date), alertText());

        // The alert's own OK button dismisses it, so alertText reads the next alert and not this
        // one.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // With the end back at 17:00 the dates pass, and the work order check becomes the first to
        // fail.
        pickDateTime(form, R.id.request_end, 2031, 2, 4, 17, 0);
        form.findViewById(R.id.work_btn).performClick();
        assertEquals("Invalid Work order", alertText());
        assertEquals(before, server.requests().size());
    }

    @Test
    public void requestIsSentWhenTheTaskWindowHasNoTimeOfDay() throws Exception {
        // The task window loses its time of day, and the same submit must still succeed with
        // date-only available_after and expiry values.
        reseed("\"available_after\": \"2020-01-01 00:00:00\", \"expiry\": \"2099-12-31 23:59:59\"",
                "\"available_after\": \"2020-01-01\", \"expiry\": \"2099-12-31\"");
        RequestDetailsActivity form = openTask(Session.signIn(server, "ana@example.com", "ana-pass-1"), "Generator check");
        fillForm(form, "WO-12");
        form.findViewById(R.id.work_btn).performClick();
        Session.await(() -> "Request Successfully Submitted.".equals(alertText()));
    }

    @Test
    public void pendingRequestsStayListedAfterARotation() {
        Session.signIn(server, "budi@example.com", "budi-pass-2");
        // The controller is kept so recreate can rebuild the screen as a configuration change
        // does; get returns the new instance afterwards.
        ActivityController<RequestManagementActivity> management = Robolectric.buildActivity(RequestManagementActivity.class).setup();
        Session.await(() -> Host.visibleTexts(management.get()).contains("Dewi Field"));
        management.recreate();
        Session.await(() -> Host.visibleTexts(management.get()).contains("Dewi Field"));
    }

    @Test
    public void detailsOpenForARequestWithoutLocks() throws Exception {
        // The seeded pending request loses its only lock, leaving an empty locks list.
        reseed("\"locks\": [\"12\"], \"description\": \"Maintenance\"", "\"locks\": [], \"description\": \"Maintenance\"");
        RequestManagementActivity management = drawer(Session.signIn(server, "budi@example.com", "budi-pass-2"),
                R.id.item_request_mangement, RequestManagementActivity.class);
        Session.await(() -> Host.visibleTexts(management).contains("Dewi Field"));
        rowWith(management.findViewById(R.id.recycler_pending_request), "Dewi Field").findViewById(R.id.layout_prequest).performClick();
        PendingRequestDetails details = Host.next(management, PendingRequestDetails.class);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) details.findViewById(R.id.map_request_details_lock)).getMapAsync(m -> map[0] = m);
        Session.await(() -> map[0] != null);
        // With no locks the map gets no marker, while the task and order texts still show.
        assertTrue(map[0].getMarkers().isEmpty());
        assertTrue(Host.visibleTexts(details).containsAll(List.of("Generator check", "PO-4711")));
    }

    /** Opened with no request, or one that does not parse, the screen stays open and its buttons do nothing. */
    @Test
    public void detailsWithoutARequestStayOpen() {
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        // Two intents: one with no extras, and one whose request extra is a plain string that does
        // not parse as a request.
        for (Intent opened : List.of(new Intent(), new Intent().putExtra("request.details.approve", "Generator check"))) {
            PendingRequestDetails details = Robolectric.buildActivity(PendingRequestDetails.class, opened).setup().get();
            GoogleMap[] map = new GoogleMap[1];
            ((MapView) details.findViewById(R.id.map_request_details_lock)).getMapAsync(m -> map[0] = m);
            // Waiting for the map lets the screen finish its setup before approve is pressed.
            Session.await(() -> map[0] != null);
            Dialog before = ShadowDialog.getLatestDialog();
            details.findViewById(R.id.button_request_details_approve).performClick();
            // The same latest dialog and a screen that is not finishing mean that approve neither
            // asked for confirmation nor closed the screen.
            assertTrue(before == ShadowDialog.getLatestDialog() && !details.isFinishing());
        }
    }

    @Test
    public void qrRequestIsApprovedWithTheCodeAndDeniedWithout() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");
        RequestQRCodeActivity qr = Robolectric.buildActivity(RequestQRCodeActivity.class).setup().get();
        qr.findViewById(R.id.button_scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        // The scanner is never run here; its OK result carrying the scanned value is fed straight
        // back to the QR screen.
        assertEquals(QRCameraActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_value", "SN-0021"));

        // The awaits count permits on the server: one after the first press of get code, two after
        // the second.
        qr.findViewById(R.id.button_get_code).performClick();
        // The line below types a code sure to differ from the one just issued: if the server
        // issued 000000 it types 000001, otherwise 000000.
        Session.await(() -> server.permits().size() == 1);
        ((TextView) qr.findViewById(R.id.text_security_code)).setText("000000".equals(code()) ? "000001" : "000000");
        qr.findViewById(R.id.button_request).performClick();
        Session.await(() -> "Request Denied".equals(alertText()));

        qr.findViewById(R.id.button_get_code).performClick();
        Session.await(() -> server.permits().size() == 2);
        ((TextView) qr.findViewById(R.id.text_security_code)).setText(code());
        // This time the field holds the latest permit's code exactly as the server issued it.
        qr.findViewById(R.id.button_request).performClick();
        Session.await(() -> "Request Approved".equals(alertText()));
        // The grant must pair lock 21 from the scanned value with the operator's user id, and its
        // expiry minus start must be below 86400, the seconds in a day.
        assertTrue(server.access().stream().anyMatch(g -> g.get("lock_id").getAsString().equals("21")
                && g.get("user_id").getAsString().equals("101") && g.get("expiry").getAsLong() - g.get("start").getAsLong() < 86400));
    }

    /** Restarts the server on the seed with one text changed. */
    private void reseed(String from, String to) throws Exception {
        // The server is stopped before the seed is rewritten, then started again on the copy.
        server.stop();
        Path seed = Files.createTempFile("seed", ".json");
        // The temporary seed file is removed when the JVM exits.
        seed.toFile().deleteOnExit();
        // replace changes every match; if the text is absent, the copy equals the default seed and
        // the test runs on it unchanged.
        Files.writeString(seed, Files.readString(StandInServer.DEFAULT_SEED).replace(from, to));
        server.start(0, seed);
    }

    private String code() {
        List<JsonObject> permits = server.permits();
        // The newest permit is last in the list; with no permits, get(-1) throws
        // IndexOutOfBoundsException.
        return permits.get(permits.size() - 1).get("code").getAsString();
    }

    // ---------------------------------------------------------------- the person at the phone

    private static <T extends Activity> T drawer(Activity from, int item, Class<T> expected) {
        ((NavigationView) from.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        // Selecting the menu item runs the drawer's handler as a tap would, and Host.next then
        // yields the started screen of the expected class.
        return Host.next(from, expected);
    }

    private static RequestDetailsActivity openTask(Activity home, String task) {
        RequestActivity tasks = drawer(home, R.id.request, RequestActivity.class);
        RecyclerView list = tasks.findViewById(R.id.request_rc);
        // Task rows load after the screen opens, so the list is searched only once the task's text
        // is visible.
        Session.await(() -> Host.visibleTexts(tasks).contains(task));
        rowWith(list, task).performClick();
        RequestDetailsActivity form = Host.next(tasks, RequestDetailsActivity.class);
        // The form is returned only after its lock list shows Gate A, the row fillForm checks.
        Session.await(() -> Host.visibleTexts(form).contains("Gate A"));
        return form;
    }

    private static View rowWith(RecyclerView list, String text) {
        // A RecyclerView's children are only the rows it has laid out, so a row off screen is not
        // found; the tall screen configured for this class keeps the needed rows in view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new java.util.ArrayList<>();
            collect(row, texts);
            if (texts.contains(text)) return row;
        }
        // Fails the test, naming the text, when no laid-out row holds it.
        throw new AssertionError("No row with " + text);
    }

    private static void collect(View v, List<String> out) {
        // Goes depth first: every TextView under v adds its text, including nested ones and
        // buttons, since Button extends TextView.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Checks Gate A, picks the second choice, a window in 2031, and types the two extra fields. */
    private static void fillForm(RequestDetailsActivity form, String workOrder) {
        // Gate A's checkbox is clicked in its row to add that lock to the request.
        rowWith(form.findViewById(R.id.request_detail_rc), "Gate A").findViewById(R.id.check_request_detail_title).performClick();
        form.findViewById(R.id.text_work_description).performClick();
        // The description field opens a list dialog, and clicking position 1 picks its second
        // choice.
        Dialog choices = ShadowDialog.getLatestDialog();
        ((AlertDialog) choices).getListView().performItemClick(null, 1, 1);
        // DatePickerDialog counts months from zero, so 2 is March: the window is 2031-03-04 from
        // 09:30 to 17:00.
        pickDateTime(form, R.id.request_start, 2031, 2, 4, 9, 30);
        pickDateTime(form, R.id.request_end, 2031, 2, 4, 17, 0);
        ((TextView) form.findViewById(R.id.text_additional_info)).setText("PO-77");
        ((TextView) form.findViewById(R.id.text_extra_field1)).setText(workOrder);
    }

    private static void pickDateTime(Activity form, int field, int year, int month, int day, int hour, int minute) {
        form.findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker appears only after the date is confirmed, so it is awaited rather than
        // read at once.
        Session.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the time picker's callback before the caller
        // reads the field or submits.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String alertText() {
        // Returns null unless the newest dialog is showing and has a text_message view, so a
        // dismissed or plain dialog reads as no alert; callers put the literal first so a null
        // compares as false.
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView text = latest == null ? null : latest.findViewById(R.id.text_message);
        return latest != null && latest.isShowing() && text != null ? text.getText().toString() : null;
    }
}
