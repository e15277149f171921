/*
 * Wraps the system LocationManager so a caller can ask for the last known fix of a named provider.
 * Asking also registers this object for updates, which stopUsingGPS removes again. The listener
 * callbacks are empty, so the result always comes from getLastKnownLocation and never from an
 * update.
 */
package com.bravalia.selanthi73;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AppLocationService implements LocationListener {

    /**
     * The least time between updates in milliseconds: 1000 * 60 * 2 = 120000, two minutes.
     */
    private static final long MIN_TIME_FOR_UPDATE = 1000 * 60 * 2;
    /**
     * The least distance in meters between updates.
     */
    private static final float MIN_DISTANCE_FOR_UPDATE = 10;

    protected LocationManager locationManager;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The last known location of the provider, or null when it is disabled or not permitted.
    public Location getLocation(String provider) {
        if (locationManager != null && locationManager.isProviderEnabled(provider)) {
            try {
                // Registration comes before the read and needs the location permission; without it
                // the SecurityException skips to the null return.
                locationManager.requestLocationUpdates(provider, MIN_TIME_FOR_UPDATE, MIN_DISTANCE_FOR_UPDATE, this);
                return locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unregisters the listener that getLocation added.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
