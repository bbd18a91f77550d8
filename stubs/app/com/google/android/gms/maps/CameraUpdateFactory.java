// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (play-services-maps
// is not served). Bounds are fitted with the Web Mercator projection of 256 px tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Updates can be built here before any map exists. The library's factory throws until the maps API
 * has been initialized.
 */
public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(from -> new CameraPosition(latLng, from.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(from -> new CameraPosition(latLng, zoom));
    }

    /** The largest zoom at which the bounds fit in width x height less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        final int innerWidth = width - 2 * padding;
        final int innerHeight = height - 2 * padding;
        if (innerWidth <= 0 || innerHeight <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): View size is too small after padding is applied.");
        }
        return new CameraUpdate(from -> {
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = Math.min(zoomFor(innerWidth, lngFraction), zoomFor(innerHeight, latFraction));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0.0, Math.min(MAX_ZOOM, zoom)));
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double zoomFor(int pixels, double fraction) {
        if (fraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(pixels / 256.0 / fraction) / Math.log(2);
    }
}
