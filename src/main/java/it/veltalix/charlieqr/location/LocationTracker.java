/*
 * Keeps the latest network and GPS fixes in one shared instance. create() builds the instance once
 * and points it at the current activity. startUpdates() either asks for fine-location permission
 * or registers the two listeners, which write each new fix into networkLocation and gpsLocation
 * for the getters to read. stopUpdates() unregisters both listeners. A provider-change receiver
 * registered at construction drops both fixes whenever GPS is off.
 */
package it.veltalix.charlieqr.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.veltalix.charlieqr.util.Utils;

public class LocationTracker {
    /**
     * Replaced on every create() call and used only for the permission check and request in
     * startUpdates().
     */
    private Activity activity;
    private LocationManager locationManager;

    private NetworkListener networkListener;
    private GpsListener gpsListener;

    /**
     * Makes startUpdates() and stopUpdates() register or remove listeners at most once per cycle.
     * It is set before the permission check, so after a permission request it stays true and
     * startUpdates() does nothing until stopUpdates() clears it.
     */
    private boolean updatesRequested;

    /**
     * Holds the last fix from each provider, or null before the first fix and after
     * clearLocations().
     */
    private Location networkLocation;
    private Location gpsLocation;

    /**
     * Null until the first create(), so getInstance() returns null before then.
     */
    private static LocationTracker instance;

    private LocationTracker(Activity activity) {
        this.activity = activity;

        locationManager =
                (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Registered on the application context rather than the activity, so the receiver does not
        // depend on any one screen's lifetime.
        GpsStateReceiver receiver = new GpsStateReceiver(this);
        activity.getApplicationContext().registerReceiver(
                    receiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        updatesRequested = false;

        networkListener = new NetworkListener();
        gpsListener = new GpsListener();
    }

    public static LocationTracker getInstance() {
        return instance;
    }

    /**
     * Create Singleton
     */
    public static LocationTracker create(Activity activity) {
        // Later calls return the first instance, now asking for permissions through the activity
        // they pass, so a rotated or finished screen is not kept.
        if (instance == null) {
            instance = new LocationTracker(activity);
        }
        instance.activity = activity;
        return instance;
    }

    // Stop GPS updates.
    private void removeGpsUpdates() {
        if(locationManager != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }

    // Stop network updates.
    private void removeNetworkUpdates() {
        if(locationManager != null) {
            locationManager.removeUpdates(networkListener);
        }
    }

    public Location getGpsLocation() {
        return gpsLocation;
    }

    public Location getNetworkLocation() {
        return networkLocation;
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * GpsStateReceiver calls this when GPS turns off, so callers never read a fix from a disabled
     * provider.
     */
    void clearLocations() {
        gpsLocation = null;
        networkLocation = null;
    }

    public void startUpdates() {
        if (!updatesRequested) {
            updatesRequested = true;

            // Without fine-location permission it only asks for it through the current activity
            // with request code Utils.REQ_LOCATION and registers nothing. The answer arrives in
            // that activity's permission callback.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        Utils.REQ_LOCATION);

               return;
            }

            // Each provider is registered only if it is enabled right now, with at least 20000 ms
            // and 5 m between updates. A provider enabled later is not used until stopUpdates()
            // and startUpdates() run again.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        20000,
                        5,
                        networkListener);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        20000,
                        5,
                        gpsListener);
        }
    }

    public void stopUpdates() {
        if (updatesRequested) {
            updatesRequested = false;

            // Removes both listeners, whichever providers were actually registered in
            // startUpdates().
            removeNetworkUpdates();
            removeGpsUpdates();
        }
    }

    /**
     * Stores each network fix as the latest one and ignores the enable, disable and status
     * callbacks.
     */
    private class NetworkListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location loc)
        {
            networkLocation = loc;
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * Works the same way for GPS fixes, which the provider-change receiver also clears when GPS is
     * turned off.
     */
    private class GpsListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location loc)
        {
            gpsLocation = loc;
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
}
