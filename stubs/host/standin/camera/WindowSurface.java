/*
 * Stand-in for the window system's part in a SurfaceView (Robolectric's shadow keeps the holder's
 * callbacks but never makes a surface): once the view is attached to a window, its surface is
 * made, as the compositor would, and the holder's callbacks hear surfaceCreated and
 * surfaceChanged on the main thread. Installed as a shadow by
 * src/test/resources/robolectric.properties.
 */
package standin.camera;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class WindowSurface extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realObject;

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!realObject.isAttachedToWindow()) {
                return;
            }
            SurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, realObject.getWidth(), realObject.getHeight());
            }
        });
    }
}
