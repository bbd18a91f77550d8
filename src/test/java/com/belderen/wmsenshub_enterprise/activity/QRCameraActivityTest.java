package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.HostRunner;
import standin.Session;
import standin.camera.CameraDevice;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCameraActivityTest {
    private final StandInServer server = new StandInServer();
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

    /** A QR code printed as a PNG, as the camera would see it on paper. */
    static File qrImage(File file, String text) throws Exception {
        // Each bit of the 300 by 300 matrix becomes one black or white pixel, and PNG keeps them
        // without loss whatever the quality value.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void scannedCodeGoesBackToTheRequestScreen() throws Exception {
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        CameraDevice.sees(qrImage(folder.newFile("permit.png"), "PERMIT-SN-0011"));
        RequestQRCodeActivity request = Robolectric.buildActivity(RequestQRCodeActivity.class).setup().get();

        request.findViewById(R.id.button_scan_qr).performClick();
        // The scan button starts the scanner for a result, and that same intent is used to build
        // the scanner, so it gets exactly what the request screen sent.
        ShadowActivity.IntentForResult scan = shadowOf(request).getNextStartedActivityForResult();
        QRCameraActivity scanner = Robolectric.buildActivity(QRCameraActivity.class, scan.intent).setup().get();
        // The scanner's result code and intent are read only once it is finishing, then delivered
        // to the request screen as if the platform had returned them.
        Session.await(scanner::isFinishing);
        shadowOf(request).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("PERMIT-SN-0011", ((TextView) request.findViewById(R.id.text_qr_code)).getText().toString());
    }
}
