/*
 * Shows a dialog with current, new and confirmation password fields, checks them when OK is
 * tapped, and sends the change to the server in a background task. The OK button's listener is
 * attached in onShow, so taps reach onClick and the dialog stays open while errors are reported. A
 * text watcher on the confirmation field keeps updateConfirmed and the mismatch indicator current
 * as the user types. ChangePasswordOnServer returns null or error text; its onPostExecute closes
 * the progress dialog, shows a toast and dismisses the fragment only on success, while onDestroy
 * cancels any task still pending.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DialogFragment for changing a user password
 */
public class ChangePasswordDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {

    /**
     * Bound in onCreateDialog and read by onClick and onTextChanged, so those callbacks need
     * onCreateDialog to have run first.
     */
    private EditText originalField;
    private EditText updatedField;
    private EditText confirmationField;
    private TextView updatedPasswordMismatch;
    /**
     * Recomputed by onTextChanged on each confirmation edit; onClick requires it in addition to
     * exact equality of the two new passwords.
     */
    private boolean updateConfirmed = false;
    /**
     * Kept so onDestroy can cancel a running request; onPostExecute sets it back to null.
     */
    private AsyncTask backgroundTask;
    /**
     * Shown in onClick just after the task starts, and dismissed by either onCancelled or
     * onPostExecute.
     */
    private ProgressDialog progress;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_password, null, false);

        originalField = (EditText) view.findViewById(R.id.current);
        updatedField = (EditText) view.findViewById(R.id.updated);
        confirmationField = (EditText) view.findViewById(R.id.confirm);
        updatedPasswordMismatch = (TextView) view.findViewById(R.id.error_message);

        // Only the confirmation field is watched, so editing the new-password field does not
        // re-run the match check until the confirmation changes.
        confirmationField.addTextChangedListener(this);

        final Dialog dlg = PLUtil.getAlertDialogBuilder(getActivity())
                .setTitle(R.string.Change_Password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The button only exists once the dialog is shown; replacing its listener stops the
        // default auto-dismiss, so a failed validation leaves the dialog open.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ChangePasswordDialogFragment.this);
            }
        });

        return dlg;
    }

    /*
     * For analytics
     */
    @Override
    public void onStart() {
        super.onStart();
        PLUtil.analyticsSendView("Edit Password");
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt the running request, but AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (backgroundTask != null)
            backgroundTask.cancel(false);

        super.onDestroy();
    }

    /**
     * Click handler for the "OK" button
     */
    @Override
    public void onClick(View view) {

        String validationError = null;
        PLUtil.toggleSoftKeyboard(originalField);

        String originalPassword = originalField.getText().toString();
        String updatedPassword = updatedField.getText().toString();
        String confirmPassword = confirmationField.getText().toString();


        // The checks run in order and the first failure wins, so an invalid current password is
        // reported even when the new fields also disagree.
        if (!PLUtil.validateString(originalPassword)) {

            validationError = getString(R.string.Supply_current_password);
        } else if (!PLUtil.validateString(updatedPassword) || !PLUtil.validateString(confirmPassword)) {
            validationError = getString(R.string.Supply_new_password);
        } else if (!updatedPassword.equals(confirmPassword)) {
            validationError = getString(R.string.New_passwords_dont_match);
        } else if (!updateConfirmed) {
            validationError = getString(R.string.New_passwords_dont_match);
        } else {
            //No error state. Update the password on the server.

            backgroundTask = new ChangePasswordOnServer().execute(originalPassword, updatedPassword);

            // Indeterminate and not cancelable, so the user cannot close it while the request
            // runs.
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.Saving_in_progress), true, false);
        }

        // Only validation failures are toasted here; the server outcome is reported by
        // onPostExecute.
        if (null != validationError)
            Toast.makeText(getActivity(), validationError, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * Handles validating the new password
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        //If the updated password is likely to be equal once it is completely entered, we report a match
        if (updatedField.getText() != null && updatedField.getText().toString().startsWith(confirmationField.getText().toString())) {
            // A prefix test, e.g. new "secret" with confirmation "sec" counts as a match while
            // typing, "sx" does not; an empty confirmation always matches.
            updateConfirmed = true;

            confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // INVISIBLE rather than GONE keeps the message's space, so the layout does not jump as
            // the state flips.
            updatedPasswordMismatch.setVisibility(View.INVISIBLE);

        }
        // Otherwise, they are not equal currently, a mismatch is reported. The user may continue to type however.
        else {
            updateConfirmed = false;

            confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.indicator_input_error, 0);
            updatedPasswordMismatch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles transmitting the new password to the server
     */
    private class ChangePasswordOnServer extends AsyncTask<CharSequence, Void, String> {

        /**
         * Returns null on success or text to show on failure; the blocking get() on the
         * VolleyFuture is acceptable because this runs off the main thread.
         */
        @Override
        protected String doInBackground(CharSequence... params) {
            try {
                String originalPassword = params[0].toString();
                String newPassword = params[1].toString();

                ApiJsonObjectRequest jsonRequest = Api.ChangePassword(originalPassword, newPassword, new VolleyFuture<JSONObject>());
                // A null request returns null, which onPostExecute handles the same way as
                // success.
                if (jsonRequest == null)
                    return null;
                JSONObject jsonResponse = jsonRequest.get();


                if (jsonResponse == null)
                    return "Unknown error occurred. Please try again later.";

                // check for errors
                if (jsonResponse.has("error")) {
                    // The "error" value is read as an array of objects; entries whose "msg" fails
                    // validateString are skipped and the rest are joined one per line.
                    final JSONArray array = jsonResponse.optJSONArray("error");

                    final List<String> errorMsg = new ArrayList<>();

                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject elem = array.optJSONObject(i);

                        if (PLUtil.validateString(elem.optString("msg")))
                            errorMsg.add(elem.optString("msg"));
                    }

                    return Joiner.on("\n").join(errorMsg);
                }
                return null;
            } catch (InterruptedException | ExecutionException exception) {
                return "Unknown error occurred. Please try again later.";
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            // Cleared so a later onDestroy does not try to cancel a finished task.
            backgroundTask = null;

            progress.dismiss();

            Toast.makeText(getActivity(), PLUtil.validateString(errorMsg) ? errorMsg : getString(R.string.Password_changed), Toast.LENGTH_LONG).show();

            // Success is inferred from the message failing validateString; on failure the dialog
            // stays open for another attempt.
            if (!PLUtil.validateString(errorMsg)) {
                PLUtil.analyticsTrackEvent("Edit Password", "Password changed");
                dismiss();
            }
        }
    }
}
