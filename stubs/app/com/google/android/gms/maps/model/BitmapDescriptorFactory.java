// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory
// (play-services-maps is not served): default pins of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {}

    /** The hue is in degrees, 0 (inclusive) to 360 (exclusive), as in the library. */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0.0f || hue >= 360.0f) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}
