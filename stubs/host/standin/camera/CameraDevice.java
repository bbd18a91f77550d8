/*
 * Stand-in for the phone's cameras (android.hardware.Camera; Robolectric's own shadow gives empty
 * pictures and no preview frames). The phone has a back camera (id 0) and a front one (id 1), and
 * both see the image file named by the system property "standin.camera.image" (see sees()); with
 * none named they see black. While the preview runs, the camera hands what it sees, fitted into
 * its preview size as NV21, to the preview callback ten times a second on the main thread, as the
 * camera's event thread does; takePicture gives it as a JPEG. Installed as a shadow by
 * src/test/resources/robolectric.properties; Host.device() gives the phone its cameras.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    /** The system property that names the image file the cameras see. */
    public static final String IMAGE = "standin.camera.image";
    private static final long FRAME_MILLIS = 100;

    @RealObject
    private Camera realObject;
    private Camera.PreviewCallback callback;
    private ScheduledExecutorService frames;

    /** Points both cameras at an image file. */
    public static void sees(File image) {
        System.setProperty(IMAGE, image.getAbsolutePath());
    }

    /** Gives the phone its two cameras. */
    public static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (frames != null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        final Object app = RuntimeEnvironment.getApplication();
        frames = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "camera-frames");
            thread.setDaemon(true);
            return thread;
        });
        frames.scheduleAtFixedRate(() -> {
            // A camera left running by an earlier test stops when the next test's phone starts.
            if (RuntimeEnvironment.getApplication() != app) {
                throw new IllegalStateException("the phone was restarted");
            }
            main.post(this::deliverFrame);
        }, FRAME_MILLIS, FRAME_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (frames != null) {
            frames.shutdownNow();
            frames = null;
        }
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    /** The picture comes after the shutter, on the main thread; the preview stops for it. */
    @Override
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        stopPreview();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realObject);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(jpeg(), realObject);
            }
        });
    }

    private void deliverFrame() {
        Camera.PreviewCallback cb = callback;
        if (cb == null || frames == null || isReleased()) {
            return;
        }
        Camera.Size size = realObject.getParameters().getPreviewSize();
        cb.onPreviewFrame(nv21(view(size.width, size.height)), realObject);
    }

    /** What the camera sees, as a JPEG: the image file itself when it is one. */
    private static byte[] jpeg() {
        File file = imageFile();
        try {
            if (file != null) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
                    return bytes;
                }
            }
        } catch (IOException e) {
            // An unreadable file is seen as black.
        }
        Bitmap picture = view(1280, 960);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static File imageFile() {
        String name = System.getProperty(IMAGE);
        return name == null || name.isEmpty() ? null : new File(name);
    }

    /** The image fitted, whole and centred, into a black frame of the given size. */
    private static Bitmap view(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        File file = imageFile();
        Bitmap image = null;
        try {
            byte[] bytes = file == null ? null : Files.readAllBytes(file.toPath());
            image = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            // An unreadable file is seen as black.
        }
        if (image != null) {
            float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
            int w = Math.round(image.getWidth() * scale);
            int h = Math.round(image.getHeight() * scale);
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            canvas.drawBitmap(image, null, new Rect(left, top, left + w, top + h), null);
        }
        return frame;
    }

    /** ARGB pixels as NV21: the Y plane, then interleaved V and U for each 2x2 block. */
    private static byte[] nv21(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] out = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
