package app.comms;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.belderen.wmsenshub_enterprise.App;

/**
 * App's own location source, used while LocationUpdateService is not running. It listens to the
 * platform LocationManager (GPS when on, otherwise the network provider) and keeps the newest fix.
 */
public class BeaconScanner implements LocationListener {

    // at most one update a minute, and only after a move of 10 m
    private static final long MIN_TIME_BW_UPDATES = 60000L;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10f;

    private final App app;
    private Location location;
    private boolean canGetLocation;
    private String listeningProvider;

    public BeaconScanner(App app) {
        this.app = app;
    }

    /**
     * Starts listening if not yet done (or moves to a better provider that was switched on) and
     * returns the newest fix known, which is null until one arrives. canGetLocation tells
     * afterwards whether a provider is on.
     */
    public Location getLocation() {
        LocationManager locationManager = app.getLocationManager();
        if (locationManager == null) {
            canGetLocation = false;
            return location;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = gpsEnabled || networkEnabled;
        if (!canGetLocation || !app.hasLocationPermission()) {
            return location;
        }
        String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            if (!provider.equals(listeningProvider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                listeningProvider = provider;
            }
            keepNewest(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            keepNewest(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    private void keepNewest(Location candidate) {
        if (candidate != null && (location == null || candidate.getTime() > location.getTime())) {
            location = candidate;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    // Before API 29 these listener methods have no default body.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(listeningProvider)) {
            listeningProvider = null;
        }
    }
}
