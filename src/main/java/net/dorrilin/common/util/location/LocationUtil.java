/*
 * Starts and stops background location updates from fused location services and keeps the latest
 * fix in process-wide static state. startLocationUpdates replaces any running instance with a new
 * one, whose constructor asks Play services to deliver results to LocationUtilBroadcastReceiver
 * through a broadcast PendingIntent. That receiver stores each fix through setLastKnownLocation
 * and rebroadcasts it locally. Receivers made by createBroadcastReceiver turn those local
 * broadcasts into success or failure callbacks. All the static methods except
 * createBroadcastReceiver are synchronized on the class, so the start, stop and cached-location
 * calls are serialized.
 */
package net.dorrilin.common.util.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;

public final class LocationUtil {

    // Class Constants
    private static final float MIN_MULTIPLIER = 0.5f;
    private static final float MAX_MULTIPLIER = 2.0f;
    /**
     * The values work out to a 5000 ms interval, a 10000 ms maximum wait (5000 × 2) and a 2500 ms
     * fastest interval (5000 × 0.5, truncated to long).
     */
    private static final int INTERVAL_TIME = 5 * 1000;
    private static final int LOCATION_QUALITY = LocationRequest.PRIORITY_HIGH_ACCURACY;

    // Static Variables
    private static LocationUtil sUtil = null;
    private static Location sLocation = null;
    private static DateTime sLocationRequestTime = null;

    // Static APIs
    public static synchronized void startLocationUpdates(Context context) throws SecurityException {
        // The context is checked explicitly so a null fails here rather than inside the
        // constructor.
        if (context == null)
            throw new NullPointerException();

        // If an existing instance is already available, clear any extant results
        if (sUtil != null) {
            sUtil.stopUpdates();
            sUtil = null;
        }

        // Because sUtil was already set to null above, a SecurityException thrown by the
        // constructor leaves no running instance behind.
        sUtil = new LocationUtil(context.getApplicationContext());
    }

    public static synchronized void stopLocationUpdates() {
        if (sUtil != null) {
            sUtil.stopUpdates();
        }
        sUtil = null;
    }

    public static synchronized Location getLastKnownLocation() {
        return sLocation;
    }

    /**
     * A null location is ignored, so a failed update never erases the last good fix; only
     * clearLastKnownLocation resets it.
     */
    public static synchronized void setLastKnownLocation(Location location) {
        if (location != null) {
            sLocation = location;
            sLocationRequestTime = DateTime.now();
        }
    }

    public static synchronized void clearLastKnownLocation() {
        sLocation = null;
        sLocationRequestTime = null;
    }

    public static synchronized Boolean hasLastKnownLocation() {
        return (sLocation != null);
    }

    public static BroadcastReceiver createBroadcastReceiver(@Nullable ILocationUtilSuccessCallback callable) {
        return createBroadcastReceiver(callable, null);
    }

    public static BroadcastReceiver createBroadcastReceiver(@Nullable ILocationUtilSuccessCallback successCallback, @Nullable ILocationUtilFailureCallback failCallback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is matched case-insensitively against
                // LocationUtilBroadcastReceiver.INTENT_NAME, which that receiver sends through
                // LocalBroadcastManager, so this receiver has to be registered there to get
                // anything.
                if (intent.getAction() == null || !intent.getAction().equalsIgnoreCase(LocationUtilBroadcastReceiver.INTENT_NAME)) {
                    return;
                }

                boolean valid = intent != null && intent.getBooleanExtra(LocationUtilBroadcastReceiver.INTENT_VALID, false);
                // If the broadcast is valid but no success callback was given, control falls
                // through to the failure branch.
                if (valid && successCallback != null) {
                    Location loc = intent.getParcelableExtra(LocationUtilBroadcastReceiver.INTENT_EXTRA);
                    if (successCallback != null) {
                        successCallback.run(loc);
                        PLLog.debug("LOG", "Got location results:");
                        PLLog.debug("LOG", loc.toString());
                    }
                } else {
                    // This branch handles both invalid broadcasts and a missing success callback,
                    // and it logs in either case.
                    if (failCallback != null) {
                        failCallback.run();
                    }
                    PLLog.debug("LOG", "Unable to receive broadcasted location results.");
                }
            }
        };
        return receiver;
    }

    // Client API
    private Context mContext;
    private Intent mIntent;
    private PendingIntent mPendingIntent;
    private FusedLocationProviderClient mClient;

    // Public Instance Methods
    // Constructors
    public LocationUtil(Context context) throws SecurityException {

        // Initialize Variables
        mContext = context.getApplicationContext();
        // The explicit component routes Play services' results straight to
        // LocationUtilBroadcastReceiver, whose onReceive accepts only this ACTION_NAME.
        mIntent = new Intent(mContext, LocationUtilBroadcastReceiver.class);
        mIntent.setAction(LocationUtilBroadcastReceiver.ACTION_NAME);
        // Request code 0 and FLAG_UPDATE_CURRENT make every instance reuse one PendingIntent, so
        // removeLocationUpdates on it stops updates from any earlier instance too. It is mutable
        // because Play services fills the location result in (Android 12 and later need it said).
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Set up the location request object
        LocationRequest request = new LocationRequest();
        // Setting a maximum wait of twice the interval lets the service batch up to about two
        // fixes per delivery.
        request.setInterval(INTERVAL_TIME);
        request.setMaxWaitTime(INTERVAL_TIME * (long) MAX_MULTIPLIER);
        request.setFastestInterval((long) (INTERVAL_TIME * MIN_MULTIPLIER));
        request.setPriority(LOCATION_QUALITY);

        // Start requesting location updates. Exception should be handled by the calling code.
        mClient = LocationServices.getFusedLocationProviderClient(mContext);
        mClient.requestLocationUpdates(request, mPendingIntent);
    }

    private void stopUpdates() {
        // After an instance has been stopped both fields are null, so further calls skip the
        // client and only reset the fields again.
        if (mClient != null && mPendingIntent != null) {
            mClient.removeLocationUpdates(mPendingIntent);
            mClient.flushLocations();
        }

        // Clearing the fields lets this instance drop its references to the client and intents
        // once updates are stopped.
        mClient = null;
        mPendingIntent = null;
        mIntent = null;
    }

    @Override
    public void finalize() {
        stopUpdates();

    }
}
