/*
 * Stand-in for the device's package-change notifications: a Robolectric shadow of the framework's
 * com.android.internal.content.PackageMonitor. Robolectric's package manager does not support
 * registerPackageMonitorCallback (Android 14+), which ShareActionProvider's ActivityChooserModel
 * calls when a share item is set up (CalendarEventNotes); here registering listens for nothing.
 * Registered by the tests that need it (@Config(shadows=)).
 */
package net.dorrilin.common.shadows;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }

    /**
     * Never throws, unlike the framework class, which throws IllegalStateException when not
     * registered.
     */
    @Implementation
    protected void unregister() {
    }
}
