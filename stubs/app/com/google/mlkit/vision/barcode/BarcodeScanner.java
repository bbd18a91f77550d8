// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit is not served).
// The scan runs off the main thread and completes the returned Task; the image's pixels go to
// ZXing, which reads the QR code in them when QR codes are among the formats asked for.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes, off the main thread, at most one QR code per image through ZXing and finds nothing for
 * other formats, where ML Kit reads many formats and can return several codes; the image's
 * rotation is ignored here.
 */
public class BarcodeScanner {
    private final BarcodeScannerOptions options;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(final InputImage image) {
        final TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (image.getBitmapInternal().isRecycled()) {
                        throw new IllegalStateException("The image is recycled.");
                    }
                    source.setResult(scan(image.getBitmapInternal()));
                } catch (RuntimeException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private List<Barcode> scan(Bitmap bitmap) {
        List<Barcode> found = new ArrayList<>();
        if ((options.getBarcodeFormats() & Barcode.FORMAT_QR_CODE) == 0) {
            return found;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            found.add(new Barcode(Barcode.FORMAT_QR_CODE, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints).getText()));
        } catch (ReaderException e) {
            // No readable QR code in the image.
        }
        return found;
    }

    public void close() {
        executor.shutdown();
    }
}
