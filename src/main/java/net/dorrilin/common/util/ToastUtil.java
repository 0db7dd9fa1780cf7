/*
 * Shows short toasts from string resources at the bottom, top or centre of the screen. Each public
 * show method builds a Runnable through the gravity-specific generators, which all funnel into
 * makeRunnableToastWithGravity, and hands it to PLUtil.executeOnMainThread so it can be called
 * from any thread. The generators are public so callers can schedule the Runnable themselves.
 */
package net.dorrilin.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import net.dorrilin.common.PLUtil;

public class ToastUtil {
    // Main Public API
    public static void showToast(Activity activity, int toastMessageResourceId) {
        PLUtil.executeOnMainThread(makeRunnableToast(activity, toastMessageResourceId));
    }

    public static void showToastOnTop(Activity activity, int toastMessageResourceId) {
        PLUtil.executeOnMainThread(makeRunnableToastOnTop(activity, toastMessageResourceId));
    }

    public static void showToastOnCenter(Activity activity, int toastMessageResourceId) {
        PLUtil.executeOnMainThread(makeRunnableToastOnCenter(activity, toastMessageResourceId));
    }

    // Runnable generators
    public static Runnable makeRunnableToast(Activity activity, int toastMessageResourceId) {
        // Bottom-centre placement is set explicitly here rather than being left to the platform's
        // default toast position.
        return makeRunnableToastWithGravity(activity, toastMessageResourceId, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static Runnable makeRunnableToastOnTop(Activity activity, int toastMessageResourceId) {
        return makeRunnableToastWithGravity(activity, toastMessageResourceId, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public static Runnable makeRunnableToastOnCenter(Activity activity, int toastMessageResourceId) {
        return makeRunnableToastWithGravity(activity, toastMessageResourceId, Gravity.CENTER);
    }

    // Helper Methods
    public static Runnable makeRunnableToastWithGravity(Activity activity, int toastMessageResourceId,
                                                  int toastGravity) {
        // The base context is captured when the Runnable is built, so the activity is needed only
        // at that moment, not when the toast is shown.
        final Context baseContext = activity.getBaseContext();
        return new Runnable() {
            @Override
            public void run() {
                // The string is resolved when the Runnable runs, so an invalid resource ID fails
                // on the thread that runs it, not in the caller.
                String toastMessage = baseContext.getResources().getString(toastMessageResourceId);
                Toast toast = Toast.makeText(baseContext, toastMessage, Toast.LENGTH_SHORT);
                toast.setGravity(toastGravity, 0, 0);
                toast.show();
            }
        };
    }
}
