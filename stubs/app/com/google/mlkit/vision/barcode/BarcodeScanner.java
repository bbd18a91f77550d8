// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit is not served).
// The scan runs off the main thread and completes the returned Task. Reading codes out of the
// pixels is not part of this stand-in yet (a decoder such as ZXing is to be handed the image), so
// until then a scan completes with no barcode.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
                    source.setResult(new ArrayList<Barcode>());
                } catch (RuntimeException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    public void close() {
        executor.shutdown();
    }
}
