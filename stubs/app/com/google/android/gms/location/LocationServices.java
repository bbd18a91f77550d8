// Stand-in for play-services-location's com.google.android.gms.location.LocationServices (the
// fused provider needs Google Play services).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
