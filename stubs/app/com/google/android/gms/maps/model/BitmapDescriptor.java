// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps is not served): the marker image, here the hue of a default pin.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
