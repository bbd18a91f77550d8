/*
 * Delivers push messages and checks the notifications they post and the screens they open. It
 * covers a stream call with Decline and Accept, approving a call, a changed streaming server, the
 * door-open web player, request messages opening request management on a tab, and the login screen
 * when nobody is signed in. pushAndTap makes the app look backgrounded, delivers the message,
 * reads the posted notification by id, fires its content or action PendingIntent, and returns the
 * next activity started on the application. acceptCall chains Ana's sign-in and Accept into a
 * PeerCallerActivity that is set up.
 */
package com.belderen.wmsenshub_enterprise.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LoginActivity;
import com.belderen.wmsenshub_enterprise.activity.PeerCallerActivity;
import com.belderen.wmsenshub_enterprise.activity.RequestManagementActivity;
import com.belderen.wmsenshub_enterprise.activity.WebRtcStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.Host;
import standin.HostRunner;
import standin.Push;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class NotificationServiceTest {
    /**
     * The body is itself a JSON string. Its stream_id "st-77" and site_name "North Tower" come
     * back later in the call screen, the server's stream response, the trace log and the player
     * URL.
     */
    private static final Map<String, String> CALL = Map.of("type", "STREAM", "title", "Incoming call",
            "body", "{\"stream_id\":\"st-77\",\"site_name\":\"North Tower\"}");
    /**
     * A REQUEST-T2 message; tests read its notification at id 0, while the call's is at id 1.
     */
    private static final Map<String, String> REQUEST = Map.of("type", "REQUEST-T2", "title", "Request",
            "body", "Budi sent a request");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StandInServer server = new StandInServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The push arrives while the app is in the background, and the user taps the action or the notification. */
    private Intent pushAndTap(Map<String, String> message, int id, String action) throws Exception {
        // Reporting the app's own process at service importance, below foreground, is how the
        // helper puts the app in the background before the push arrives.
        String pkg = app.getPackageName();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, Process.myPid(), new String[]{pkg});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        Push.deliver(message);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // With no action, the notification body's content intent is fired. Otherwise the call
        // notification must sit on a high-importance channel with Decline at index 0 and Accept at
        // index 1, and the chosen one is fired. The result is null when nothing was started.
        if (action == null) {
            posted.contentIntent.send();
        } else {
            // A call rings on its own high-importance channel, whatever was posted before it.
            assertEquals(NotificationManager.IMPORTANCE_HIGH,
                    app.getSystemService(NotificationManager.class).getNotificationChannel(posted.getChannelId()).getImportance());
            assertEquals("Decline", posted.actions[0].title.toString());
            assertEquals("Accept", posted.actions[1].title.toString());
            posted.actions[action.equals("Decline") ? 0 : 1].actionIntent.send();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    private ActivityController<PeerCallerActivity> acceptCall() throws Exception {
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        Intent opened = pushAndTap(CALL, 1, "Accept");
        assertEquals(PeerCallerActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(PeerCallerActivity.class, opened).setup();
    }

    @Test
    public void aStreamMessagePostsTheCallAndAcceptOpensTheCallScreen() throws Exception {
        PeerCallerActivity call = acceptCall().get();
        assertTrue(Host.visibleTexts(call).contains("North Tower"));
    }

    @Test
    public void aCallAfterAnAccessMessageRingsAndDeclineOnlyDismissesIt() throws Exception {
        Session.signIn(server, "budi@example.com", "budi-pass-2");
        // A request push is posted before the call, so the call arrives after another notification
        // already exists.
        Push.deliver(REQUEST);
        // Decline must start no screen. After the looper runs, the call notification at id 1 must
        // also be gone.
        assertEquals(null, pushAndTap(CALL, 1, "Decline"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void approvingAnswersTheServerAndEndsTheCallWithOneTrace() throws Exception {
        ActivityController<PeerCallerActivity> call = acceptCall();
        call.get().findViewById(R.id.button_approve).performClick();
        // The wait covers both the finish and the first trace. destroy then runs, and the trace
        // list must still hold exactly one entry with stream "st-77", next to an approve value of
        // "1" sent to the server.
        Session.await(() -> call.get().isFinishing() && !server.traces().isEmpty());
        call.destroy();
        Session.await(() -> true);
        assertEquals("st-77", server.streamResponses().get(0).get("stream_id").getAsString());
        assertEquals("1", server.streamResponses().get(0).get("approve").getAsString());
        assertEquals(1, server.traces().size());
        assertTrue(server.traces().get(0).get("log").getAsString().contains("Received StreamId- st-77"));
    }

    @Test
    public void aCallAfterTheStreamingServerChangedConnectsToTheNewOne() throws Exception {
        acceptCall().destroy();
        Path seed = folder.newFile("seed.json").toPath();
        // Only the media host in the seed changes. The server restarts on it after the first call
        // is destroyed, and the log is cleared so the check below sees only the second call's
        // logs.
        Files.writeString(seed, Files.readString(StandInServer.DEFAULT_SEED).replace("media.example:5443", "media2.example:5443"));
        server.stop();
        server.start(0, seed);
        ShadowLog.clear();

        acceptCall();
        // The second call must log the websocket URL built from the new host.
        assertTrue(ShadowLog.getLogsForTag("PeerCallerActivity").stream().anyMatch(log -> log.msg.equals("wss://media2.example:5443/LiveApp/websocket")));
    }

    @Test
    public void withTheDoorSettingTheCallIsTheServersPlayerWhichTheTimerCancels() throws Exception {
        Path seed = folder.newFile("seed.json").toPath();
        Files.writeString(seed, Files.readString(StandInServer.DEFAULT_SEED).replace("\"door_open\": \"0\"", "\"door_open\": \"1\""));
        server.stop();
        server.start(0, seed);
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        Intent opened = pushAndTap(CALL, 1, "Accept");
        // The keyguard is set as locked after Accept is tapped but before the player activity is
        // built.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        WebRtcStream player = Robolectric.buildActivity(WebRtcStream.class, opened).setup().get();
        WebView page = player.findViewById(R.id.webview_webrtc);
        // replaceAll strips one trailing slash from the server URL, so the path does not begin
        // with a double slash. The query carries Ana's user id 101 and the stream id.
        assertEquals(server.url().replaceAll("/$", "") + "/webrtc/player.html?1=1&userId=101&streamId=st-77", shadowOf(page).getLastLoadedUrl());

        // Advancing the looper by App's call timeout must make the page run cancelPublishing. The
        // page's bridge call to finishActivity then closes the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(App.getInstance().getCallTimeoutSeconds()));
        assertEquals("cancelPublishing();", shadowOf(page).getLastEvaluatedJavascript());
        ((WebRtcStream.JavascriptBridge) shadowOf(page).getJavascriptInterface("AndroidFunction")).finishActivity();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aRequestMessageOpensRequestManagementOnItsTab() throws Exception {
        Session.signIn(server, "budi@example.com", "budi-pass-2");
        // A REQUEST-T1 push is delivered first. The notification at id 0 is then tapped after the
        // REQUEST-T2 push, and the opened screen must carry the later type as its tab extra.
        Push.deliver(Map.of("type", "REQUEST-T1", "title", "Request", "body", "Budi sent a request"));
        Intent opened = pushAndTap(REQUEST, 0, null);
        assertEquals(RequestManagementActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("REQUEST-T2", opened.getStringExtra("com.wm.active.tab"));
    }

    @Test
    public void withNobodySignedInTheLoginScreenLeadsOnToTheMessage() throws Exception {
        // Only the device state is prepared and nobody signs in, so tapping the request
        // notification must lead to the login screen first.
        Host.device(true);
        Intent opened = pushAndTap(REQUEST, 0, null);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        // The server field's suggestions adapter is awaited before typing, so typeAndLogin does
        // not run against a field that is not ready. Signing in must then continue to request
        // management.
        Session.await(() -> ((AutoCompleteTextView) login.findViewById(R.id.server)).getAdapter() != null);
        Session.typeAndLogin(login, server.url(), "budi@example.com", "budi-pass-2");
        assertEquals(RequestManagementActivity.class, Session.classOf(Session.awaitStart(login)));
    }
}
