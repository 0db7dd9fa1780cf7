/*
 * Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps, whose renderer cannot
 * run under Robolectric): a marker GoogleMap.addMarker made, with its position and snippet;
 * showInfoWindow has the map build the window through its InfoWindowAdapter.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String snippet;
    private final Runnable showInfoWindowOnMap;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker; showInfoWindowOnMap is the map's part of showInfoWindow().
     */
    public Marker(MarkerOptions options, Runnable showInfoWindowOnMap) {
        if (options.position == null) {
            throw new IllegalArgumentException("Position is required in MarkerOptions");
        }
        this.position = options.position;
        this.snippet = options.snippet;
        this.showInfoWindowOnMap = showInfoWindowOnMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        showInfoWindowOnMap.run();
    }

    public void hideInfoWindow() {
        // Only the flag changes here; the real one also closes the window on the map.
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
