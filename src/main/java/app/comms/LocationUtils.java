package app.comms;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.belderen.wmsenshub_enterprise.App;

import java.text.DateFormat;
import java.util.Date;

/**
 * Location helpers shared by the lock screens and LocationUpdateService: whether location can be
 * used at all, the texts of the service's notification, and the flag that tells whether the
 * service should be asking for updates, kept in the default preferences so it outlives the
 * service.
 */
public class LocationUtils {

    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    /**
     * True when a location provider (GPS or network) is on and the app holds the fine location
     * permission.
     */
    public static boolean isLocationEnabled() {
        App app = App.getInstance();
        LocationManager locationManager = app.getLocationManager();
        if (locationManager == null) {
            return false;
        }
        boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return providerEnabled && app.hasLocationPermission();
    }

    public static boolean isLocationDisabled() {
        return !isLocationEnabled();
    }

    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    /**
     * The notification text: the coordinates of the fix, or "Unknown location" without one.
     */
    public static CharSequence getLocationText(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    /**
     * The notification title: when the location was last updated.
     */
    public static String getLocationTitle(Context context) {
        return "Location updated: " + DateFormat.getDateTimeInstance().format(new Date());
    }
}
