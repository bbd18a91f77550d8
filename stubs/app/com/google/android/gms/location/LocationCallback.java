// Stand-in for play-services-location's com.google.android.gms.location.LocationCallback (the
// fused provider needs Google Play services). As in the library, the base method does nothing and
// an app overrides what it wants.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
