/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps, whose renderer
 * cannot run under Robolectric): called by SupportMapFragment.getMapAsync with the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
