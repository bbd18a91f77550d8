/*
 * Full-screen camera that tracks faces live, takes one photo, lets the user review it and reports
 * back through the result intent. Intent extras choose the lens, the output file, a toast message
 * and whether the photo is also scanned for a QR code. Face detection feeds one tracker per face,
 * and each tracker keeps a graphic on the overlay while the preview runs. A capture rotates the
 * JPEG upright from its EXIF tag, writes it to photoFile and then shows the review panel. OK sets
 * the result and finishes; Retake restarts the preview and deletes the file.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.skin.CameraSourcePreview;
import com.belderen.wmsenshub_enterprise.skin.FaceGraphic;
import com.belderen.wmsenshub_enterprise.skin.GraphicOverlay;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends SessionActivity implements View.OnClickListener {
    private static final String TAG = CameraActivity.class.getSimpleName();
    private CameraSource cameraSource = null;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay faceOverlay;
    /**
     * Prevents double captures: set true each time the preview starts and cleared by the first
     * shutter press, so one takePicture runs per preview session.
     */
    private Boolean canCapture;
    private RelativeLayout previewLayout;
    private FrameLayout controlLayout;
    private ImageView previewImage;
    /**
     * Where the captured JPEG goes: the external files dir under FILE_NAME when that extra is
     * given, otherwise a fixed photo.jpg in the cache dir that each capture overwrites.
     */
    private File photoFile;
    /**
     * When set, fileName also serves as the key of the boolean result extra.
     */
    private String fileName, message;
    private boolean scanQrCode;
    /**
     * Raw value of the first QR code found in the last capture; null if none was detected.
     */
    private String qrValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);

        cameraPreview = findViewById(R.id.preview);
        faceOverlay = findViewById(R.id.faceOverlay);
        previewLayout = findViewById(R.id.preview_layout);
        controlLayout = findViewById(R.id.control);
        previewImage = findViewById(R.id.camera_preview);
        findViewById(R.id.preview_retake).setOnClickListener(this);
        findViewById(R.id.preview_ok).setOnClickListener(this);
        findViewById(R.id.picture).setOnClickListener(this);

        if (getIntent() != null) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("FILE_NAME"))) {
                fileName = getIntent().getStringExtra("FILE_NAME");
                photoFile = new File(getExternalFilesDir(null), fileName);
            } else {
                photoFile = new File(getCacheDir(), "photo.jpg");
            }

            if (!TextUtils.isEmpty(getIntent().getStringExtra("SCAN_QR_CODE"))) {
                // Only the exact string "1" turns QR scanning on; any other non-empty value leaves
                // it off.
                scanQrCode = getIntent().getStringExtra("SCAN_QR_CODE").equals("1");
            } else {
                scanQrCode = false;
            }

            // Any CAMERA_TYPE other than "front" (ignoring case) selects the back lens.
            if (getIntent().getStringExtra("CAMERA_TYPE").equalsIgnoreCase("front")) {
                startCameraSource(CameraSource.CAMERA_FACING_FRONT);
            } else {
                startCameraSource(CameraSource.CAMERA_FACING_BACK);
            }

            // The MESSAGE extra is shown centred as a long toast each time the activity is
            // created.
            message = getIntent().getStringExtra("MESSAGE");
            Toast msg = Toast.makeText(this, message, Toast.LENGTH_LONG);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }
    }

    /**
     * Only builds the camera source. The camera is not opened until startCamera hands the source
     * to the preview, first from onPostResume.
     */
    private void startCameraSource(int cameraFacing) {
        final FaceDetector faceDetector = new FaceDetector.Builder(this)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        // MultiProcessor asks TrackerFactory for a new tracker for each newly detected face, so
        // every face gets its own tracker and graphic.
        faceDetector.setProcessor(new MultiProcessor.Builder<>(new TrackerFactory()).build());
        faceDetector.isOperational();

        // The detector is attached to the source, so preview frames pass through face detection;
        // 30 fps is only a requested rate.
        cameraSource = new CameraSource.Builder(this, faceDetector)
                .setFacing(cameraFacing)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private class TrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new OverlayTracker(faceOverlay);
        }
    }

    /**
     * Manages the FaceGraphic for one tracked face. It sets the id when the face first appears,
     * refreshes the face data on each update, and removes the graphic from the overlay when the
     * face goes missing or tracking ends.
     */
    private class OverlayTracker extends Tracker<Face> {
        private GraphicOverlay overlay;
        private FaceGraphic graphic;

        OverlayTracker(GraphicOverlay mOverlay) {
            this.overlay = mOverlay;
            graphic = new FaceGraphic(mOverlay);
        }

        @Override
        public void onDone() {
            overlay.remove(graphic);
        }

        @Override
        public void onMissing(Detector.Detections<Face> aDetectionResults) {
            overlay.remove(graphic);
        }

        @Override
        public void onNewItem(int faceId, Face item) {
            graphic.setId(faceId);
        }

        @Override
        public void onUpdate(Detector.Detections<Face> aDetectionResults, Face item) {
            graphic.updateFace(item);
        }
    }

    /**
     * Registers the callback and fires the shutter. Decoding, rotation, saving and the switch to
     * preview all happen in the callback once the JPEG bytes arrive.
     */
    private void takePicture() {
        CameraSource.PictureCallback callback = new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes) {
                try {
                    // The angle comes from the JPEG's own EXIF data because BitmapFactory ignores
                    // EXIF orientation. Only 90, 180 and 270 trigger a rotation; any other value
                    // keeps the decoded bitmap.
                    int orientation = ExifParser.getExifRotation(bytes);
                    Bitmap loadedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Bitmap picture;

                    switch (orientation) {
                        case 90:
                            picture = rotateBitmap(loadedBitmap, 90f);
                            break;
                        case 180:
                            picture = rotateBitmap(loadedBitmap, 180f);
                            break;
                        case 270:
                            picture = rotateBitmap(loadedBitmap, 270f);
                            break;
                        default:
                            picture = loadedBitmap;
                            break;
                    }

                    Bitmap.createScaledBitmap(picture, loadedBitmap.getWidth(), loadedBitmap.getHeight(), true);

                    FileOutputStream out = new FileOutputStream(photoFile);
                    // Saves at JPEG quality 20, then AppUtils.compressImage reprocesses the same
                    // file with 640 by 640 bounds.
                    picture.compress(Bitmap.CompressFormat.JPEG, 20, out);
                    out.flush();
                    out.close();

                    AppUtils.compressImage(CameraActivity.this, photoFile, 640.0f, 640.0f);
                    // Integer division gives whole KiB, so the preview appears only when the file
                    // holds at least 1024 bytes.
                    long fileSize = photoFile.length() / 1024;


                    if (fileSize > 0) {
                        previewImage.setImageBitmap(picture);
                        // With QR scanning on, the review panel is opened by the scanner's success
                        // callback instead of here.
                        if (scanQrCode)
                            detectQrCode(picture);
                        else
                            showPreview(true);
                    }
                } catch (IOException e) {
                }
            }
        };

        cameraSource.takePicture(null, callback);
    }

    /**
     * Rotates with filtering. For 90 and 270 degrees the result has width and height swapped
     * compared with the source.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Runs ML Kit limited to QR codes. The bitmap is already upright, hence a rotation of 0. Only
     * the first code found is kept in qrValue and toasted, and the review panel opens whether or
     * not a code was found.
     */
    private void detectQrCode(Bitmap bitmap) {
        BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
                .process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> qrcodes) {
                        boolean detected = qrcodes != null & qrcodes.size() > 0;

                        if (detected) {
                            qrValue = qrcodes.get(0).getRawValue();
                            Toast msg = Toast.makeText(CameraActivity.this, qrValue, Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.CENTER, 0, 0);
                            msg.show();
                        }

                        showPreview(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.picture:
                // The flag is cleared before the asynchronous capture starts, so further taps are
                // ignored until the preview restarts.
                if (canCapture) {
                    Log.e(TAG, Boolean.toString(canCapture));
                    canCapture = false;
                    Log.e(TAG, Boolean.toString(canCapture));
                    takePicture();
                }
                break;
            case R.id.preview_ok:
                // The result extra depends on how the screen was launched. With FILE_NAME, the
                // boolean is keyed by that name, plus QR_VALUE when scanning. Otherwise the key is
                // pre_result for the front lens and post_result for the back lens.
                if (!TextUtils.isEmpty(fileName)) {
                    intent = new Intent();
                    intent.putExtra(fileName, true);
                    if (scanQrCode)
                        intent.putExtra("QR_VALUE", qrValue);
                } else if (cameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT) {
                    intent = new Intent().putExtra("pre_result", true);
                } else {
                    intent = new Intent().putExtra("post_result", true);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.preview_retake:
                // Restarts the preview, which re-arms canCapture, and then discards the saved file
                // so the next capture writes photoFile fresh.
                showPreview(false);
                if (photoFile.exists()) {
                    photoFile.delete();
                }
                break;
        }
    }

    /**
     * true hides the shutter controls, shows the review panel and stops the camera. false reverses
     * the layouts and restarts the preview through startCamera.
     */
    private void showPreview(boolean value) {
        controlLayout.setVisibility(value ? View.GONE : View.VISIBLE);
        previewLayout.setVisibility(value ? View.VISIBLE : View.GONE);

        if (value) {
            cameraPreview.stop();
        } else {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraPreview.stop();
    }

    /**
     * Pairs with the stop in onPause, so the camera is reopened each time the screen returns to
     * the foreground.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        startCamera();
    }

    /**
     * If the preview cannot open the camera, the source is released and set to null. After that,
     * this method and onBackPressed skip their camera work until the activity is created again.
     */
    private void startCamera() {
        canCapture = true;
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource, faceOverlay);
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Back only works while the front lens is in use; with the back lens, or with no camera
     * source, the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (cameraSource != null) {
            if (cameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy()");

        if (cameraPreview != null) {
            cameraPreview.release();
        }

        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    /**
     * Reads the EXIF orientation straight from the JPEG bytes without writing them to a file.
     */
    private static class ExifParser {

        // Reads the rotation in degrees from the EXIF orientation tag of a JPEG
        private static int getExifRotation(byte[] jpeg) {
            if (jpeg == null) {
                return 0;
            }

            int offset = 0;
            int length = 0;

            // Walks the JPEG marker segments. Each segment must begin with 0xFF, repeated 0xFF
            // fill bytes are skipped, and the loop ends at the first byte that is not a marker
            // prefix.
            while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
                int marker = jpeg[offset] & 0xFF;
                if (marker == 0xFF) {
                    continue;
                }

                offset++;

                // Start-of-image and TEM are standalone markers with no length field.
                if (marker == 0xD8 || marker == 0x01) {
                    continue;
                }

                // End-of-image or start-of-scan ends the header area; no APP1 was found, so length
                // stays 0 and the method returns 0.
                if (marker == 0xD9 || marker == 0xDA) {
                    break;
                }

                // The big-endian segment length counts its own two bytes, hence the minimum of 2.
                // A length running past the buffer returns 0.
                length = readUnsigned(jpeg, offset, 2, false);
                if (length < 2 || offset + length > jpeg.length) {
                    return 0;
                }

                // An APP1 segment whose payload starts with the EXIF identifier and two zero bytes
                // holds the TIFF data. Adding 8 skips the length field and that six-byte header,
                // and length shrinks to match.
                if (marker == 0xE1 && length >= 8
                        && readUnsigned(jpeg, offset + 2, 4, false) == 0x45786966
                        && readUnsigned(jpeg, offset + 6, 2, false) == 0) {
                    offset += 8;
                    length -= 8;
                    break;
                }

                offset += length;
                length = 0;
            }

            // length now counts the remaining TIFF bytes, and more than 8 are needed for the TIFF
            // header.
            if (length > 8) {
                int tag = readUnsigned(jpeg, offset, 4, false);
                boolean byteOrderIntel;

                // The byte-order mark fixes the endianness of every later read: the first pattern
                // means little-endian (Intel) and the second big-endian.
                if (tag == 0x49492A00) {
                    byteOrderIntel = true;
                } else if (tag == 0x4D4D002A) {
                    byteOrderIntel = false;
                } else {
                    return 0;
                }

                // The first IFD offset is relative to the TIFF header, and the +2 skips its entry
                // count so offset lands on the first entry. Example: the common value 8 becomes
                // 10, the smallest accepted.
                int offsetToFirstIFD = readUnsigned(jpeg, offset + 4, 4, byteOrderIntel) + 2;
                if (offsetToFirstIFD < 10 || offsetToFirstIFD > length) {
                    return 0;
                }

                offset += offsetToFirstIFD;
                length -= offsetToFirstIFD;

                // The entry count sits in the two bytes just before the first entry.
                int numberOfTags = readUnsigned(jpeg, offset - 2, 2, byteOrderIntel);

                // Each IFD entry is 12 bytes: tag (2), type (2), count (4) and value (4). The loop
                // stops when the entries run out or fewer than 12 bytes remain.
                while (--numberOfTags >= 0 && length >= 12) {
                    tag = readUnsigned(jpeg, offset, 2, byteOrderIntel);
                    // Tag 274 is Orientation, and its SHORT value is the first two bytes of the
                    // value field at +8. Normal, flipped and unknown codes all return 0.
                    if (tag == 274) {
                        int orientation = readUnsigned(jpeg, offset + 8, 2, byteOrderIntel);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                return 180;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                return 90;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                return 270;
                        }
                        return 0;
                    }

                    offset += 12;
                    length -= 12;
                }
            }

            return 0;
        }

        /**
         * Builds an int from len bytes. With high2low false it reads big-endian from pos forward;
         * with true it starts at the last byte and walks back, which gives little-endian. Example:
         * bytes 08 00 with true give 8. Four bytes with the top bit set give a negative int.
         */
        private static int readUnsigned(final byte[] data, int pos, int len, final boolean high2low) {
            int result = 0;
            int offset = high2low ? pos + len - 1 : pos;
            int delta = high2low ? -1 : 1;

            while (len-- > 0) {
                result = result << 8 | (data[offset] & 0xff);
                offset += delta;
            }

            return result;
        }
    }
}
