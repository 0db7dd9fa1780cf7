/*
 * Asks the user for one Android runtime permission at a time and reports the outcome through a
 * success and a failure Runnable. If the permission is already granted, askForPermissions runs
 * success at once. Otherwise it stores both callbacks in static fields and shows a dialog whose
 * button starts the system request. The activity must pass its permission-result callback on to
 * processPermissionsResult, which runs the stored callbacks. The request overloads only choose the
 * permission and the message text.
 */
package net.dorrilin.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.security.InvalidParameterException;

import net.dorrilin.common.R;

public class PermissionUtil {
    /**
     * Created on the first getInstance call. The instance has no fields of its own, since all
     * shared state is static.
     */
    private static PermissionUtil _instance = null;
    /**
     * Set by every askForPermissions call, overwriting the callbacks of any earlier request still
     * waiting for its result.
     */
    private static Runnable _runnableSuccess;
    private static Runnable _runnableFailure;

    public static PermissionUtil getInstance(){
        if(_instance == null)
            _instance = new PermissionUtil();
        return _instance;
    }

    /**
     * Without a failure callback, the one from ToastUtil.makeRunnableToast with the record-audio
     * denial message is used. The other two-argument request overloads follow the same pattern
     * with their own messages.
     */
    public static void requestRecordAudioPermission(final Activity activity, final Runnable callbackSuccess){
        requestRecordAudioPermission(activity, callbackSuccess, ToastUtil.makeRunnableToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_RECORDAUDIO));
    }

    /**
     * The permission check uses the activity's base context, while the dialog and the system
     * request use the activity itself.
     */
    public static void requestRecordAudioPermission(final Activity activity, final Runnable callbackSuccess, final Runnable callbackFailure){
        getInstance().askForPermissions(
                activity.getBaseContext(),
                activity,
                Manifest.permission.RECORD_AUDIO,
                R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_RECORDAUDIO,
                callbackSuccess, callbackFailure);
    }

    public static void requestReadStoragePermission(final Activity activity, final Runnable callbackSuccess) {
        requestReadStoragePermission(activity, callbackSuccess, ToastUtil.makeRunnableToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE));
    }

    public static void requestReadStoragePermission(final Activity activity, final Runnable callbackSuccess, final Runnable callbackFailure) {
        getInstance().askForPermissions(
                activity.getBaseContext(),
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_STORAGE,
                callbackSuccess, callbackFailure);
    }

    public static void requestCameraPermission(final Activity activity, final Runnable callbackSuccess) {
        requestCameraPermission(activity, callbackSuccess, ToastUtil.makeRunnableToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_CAMERA));
    }

    public static void requestCameraPermission(final Activity activity, final Runnable callbackSuccess, final Runnable callbackFailure) {
        getInstance().askForPermissions(
                activity.getBaseContext(),
                activity,
                Manifest.permission.CAMERA,
                R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_CAMERA,
                callbackSuccess, callbackFailure);
    }


    public static void requestLocationPermission(final Activity activity, final Runnable callbackSuccess) {
        requestLocationPermission(activity, callbackSuccess, ToastUtil.makeRunnableToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE));
    }

    public static void requestLocationPermission(final Activity activity, final Runnable callbackSuccess, final Runnable callbackFailure) {
        getInstance().askForPermissions(
                activity.getBaseContext(),
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE,
                callbackSuccess, callbackFailure);
    }

    /**
     * This only checks the permission and never prompts.
     */
    public static boolean hasLocationPermission(final Activity activity) {
        return checkPermissionExists(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean checkPermissionExists(Activity activity, final String permission){
        return ContextCompat.checkSelfPermission(activity.getBaseContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The three strings are resolved before the permission check, so a missing resource throws
     * even when the permission is already granted.
     */
    private void askForPermissions(Context context, final Activity activity, final String permission,
                                   final int alertMessageResourceId, final Runnable runnableSuccess, final Runnable runnableFailure) {
        String alertMessage = activity.getResources().getString(alertMessageResourceId);
        String alertTitle = activity.getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC);
        String alertButton = activity.getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC);

        _runnableSuccess = runnableSuccess;
        _runnableFailure = runnableFailure;

        // The dialog is shown only when the permission is not yet granted. The system request
        // waits for the positive button, so if the dialog is cancelled instead, no request is made
        // and neither callback runs.
        if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission);

            if(alertMessage == null || alertTitle == null){
                throw new InvalidParameterException("You need to show a message or alert with this permission request");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(alertMessage)
                    .setTitle(alertTitle);

            // Request code 1 is used for every permission, so the result handler cannot tell
            // requests apart by code.
            builder.setPositiveButton(alertButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permission},
                            1);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            // When the permission is already granted, success runs synchronously, before
            // askForPermissions returns.
            if(_runnableSuccess != null)
                _runnableSuccess.run();
        }
    }

    /**
     * Expects the arrays from the system callback for a single-permission request. Success runs
     * only when exactly one permission comes back granted. On Android 10 and later the first test
     * catches that case, and the inner check gives the same result on other versions. Empty arrays
     * or several entries run failure. Example: permissions {CAMERA} with grantResults
     * {PERMISSION_DENIED} reaches the inner else and runs the failure callback.
     */
    public void processPermissionsResult(String[] permissions, int[] grantResults){
        if (permissions.length == 1 &&
                        grantResults.length == 1) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (_runnableSuccess != null)
                    _runnableSuccess.run();
            }else{
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(_runnableSuccess != null)
                        _runnableSuccess.run();
                } else {
                    if(_runnableFailure != null)
                        _runnableFailure.run();
                }
            }
        } else {
            if(_runnableFailure != null)
                _runnableFailure.run();
        }
    }
}
