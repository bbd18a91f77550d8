// Stand-in for Google Maps' com.google.android.gms.maps.MapView (play-services-maps is not served
// and needs Google Play services): a blank view whose map exists from onCreate to onDestroy, is
// handed to getMapAsync callbacks on the main thread, and keeps its camera across saved state.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "MapView.camera";
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(getContext());
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) {
            deliver();
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Whether the map is between onResume and onPause (for tests; not in the library). */
    public boolean isResumed() {
        return resumed;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            outState.putDoubleArray(STATE_CAMERA, new double[] {map.getCameraPosition().target.latitude,
                    map.getCameraPosition().target.longitude, map.getCameraPosition().zoom});
        }
    }

    /** The stand-in holds no tiles or caches, so there is nothing to give back. */
    public void onLowMemory() {
    }

    public void onDestroy() {
        resumed = false;
        map = null;
        pending.clear();
    }

    private void deliver() {
        mainHandler.post(() -> {
            if (map == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        });
    }
}
