/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps, whose renderer cannot
 * run under Robolectric): a camera move made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Works out the new camera itself in plain Java, clamping zoom to the fixed GoogleMap.MIN_ZOOM to
 * MAX_ZOOM range and fitting bounds with Web Mercator arithmetic, while the real CameraUpdate is
 * an opaque handle whose effect the map's renderer works out.
 */
public final class CameraUpdate {

    /** Web Mercator: the world is 256 dp wide at zoom 0. */
    private static final double WORLD_DP = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, Float.NaN, bounds, width, height, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera after this update, on a map view of mapWidth x mapHeight pixels.
     */
    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : clampZoom(zoom));
        }
        int w = width > 0 ? width : mapWidth;
        int h = height > 0 ? height : mapHeight;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        double west = bounds.southwest.longitude;
        double lngSpan = bounds.northeast.longitude - west;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double availableWidth = Math.max(1, (w - 2.0 * padding) / density);
        double availableHeight = Math.max(1, (h - 2.0 * padding) / density);
        double zoomX = lngSpan > 0 ? log2(availableWidth / WORLD_DP / (lngSpan / 360)) : GoogleMap.MAX_ZOOM;
        double zoomY = north > south ? log2(availableHeight / WORLD_DP / ((north - south) / (2 * Math.PI))) : GoogleMap.MAX_ZOOM;
        LatLng center = new LatLng(latitudeOf((south + north) / 2), west + lngSpan / 2);
        return CameraPosition.fromLatLngZoom(center, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static float clampZoom(float zoom) {
        return Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
