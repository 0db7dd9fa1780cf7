/*
 * Receives fused location results delivered through LocationUtil's PendingIntent, caches the
 * latest fix in LocationUtil and rebroadcasts it inside the app under INTENT_NAME, with an IsValid
 * flag. Receivers from LocationUtil.createBroadcastReceiver consume that rebroadcast. A location
 * result wins over an availability update. An availability update triggers an invalid broadcast
 * only when location is unavailable, and an intent carrying neither triggers one too.
 */
package net.dorrilin.common.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public class LocationUtilBroadcastReceiver extends BroadcastReceiver {

    // Class Constants
    private static final String TAG = "LUBroadcastReceiver";
    /**
     * These keys form the contract with LocationUtil.createBroadcastReceiver: INTENT_NAME is the
     * local action, INTENT_EXTRA holds the Location and INTENT_VALID flags whether it is usable.
     */
    public static final String INTENT_EXTRA = "LastKnownLocation";
    public static final String INTENT_NAME = "LocationUtilBroadcastUpdate";
    public static final String ACTION_NAME = "net.dorrilin.common.util.location.LocationUtilBroadcastReceiver.PROCESS_UPDATES";
    public static final String INTENT_VALID = "IsValid";

    // Public Instance Methods

    @Override
    public void onReceive(Context context, Intent intent) {
        // Validate input
        if (intent == null || !ACTION_NAME.equals(intent.getAction())) {

            return;
        }

        LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
        LocationResult result = LocationResult.extractResult(intent);

        // A result whose last location is null still broadcasts, but marked invalid.
        if (result != null) {
            Location loc = result.getLastLocation();
            LocationUtil.setLastKnownLocation(loc);
            createAndBroadcastIntent(context, loc, (loc != null));
        } else if (availability != null) {
            if (!availability.isLocationAvailable()) {
                createAndBroadcastIntent(context, null, false);
            }
        } else {
            // An intent with the right action but neither payload is reported as a failure so
            // listeners are not left waiting.
            createAndBroadcastIntent(context, null, false);
        }
    }

    // Private Helpers

    private void createAndBroadcastIntent(Context context, Location loc, boolean valid) {
        Intent bc_intent = new Intent(INTENT_NAME);
        bc_intent.putExtra(INTENT_EXTRA, loc);
        bc_intent.putExtra(INTENT_VALID, valid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bc_intent);
        // For result intents this stores the fix a second time; for null locations it does
        // nothing, since setLastKnownLocation ignores null.
        LocationUtil.setLastKnownLocation(loc);
    }
}
