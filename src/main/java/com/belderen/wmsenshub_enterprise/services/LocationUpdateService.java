/*
 * Service that receives high-accuracy fused location updates, stores fresh fixes in App, and shows
 * a foreground notification while updates run with no client bound. onCreate builds the location
 * client and the notification channel. Bound clients reach requestLocationUpdates and
 * removeLocationUpdates through LocationBinder. Each fix passes through handleLocation, which
 * checks its freshness and may tear down and restart the whole request. The "requesting updates"
 * flag kept by LocationUtils is shared state: the request and remove methods set it, and onUnbind
 * reads it to decide whether to start the foreground. The notification's remove action restarts
 * this service with an extra that makes onStartCommand stop updates.
 */
package com.belderen.wmsenshub_enterprise.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.SplashActivity;

import app.comms.LocationUtils;

public class LocationUpdateService extends Service{

    private static final String TAG = LocationUpdateService.class.getSimpleName();
    /**
     * The same binder is returned to every client that binds.
     */
    private final IBinder binder = new LocationBinder();
    /**
     * Runs on its own HandlerThread. In this class it is only cleared and its looper quit, both in
     * onDestroy.
     */
    private Handler handler;
    private NotificationManager notificationManager;
    /**
     * Set on a configuration change and cleared on bind or rebind. It stops onUnbind from going
     * foreground when a client unbinds only because of that change.
     */
    private boolean changingConfiguration = false;

    // Google Play Location Services
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * The latest fix, from either getLastLocation or an update. It supplies the notification text.
     */
    private Location lastLocation;

    /**
     * A fix is fresh only if it has an accuracy value and its timestamp is at most 60000 ms older
     * than the wall clock. For example, a fix taken 61 s ago gives timeDiff 61000 > 60000, so it
     * is not fresh.
     */
    private boolean isLocationFresh(Location location) {
        long timeNow = System.currentTimeMillis();
        long timeDiff = timeNow - location.getTime();
        if( !location.hasAccuracy() || timeDiff > 60000){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Each call replaces the client, callback and request objects. handleLocation therefore calls
     * removeLocationUpdates first, so the old callback is unregistered before its reference is
     * lost.
     */
    private void initLocationClient(){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location of each delivered batch is handled.
                handleLocation(locationResult.getLastLocation());
            }
        };
        // The builder takes the high-accuracy priority and a 2000 ms update interval.
        locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 2000L)
                .setMinUpdateIntervalMillis(4000L)
                .build();
    }


    /**
     * Asynchronous: lastLocation is set later in the listener. When no cached fix exists the
     * result is null, and the previous lastLocation is kept.
     */
    private void fetchLastLocation(){
        try {
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        lastLocation = task.getResult();
                    } else {
                        Log.w(TAG, "Failed to get location.");
                    }
                }
            });
        } catch(SecurityException unlikely){
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    /**
     * Builds the ongoing notification with two actions. One opens SplashActivity. The other
     * restarts this service with EXTRA_STARTED_FROM_NOTIFICATION set, which onStartCommand turns
     * into removing updates.
     */
    private Notification buildNotification(){
        final String PACKAGE_NAME = "com.belderen.wmsenshub_enterprise.locationupdateforegroundservice";
        // This key must equal the one rebuilt in onStartCommand, or the remove action would be
        // ignored.
        final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
        final String CHANNEL_ID = "location_channel_01";

        Intent intent = new Intent(this, LocationUpdateService.class);
        CharSequence text = LocationUtils.getLocationText(lastLocation);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's extras.
        PendingIntent removeLocationUpdatesPendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.drawable.appicon, getString(R.string.launch_activity),
                        activityPendingIntent)
                .addAction(R.drawable.appicon, getString(R.string.remove_location_updates),
                        removeLocationUpdatesPendingIntent)
                .setContentText(text)
                .setContentTitle(LocationUtils.getLocationTitle(this))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

            // The id must match the channel created in onCreate. Channels exist only from Android
            // O on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }
            return builder.build();
    }

    /**
     * Called for every update delivered to locationCallback.
     */
    private void handleLocation(Location location){
        // This is the same id that onUnbind passes to startForeground, so notify replaces the
        // foreground notification instead of adding a second one.
        int NOTIFICATION_ID = 12345678;

        Log.i(TAG, "New location: " + location);
        lastLocation = location;

        if(location.isFromMockProvider()){
            // This class only ever sets the mock flag to true; it never clears it.
            App.getInstance().setMockLocation(true);
        }

        if(isLocationFresh(lastLocation)) {
            App.getInstance().setLastLocation(lastLocation);
        } else {
            // A stale fix tears down the running updates, clears the stored location, rebuilds
            // the client and requests updates again. removeLocationUpdates also calls stopSelf.
            removeLocationUpdates();
            App.getInstance().setLastLocation(null);
            initLocationClient();
            fetchLastLocation();
            requestLocationUpdates();
        }
        // The notification is refreshed only while the service runs in the foreground, which
        // happens after the last client has unbound.
        if (isServiceInForeground(this)) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Unregisters the callback, clears the shared flag and stops the service. If a
     * SecurityException interrupts this, the flag is set back to true because the updates may
     * still be registered.
     */
    public void removeLocationUpdates(){
        Log.i(TAG, "Removing location updates");
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            LocationUtils.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch(SecurityException unlikely){
            LocationUtils.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /**
     * The flag is set before the request. Starting itself as a started service keeps the service
     * alive after clients unbind. Updates are delivered on the calling thread's Looper.
     */
    public void requestLocationUpdates(){
        Log.i(TAG, "Requesting location updates");
        LocationUtils.setRequestingLocationUpdates(this, true);
        startService(new Intent(getApplicationContext(), LocationUpdateService.class));

        try{
            startService(new Intent(getApplicationContext(), LocationUpdateService.class));
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch(SecurityException unlikely) {
            // If permission is missing, the flag is reset so that onUnbind will not go foreground
            // for updates that never started.
            LocationUtils.setRequestingLocationUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }

    }
    /**
     * Scans the services that ActivityManager reports as running for one with this class name and
     * the foreground flag set.
     */
    public boolean isServiceInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
                if(getClass().getName().equals(service.service.getClassName())) {
                    if(service.foreground){
                        return true;
                    }
                }
            }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        changingConfiguration = true;
    }

    @Override
    public void onCreate() {
        initLocationClient();
        fetchLastLocation();
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String CHANNEL_ID = "location_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        final String EXTRA_STARTED_FROM_NOTIFICATION = "com.belderen.wmsenshub_enterprise.locationupdateforegroundservice" + ".started_from_notification";
        // Only the notification's remove intent carries this extra. Plain start requests fall
        // through and keep the current state.
        final boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        if(startedFromNotification){
            removeLocationUpdates();
            stopSelf();
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");
        if(!changingConfiguration && LocationUtils.requestingLocationUpdates(this)){
            Log.i(TAG, "Starting foreground service");
            startForeground(12345678, buildNotification());
        }
        return true;
    }

    /**
     * Gives clients in the same process a direct reference to the service so they can call its
     * public methods.
     */
    public class LocationBinder extends Binder {
        public LocationUpdateService getService() {
            return LocationUpdateService.this;
        }
    }
}
