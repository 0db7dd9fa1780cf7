/*
 * Stand-in for Google Play services on the device: a Robolectric shadow of
 * com.google.android.gms.common.GooglePlayServicesUtil's availability check (play-services-base).
 * It answers the same code as ShadowGoogleApiAvailability (SUCCESS unless a test sets another).
 * Registered for every test through robolectric.properties (shadows=).
 */
package net.dorrilin.common.shadows;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ShadowGoogleApiAvailability.getAvailabilityCode();
    }
}
