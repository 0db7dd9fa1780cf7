/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps, whose renderer
 * cannot run under Robolectric): makes the CameraUpdates that GoogleMap.moveCamera and
 * animateCamera apply.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Fits the bounds in the map view less padding pixels on each side; as with the real map, the
     * map view must have been laid out when the update is applied.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, 0, 0, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
