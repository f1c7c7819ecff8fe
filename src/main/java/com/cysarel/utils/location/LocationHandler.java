/*
 * Keeps one shared location cache that is filled asynchronously from the system location service.
 * getLastKnownLocation returns the cached fix straight away. When the fix is missing or older than
 * ten minutes, it first asks GpsStatusGetter for the manifest permission level and provider state,
 * then registers the shared listener for GPS and/or network updates on the main looper. The
 * listener stores the first fix with its time and unregisters itself. releaseHandler drops the
 * cache and cancels pending updates.
 */
package com.cysarel.utils.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cysarel.utils.PALog;

/**
 * this class is use for get locaiton from system service.
 */
public final class LocationHandler {

    private static final String TAG = "LocationHandler";

    private static Activity activity;
    private Location recentlyLoc = null;
    private LocationManager locManager;
    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 10 = 600000, ten minutes.
     */
    private static final long RECENTLY_DEFINE = 1000 * 60 * 10;
    private long recentlyTimestamp = 0;

    /**
     * The holder class creates the instance on the first getLocHandler call, and class
     * initialization runs that creation once.
     */
    private static class LocationHandlerHolder {
        private static LocationHandler handler = new LocationHandler(activity);
    }

    private LocationHandler(Activity activity) {
        this.activity = activity;
    }

    public static LocationHandler getLocHandler() {
        return LocationHandlerHolder.handler;
    }

    private void updateGpsLocation(final Context context) {
        GpsPermissionLevel level = GpsStatusGetter.getManifestGpsPermissionLevel(context);
        if (level == GpsPermissionLevel.LEVEL_OFF) {
            return;
        }

        if (GpsStatusGetter.isGpsEnable(context)) {
            // LEVEL_FINE has no break, so it falls through and requests both GPS and network
            // updates; LEVEL_COARSE requests network only.
            switch (level) {
                case LEVEL_FINE:
                    requestGpsLocation(context);
                case LEVEL_COARSE:
                    requestNetworkLocation(context);
                default:
                    break;
            }
        }
    }

    private void requestGpsLocation(Context context) {
        PALog.d(TAG, "request gps location");
        if (GpsStatusGetter.isGpsEnableByProvider(context, LocationManager.GPS_PROVIDER)) {
            locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locManager != null) {
                try {
                    // A 1 ms minimum interval and 0.1 m minimum distance deliver the first
                    // available fix quickly; the listener then removes itself.
                    locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0.1f,
                            locListener, context.getMainLooper());
                } catch (SecurityException se) {
                    PALog.e(TAG, "gps positioning failed");
                }
            }
        }
    }

    private void requestNetworkLocation(Context context) {
        PALog.d(TAG, "request network location");
        if (GpsStatusGetter.isGpsEnableByProvider(context, LocationManager.NETWORK_PROVIDER)) {
            locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locManager != null) {
                try {
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0.1f,
                            locListener, context.getMainLooper());
                } catch (SecurityException se) {
                    PALog.e(TAG, "network positioning failed", se);
                }
            }
        }
    }


    private final LocationListener locListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                recentlyLoc = location;
                recentlyTimestamp = System.currentTimeMillis();

                // stop updates once a location has been received.
                removeLocListener();
            }
        }

    };

    private boolean hasRecentlyGpsLocation() {
        // A fix stored 300000 ms ago is below 600000, so the cache is used; at 700000 ms a new
        // request is made.
        boolean isRecently = (System.currentTimeMillis() - recentlyTimestamp) < RECENTLY_DEFINE;
        return recentlyLoc != null && isRecently;
    }

    /**
     * This removes the listener from the manager fetched last; before any request locManager is
     * null and nothing happens.
     */
    private void removeLocListener() {
        if (locManager != null) {
            PALog.d(TAG, "remove loc listener");
            locManager.removeUpdates(locListener);
        }
    }

    /**
     * Release out the recently gps location, and stop any updates still waiting for a fix.
     */
    public final synchronized void releaseHandler() {
        // Only the location is cleared, and hasRecentlyGpsLocation also needs a non-null fix, so
        // the next call requests again.
        recentlyLoc = null;
        removeLocListener();
    }

    /**
     * get last known location or request location from system service.
     *
     * @return Location object.
     */
    public final synchronized Location getLastKnownLocation(Context context) {
        if (!hasRecentlyGpsLocation()) {
            updateGpsLocation(context);
        }
        // Updates arrive later on the main looper, so this returns the previous value, possibly
        // stale or null.
        return this.recentlyLoc;
    }
}
