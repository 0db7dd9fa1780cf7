/*
 * Stand-in for Google Play services on the device: a Robolectric shadow of
 * com.google.android.gms.common.GoogleApiAvailability (play-services-base). Under Robolectric the
 * real class finds no Play services app and answers SERVICE_INVALID; this shadow answers
 * ConnectionResult.SUCCESS unless a test sets another code. Registered for every test through
 * robolectric.properties (shadows=).
 */
package net.dorrilin.common.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    private static int availabilityCode = ConnectionResult.SUCCESS;

    /** The code every availability check answers, e.g. ConnectionResult.SERVICE_MISSING. */
    public static void setAvailabilityCode(int code) {
        availabilityCode = code;
    }

    /** The code the availability checks answer. */
    public static int getAvailabilityCode() {
        return availabilityCode;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return availabilityCode;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // minApkVersion is ignored here; the real check compares it with the installed Play
        // services version.
        return availabilityCode;
    }

    @Resetter
    public static void reset() {
        availabilityCode = ConnectionResult.SUCCESS;
    }
}
