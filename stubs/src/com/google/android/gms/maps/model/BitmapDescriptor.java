/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps, whose
 * renderer cannot run under Robolectric): a marker icon, kept as the drawable resource it names.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
