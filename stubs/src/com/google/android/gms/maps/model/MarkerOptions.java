/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps, whose renderer
 * cannot run under Robolectric): the builder that GoogleMap.addMarker takes.
 */
package com.google.android.gms.maps.model;

/**
 * Offers no getters, unlike the real class's getPosition, getSnippet and getIcon.
 */
public final class MarkerOptions {

    LatLng position;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
