/*
 * Scans for a QR code through the device camera and returns the first one found to the calling
 * activity. onCreate builds a detector limited to QR codes and an autofocusing camera source on
 * top of it, and registers a surface callback that starts the camera when the surface is created
 * and stops it when the surface is destroyed. The detector's processor puts the display value of
 * the first code it sees into the result under "qr_value" with RESULT_OK and finishes the
 * activity. A prompt toast, taken from the "qr_message" extra, is shown at start.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belderen.wmsenshub_enterprise.R;

import java.io.IOException;

public class QRCameraActivity extends SessionActivity
{
    CameraSource cameraSource;
    SurfaceView cameraView;
    Handler handler;

    /**
     * The prompt text. It defaults to "Scan the QR Code" when the intent has extras but no
     * "qr_message". With no extras at all it stays null and no toast is shown.
     */
    String message;
    private final static String TAG = QRCameraActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_camera);
        cameraView = findViewById(R.id.camera_view);
        handler = new Handler();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setAutoFocusEnabled(true).build();

        if(getIntent().getExtras() != null)
        message = getIntent().getExtras().getString("qr_message", "Scan the QR Code");
        cameraView.getHolder().addCallback(surfaceCallback);
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames with no codes are ignored. When several codes are seen at once, only the
                // one at index 0 is returned.
                if (barcodes.size() != 0)
                {
                    setResult(RESULT_OK, new Intent().putExtra("qr_value", barcodes.valueAt(0).displayValue));
                    finish();
                }
                 }

            @Override
            public void release()
            {
            }
        });
        if (!TextUtils.isEmpty(message))
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            startCameraSource();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The camera is restarted only when surfaceCreated calls startCameraSource again;
            // onPostResume does not start it.
            cameraSource.stop();
        }
    };

    /**
     * Returns without doing anything when the source was already released or camera permission has
     * not been granted; no permission is requested here. If start throws IOException, the source
     * is released and set to null, so every later call returns at once.
     */
    private void startCameraSource()
    {
        if (cameraSource == null) return;
        try
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            cameraSource.start(cameraView.getHolder());
        }
        catch (IOException e)
        {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // The surface callback is removed before the source is released, so no later surface
            // event reaches a released source. Any exception here is logged and not rethrown.
            if (cameraView != null)
                cameraView.getHolder().removeCallback(surfaceCallback);
            if (cameraSource != null)
            {
                cameraSource.release();
                cameraSource = null;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the camera while the activity is paused. The source is kept, so surfaceCreated can
        // start it again.
        if (cameraSource != null) cameraSource.stop();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

}
