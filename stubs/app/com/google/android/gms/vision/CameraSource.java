// Stand-in for play-services-vision's com.google.android.gms.vision.CameraSource (the vision
// library is not served and needs Google Play services). It runs the platform camera
// (android.hardware.Camera) of the chosen facing into a SurfaceHolder and hands the preview
// frames (NV21, turned into bitmaps here), one at a time and dropping those that come while one
// is still being read, to the Detector on a worker thread.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final Detector<?> detector;
    private final int facing;
    private final float requestedFps;
    private final boolean autoFocusEnabled;
    private final Object cameraLock = new Object();
    private final AtomicBoolean frameBusy = new AtomicBoolean();
    private Camera camera;
    private Size previewSize;
    private ExecutorService frameExecutor;
    private int frameId;

    private CameraSource(Builder builder) {
        this.detector = builder.detector;
        this.facing = builder.facing;
        this.requestedFps = builder.requestedFps;
        this.autoFocusEnabled = builder.autoFocusEnabled;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** The preview size in use, or null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            int cameraId = findCamera(facing);
            if (cameraId < 0) {
                throw new IOException("Could not find requested camera.");
            }
            Camera opened = Camera.open(cameraId);
            try {
                configure(opened);
                opened.setPreviewDisplay(surfaceHolder);
            } catch (IOException | RuntimeException e) {
                opened.release();
                throw e instanceof IOException ? (IOException) e : new IOException("Could not start camera", e);
            }
            frameExecutor = Executors.newSingleThreadExecutor();
            opened.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    onFrame(data);
                }
            });
            opened.startPreview();
            camera = opened;
        }
        return this;
    }

    public void stop() {
        synchronized (cameraLock) {
            if (frameExecutor != null) {
                frameExecutor.shutdownNow();
                frameExecutor = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        synchronized (cameraLock) {
            stop();
            detector.release();
        }
    }

    /** Does nothing while the camera is not running. */
    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            camera.takePicture(shutter == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutter.onShutter();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data);
                    }
                    synchronized (cameraLock) {
                        if (camera != null) {
                            camera.startPreview();
                        }
                    }
                }
            });
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void configure(Camera opened) {
        Camera.Parameters parameters = opened.getParameters();
        // The camera's current preview size is kept, where the library instead picks the supported
        // size closest to a requested one.
        Camera.Size size = parameters.getPreviewSize();
        if (size != null) {
            previewSize = new Size(size.width, size.height);
        }
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null && !fpsRanges.isEmpty()) {
            int wanted = (int) (requestedFps * 1000.0f);
            int[] best = fpsRanges.get(0);
            for (int[] range : fpsRanges) {
                if (Math.abs(wanted - range[0]) + Math.abs(wanted - range[1])
                        < Math.abs(wanted - best[0]) + Math.abs(wanted - best[1])) {
                    best = range;
                }
            }
            parameters.setPreviewFpsRange(best[0], best[1]);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autoFocusEnabled && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        opened.setParameters(parameters);
    }

    private void onFrame(final byte[] data) {
        final ExecutorService executor = frameExecutor;
        final Size size = previewSize;
        // A frame that arrives while another is being read is dropped here, where the library
        // instead holds the newest waiting frame and hands it over next.
        if (data == null || executor == null || size == null || !frameBusy.compareAndSet(false, true)) {
            return;
        }
        final int id = frameId++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = toBitmap(data, size.getWidth(), size.getHeight());
                    // The frame carries no rotation here, where the library records the display
                    // rotation relative to the camera with each frame.
                    detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).setId(id)
                            .setTimestampMillis(SystemClock.elapsedRealtime()).build());
                } finally {
                    frameBusy.set(false);
                }
            }
        });
    }

    /** An NV21 preview frame (the Y plane, then V and U for each 2x2 block) as an ARGB bitmap. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    public static class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private float requestedFps = 30.0f;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            this.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            this.requestedFps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocusEnabled = autoFocusEnabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
