/*
 * Lets the user create or edit one delivery address (phone, SMS, email or postal) for the loaded
 * account and save it to the server. Once the account is loaded, accountLoaded either finds a
 * stored address by the ID in the intent or builds a new one. updateUI then fills and configures
 * the fields for that address's type. The Done button checks the input with inputIsEmpty and
 * starts UpdateDeliveryAddressTask. That task copies the fields into the shared address, sends it
 * in the background and, on success, stores it locally, broadcasts an account change and finishes
 * with RESULT_OK.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEditDeliveryAddress extends PLAccountActivity {

    /**
     * The address being edited, shared by every method here; it is set only in accountLoaded, so
     * the Done handler relies on that having run.
     */
    private DeliveryAddress address;
    /**
     * Holds -1 when the intent carries no ID, which marks a new address.
     */
    private long deliveryAddressID;
    private EditText value;
    private View extraFields;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private AsyncTask updateDeliveryAddressTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_delivery_address);

        // Setup custom ActionBar view
        final View customView = getLayoutInflater().inflate(R.layout.actionbar_custom_view_done_discard, null, false);

        customView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input only shows an alert; no request is sent.
                if (inputIsEmpty()) {
                    PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this).setMessage(R.string.You_must_provide_input).setPositiveButton(android.R.string.ok, null).show();
                } else {
                    updateDeliveryAddressTask = new UpdateDeliveryAddressTask().execute();
                }
            }
        });
        customView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The mask names three flags but sets only DISPLAY_SHOW_CUSTOM, so the home icon and
            // title are hidden and only the Done/Discard view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        value = (EditText) findViewById(R.id.row_text);
        extraFields = findViewById(R.id.extraAddressFields);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateDeliveryAddressTask != null) {
            // Cancels with interruption so a save still in flight is not handled by the destroyed
            // activity.
            updateDeliveryAddressTask.cancel(true);
        }
    }

    @Override
    protected void accountLoaded() {
        deliveryAddressID = getIntent().getLongExtra("deliveryAddressID", -1L);
        if (deliveryAddressID != -1L) {
            address = DatabaseUtil.getDeliveryAddress(deliveryAddressID);
        }
        // Reached both for a new address and when an ID was given but the database returned no
        // record. The type comes from the "addressType" extra and falls back to PHONE when
        // fromName yields null.
        if (address == null) {
            DeliveryAddress.Type addressType = DeliveryAddress.Type.fromName(getIntent().getStringExtra("addressType"));
            if (addressType == null) {
                addressType = DeliveryAddress.Type.PHONE;
            }
            address = new DeliveryAddress(account, addressType);
        }
        // The fields are filled only after the account and address are known; then the content is
        // revealed.
        updateUI();
        showContentChild();
    }

    /**
     * For postal addresses, any one non-blank field among the first line, city, state and postal
     * code counts as input; the second line is not checked. For example, a city alone returns
     * false. Every other type tests only the main field after trimming, so "   " counts as empty.
     */
    private boolean inputIsEmpty() {
        switch (address.getType()) {
            case ADDRESS:
                final int[] ids = {R.id.row_text, R.id.addressCity, R.id.addressState, R.id.addressPostal};
                for (final int id : ids) {
                    final EditText text = (EditText) findViewById(id);
                    final String s = text.getText().toString().trim();
                    if (s.length() > 0) {
                        return false;
                    }
                }
                return true;
            case EMAIL:
            case SMS:
            case PHONE:
            default:
                return value.getText().toString().trim().length() == 0;
        }
    }

    private void updateUI() {
        // The main field serves every type; only its hint, its input type and the visibility of
        // the extra postal block change.
        value.setVisibility(View.VISIBLE);
        value.setText(address.getValue());
        switch (address.getType()) {
            case ADDRESS:
                value.setHint(R.string.Address);
                value.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                ((EditText) findViewById(R.id.addressLine2)).setText(address.getValue2());
                ((EditText) findViewById(R.id.addressCity)).setText(address.getCity());
                ((EditText) findViewById(R.id.addressState)).setText(address.getState());
                ((EditText) findViewById(R.id.addressPostal)).setText(address.getPostal());
                extraFields.setVisibility(View.VISIBLE);
                break;
            case PHONE:
                value.setHint(R.string.phone_hint);
                value.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                extraFields.setVisibility(View.GONE);
                break;
            case SMS:
                value.setHint(R.string.phone_hint);
                value.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                extraFields.setVisibility(View.GONE);
                break;
            case EMAIL:
                value.setHint("john.doe@email.net");
                value.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                extraFields.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Add/Edit Delivery Address";
    }

    private class UpdateDeliveryAddressTask extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog;
        /**
         * Recorded before the request, because a successful save gives the address an ID and the
         * caller still needs to know it was new.
         */
        private boolean isNewAddress;

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(AccountEditDeliveryAddress.this, getString(R.string.Saving_in_progress), false);
            progressDialog.show();
            isNewAddress = (address.getId() == null);
        }

        @Override
        protected JSONObject doInBackground(final Void... params) {
            // Writes the untrimmed field text into the shared address, so the same object is sent
            // to the server and later stored locally. The second line, city, state and postal code
            // are copied only for postal addresses.
            address.setValue(value.getText().toString());
            if (address.getType() == DeliveryAddress.Type.ADDRESS) {
                address.setValue2(((EditText) findViewById(R.id.addressLine2)).getText().toString());
                address.setCity(((EditText) findViewById(R.id.addressCity)).getText().toString());
                address.setState(((EditText) findViewById(R.id.addressState)).getText().toString());
                address.setPostal(((EditText) findViewById(R.id.addressPostal)).getText().toString());
            }
            // A null result here is reported in onPostExecute as a failed save.
            return Api.accountDeliveryAddressUpdate(accountID, address, new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (isCancelled()) {
                return;
            }

            // A message set below marks the save as failed; it stays null when the response has no
            // "errors" key.
            String message = null;
            if (result == null) {
                message = "An error occurred saving your contact information. Please try again.";
            } else if (result.has("errors")) {
                // Joins the errors one per line: ["Invalid phone","Too short"] becomes "Invalid
                // phone\nToo short". If "errors" is not an array, the generic message is used.
                final JSONArray errorArray = result.optJSONArray("errors");
                if (errorArray != null) {
                    message = "";
                    String joiningChars = "";
                    for (int i = 0; i < errorArray.length(); i++) {
                        message = message + joiningChars + errorArray.optString(i);
                        joiningChars = "\n";
                    }
                } else {
                    message = "An error occurred saving your contact information. Please try again.";
                }
            }

            // When validateString accepts the message, it is shown and the screen stays open for
            // correction; otherwise the save is treated as successful.
            if (PLUtil.validateString(message)) {
                PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
            } else {
                // If the stored address had a different ID from the one returned, the old local
                // row is deleted before the new ID is adopted. For example, local ID 5 and
                // response 9: row 5 is removed and the address is saved as 9.
                if (result.has("deliveryAddressID")) {
                    if (address.getId() != null && !address.getId().equals(result.optLong("deliveryAddressID"))) {
                        // ID has changed; delete old record
                        DatabaseUtil.delete(address);
                    }
                    address.setId(result.optLong("deliveryAddressID"));
                }
                // Runs even when the response carried no ID.
                DatabaseUtil.createOrUpdate(address);

                // Tells listeners that this account changed, with change key 1.
                final Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                intent.putExtra("changeKey", 1);
                intent.putExtra("accountID", accountID);
                PLUtil.sendBroadcast(intent);

                final Intent resultIntent = new Intent();
                // Lets the caller tell a newly created address from an edited one.
                resultIntent.putExtra("isNewAddress", isNewAddress);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }
}
