/*
 * Wraps the platform LocationManager for GPS tracking and turns each fix into an in-app
 * ACTION_LOCATION_UPDATE broadcast. Starting or binding the service stores the interval and
 * distance filter taken from the intent's extras. startUpdatingLocation() then registers one
 * listener with those values on the main looper, and stopUpdatingLocation() or onDestroy removes
 * it. getLastLocation() sends a cached fix down the same broadcast path.
 */
package dk.jaldedex.raceconnect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Bound and started service that takes GPS fixes from the platform's LocationManager, at the
 * interval (seconds, EXTRA_UPDATE_INTERVAL) and distance filter (metres, EXTRA_LOCATION) its
 * callers pass, and broadcasts each one as ACTION_LOCATION_UPDATE within the app.
 */
public class LocationService extends Service {
    private static String TAG = LocationService.class.getSimpleName();

    public static final String ACTION_LOCATION_UPDATE = "dk.jaldedex.ACTION_LOCATION_UPDATE";
    public static final String EXTRA_LOCATION = "dk.jaldedex.EXTRA_LOCATION";
    public static final String EXTRA_UPDATE_INTERVAL = "dk.jaldedex.EXTRA_UPDATE_INTERVAL";

    private final LocationServiceBinder mBinder = new LocationServiceBinder();
    private LocationManager mLocationManager;
    /**
     * Both values are 0 until an intent sets them, and they keep their last value when an intent
     * lacks the extra, so a later bind without extras does not reset them.
     */
    private int mUpdateInterval = 0;
    private int mDistanceFilter = 0;
    /**
     * This is true only while the listener is registered, so stopping twice, or stopping without a
     * start, does nothing.
     */
    private boolean mUpdating = false;

    public class LocationServiceBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            broadcastLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readExtras(intent);
        // The system will not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding reads the same extras as starting, so either way of reaching the service sets
        // the update parameters.
        readExtras(intent);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopUpdatingLocation();
        super.onDestroy();
    }

    private void readExtras(Intent intent) {
        if (intent != null) {
            mUpdateInterval = intent.getIntExtra(EXTRA_UPDATE_INTERVAL, mUpdateInterval);
            mDistanceFilter = intent.getIntExtra(EXTRA_LOCATION, mDistanceFilter);
        }
    }

    public void startUpdatingLocation() {
        try {
            // The interval arrives in seconds and is turned into milliseconds as a long, so 5
            // becomes 5000 ms and large values cannot overflow an int. The listener then runs on
            // the main thread.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mUpdateInterval * 1000L,
                    mDistanceFilter, mLocationListener, Looper.getMainLooper());
            mUpdating = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Location updates not available: " + e);
        }
    }

    public void stopUpdatingLocation() {
        if (mUpdating) {
            mLocationManager.removeUpdates(mLocationListener);
            mUpdating = false;
        }
    }

    /**
     * Broadcasts the last known GPS fix, when there is one, and returns it.
     */
    public Location getLastLocation() {
        try {
            // This returns the provider's cached fix without starting GPS, so the fix may be old.
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                broadcastLocation(location);
            }
            return location;
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission: " + e);
            return null;
        }
    }

    private void broadcastLocation(Location location) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATE);
        intent.setPackage(getPackageName());
        // Location is Parcelable, so the whole fix, including its time, accuracy and speed,
        // travels in the extra.
        intent.putExtra(EXTRA_LOCATION, location);
        sendBroadcast(intent);
    }
}
