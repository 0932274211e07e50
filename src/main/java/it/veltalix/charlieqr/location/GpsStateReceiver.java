package it.veltalix.charlieqr.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsStateReceiver extends BroadcastReceiver {
    private LocationTracker tracker;

    GpsStateReceiver(LocationTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Invoked every time the state of the location providers changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Clear the saved location when the GPS provider is disabled
        if (!tracker.isGpsEnabled()) {
            // Drops the network fix too, so callers read null instead of a position kept from
            // before GPS was turned off.
            tracker.clearLocations();
        }
    }
}
