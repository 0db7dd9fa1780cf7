package net.dorrilin.common.util.location;

import android.location.Location;

/**
 * Called with the device location once LocationUtil has one.
 */
public interface ILocationUtilSuccessCallback {
    /**
     * Receives the location that LocationUtil obtained.
     */
    void run(Location location);
}
