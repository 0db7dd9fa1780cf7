/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics; only an empty
 * shell of it is served, and it is a tracking service): accepts hits and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /** Sets a parameter (e.g. "&cd" or a custom dimension) for later hits; nothing is kept. */
    public void set(String key, String value) {
    }

    /** Sets the screen name for later hits; nothing is kept. */
    public void setScreenName(String screenName) {
    }

    /** Sends nothing. */
    public void send(Map<String, String> params) {
    }
}
