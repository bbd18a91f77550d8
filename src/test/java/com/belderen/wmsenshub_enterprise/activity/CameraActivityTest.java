/*
 * Runs the photo step of a check-in end to end against a seeded test server, with a fake camera
 * image and a simulated GPS fix. The control screen asks for a photo, the camera screen is built
 * from that request, takes and confirms the picture, and its result is handed back to the control
 * screen by hand. Tests then check what reached the server: the stored upload and its link to the
 * newest history entry, a refreshed login token after expiry, a failed upload once tokens are
 * revoked, the code sheet's validation and the pre_result flag. Each test writes its own seed file
 * into a temporary folder and stops the server afterwards.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LockOperation.ControlActivity;
import com.belderen.wmsenshub_enterprise.services.ImageUploadTask;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.HostRunner;
import standin.Session;
import standin.camera.CameraDevice;
import standin.server.StandInServer;

/** The photo before a check-in, taken with CameraActivity, and its uploads through ImageUploadTask. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    private final StandInServer server = new StandInServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The seed with the face check on for every user, and no site list or site check before it. */
    @Before
    public void startServer() throws Exception {
        startServer("face_recognition", "1");
    }

    /** Starts the server on the seed with these settings (name, value, ...) too. */
    private void startServer(String... more) throws Exception {
        // Reads the default seed, sets site_list and account_locked to 0, then applies the extra
        // settings read as name and value pairs, so ("face_recognition", "1") sets that setting to
        // "1".
        JsonObject seed = JsonParser.parseString(Files.readString(StandInServer.DEFAULT_SEED)).getAsJsonObject();
        JsonObject settings = seed.getAsJsonObject("settings");
        settings.addProperty("site_list", "0");
        settings.addProperty("account_locked", "0");
        for (int i = 0; i < more.length; i += 2) {
            settings.addProperty(more[i], more[i + 1]);
        }
        // The changed seed goes to a fresh file in the temporary folder, which the rule deletes
        // after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.start(0, file.toPath());
    }

    /** A photo of the user, which the phone's cameras see from now on. */
    private void cameraSeesTheUser() throws Exception {
        // The picture is one flat colour, 480 by 640 pixels, written as a JPEG at quality 90.
        Bitmap face = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(224, 172, 105));
        File photo = folder.newFile("user.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CameraDevice.sees(photo);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in, stands at Gate A and checks in: the app asks for a photo of the user, who takes it. */
    private ControlActivity checkInWithPhoto(String email, String password, Runnable beforeOk) throws Exception {
        Session.signIn(server, email, password);
        cameraSeesTheUser();
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and a fix at -6.2001, 106.8167, stamped with the current time, is pushed
        // before the control screen starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2001);
        here.setLongitude(106.8167);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);

        // Gate A's lock record, written with single quotes and unquoted keys;
        // JsonParser.parseString reads this leniently and toString turns it into strict JSON for
        // the LOCK_DB extra.
        String gateA = "{title:'11',subtitle:'Gate A',isbn:'Locked',coverUrl:'Checked Out',publisher:'C0:11:22:33:44:11',"
                + "price:'3',summary:'',tagline:'',description:'',category:'',thumbUrl:'',startDate:'',endDate:'',"
                + "deadline:'',currency:'',region:'',remark:'',accountId:''}";
        Intent operate = new Intent(app, ControlActivity.class)
                .putExtra("LOCK_DB", JsonParser.parseString(gateA).toString()).putExtra("OPERATION", "Checked In");
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, operate).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The host logs every start here, the sign-in's too: wait for the camera's own request.
        Session.await(() -> (started[0] = shadowOf(control).peekNextStartedActivityForResult()) != null && started[0].requestCode == 1);

        // Robolectric records a started activity without launching it, so the camera screen is
        // built from the recorded intent; idling the main looper lets its set-up finish before the
        // shutter is clicked.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started[0].intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.picture).performClick();
        Session.await(() -> camera.findViewById(R.id.preview_layout).getVisibility() == View.VISIBLE);
        beforeOk.run();
        camera.findViewById(R.id.preview_ok).performClick();
        // Delivers the camera's result code and intent to the control screen, as the system would
        // after the camera screen finishes.
        shadowOf(control).receiveResult(started[0].intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return control;
    }

    @Test
    public void photoIsUploadedAndStoredWithTheOperation() throws Exception {
        // Budi has no enrolled face: the check fails and the operation is reported with its photo.
        checkInWithPhoto("budi@example.com", "budi-pass-2", () -> { });

        // Uploads arrive asynchronously, so the test waits for an image_upload entry and then
        // takes the last upload.
        Session.await(() -> server.uploads().stream().anyMatch(u -> u.get("func").getAsString().equals("image_upload")));
        List<JsonObject> uploads = server.uploads();
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("pre.jpg", upload.get("filename").getAsString());
        List<JsonObject> history = server.history();
        // The upload's insertId must equal the id of the newest history entry, which ties the
        // photo to the check-in.
        assertEquals(history.get(history.size() - 1).get("id").getAsString(), upload.get("insertId").getAsString());
        byte[] stored = server.uploadData(uploads.size() - 1);
        // The stored bytes begin with FF D8, the JPEG start-of-image marker.
        assertTrue(stored.length > 0 && (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheFaceCheckRetried() throws Exception {
        // One-element array so the lambda can pass the old token out.
        String[] token = new String[1];
        checkInWithPhoto("ana@example.com", "ana-pass-1", () -> {
            token[0] = App.getInstance().getLoginToken();
            // Tokens expire after the photo is taken but before it is confirmed, so the face check
            // is the first request to meet an expired token.
            server.expireTokens("101");
        });

        Session.await(() -> server.faceCode("101") != null);
        // A different token shows the refresh happened, and the first upload being
        // face_recognition shows the check was sent.
        assertNotEquals(token[0], App.getInstance().getLoginToken());
        assertEquals("face_recognition", server.uploads().get(0).get("func").getAsString());
    }

    @Test
    public void anUploadWhoseTokenCannotBeRefreshedFails() throws Exception {
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        File photo = folder.newFile("pre.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With the tokens revoked no refresh can succeed, so the task has to end in onFailure.
        server.revokeTokens("101");

        boolean[] failed = new boolean[1];
        new ImageUploadTask(new ImageUploadTask.UploadCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        }).execute(photo.toString(), "1001", "pre.jpg");
        // The test passes only once onFailure has run; onSuccess records nothing.
        Session.await(() -> failed[0]);
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneTypedNextIsTaken() throws Exception {
        server.stop();
        // Restarts on a seed that also sets alarm_active and sound_enabled, after which the test
        // waits for the bottom sheet asking for a code.
        startServer("face_recognition", "1", "alarm_active", "1", "sound_enabled", "1");
        checkInWithPhoto("ana@example.com", "ana-pass-1", () -> { });
        Session.await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText code = sheet.findViewById(R.id.camera_reason);

        code.setText("000000");
        sheet.findViewById(R.id.camera_proceed_btn).performClick();
        // A wrong six-digit code puts an error on the field and leaves the sheet open; the code
        // the server issued for 101 then closes it.
        assertEquals("Invalid code", code.getError().toString());
        code.setText(server.faceCode("101"));
        sheet.findViewById(R.id.camera_proceed_btn).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void withoutAFileNameThePictureIsTakenAndReturnedAsThePrePhoto() throws Exception {
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        cameraSeesTheUser();
        Intent front = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("CAMERA_TYPE", "front").putExtra("MESSAGE", "Take a photo of yourself");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, front).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.picture).performClick();
        Session.await(() -> camera.findViewById(R.id.preview_layout).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.preview_ok).performClick();

        // Without a file-name extra, the confirmed picture is returned with pre_result set to
        // true.
        assertTrue(shadowOf(camera).getResultIntent().getBooleanExtra("pre_result", false));
    }
}
