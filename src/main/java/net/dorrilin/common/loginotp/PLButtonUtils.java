package net.dorrilin.common.loginotp;

import android.widget.Button;

/**
 * Enables or disables a submit button, dimming it while disabled.
 */
public class PLButtonUtils {

    public static void enableButton(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // Half opacity while disabled; full opacity when enabled.
        button.setAlpha(enabled ? 1f : 0.5f);
    }
}
