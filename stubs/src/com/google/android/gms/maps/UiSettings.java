/*
 * Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps, whose renderer cannot
 * run under Robolectric): the map's gesture settings, kept and not acted on.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
