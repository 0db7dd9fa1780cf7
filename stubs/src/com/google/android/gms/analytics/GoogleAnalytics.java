/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics; only an
 * empty shell of it is served, and it is a tracking service): hands out Trackers that send
 * nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration resource is not read: the tracker sends nothing.
     */
    public Tracker newTracker(int configXmlRes) {
        return new Tracker();
    }
}
