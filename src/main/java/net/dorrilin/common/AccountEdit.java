/*
 * Shows an account's profile picture and delivery addresses (phone, SMS, email, postal) for
 * editing, with entry points to change the password and delivery settings, each shown only when
 * the app type and permissions allow. accountLoaded builds the screen after the inherited account
 * is available: it collects organization phone numbers for calling, hides sections, and fills one
 * list per address type through addAddressesToView. A new picture flows from editProfilePicture
 * through a chooser to onActivityResult. From there it goes into FetchAndSaveImage, and loadPicUri
 * holds a pending image across recreation until an account exists. Removal goes through
 * RemoveImageTask and address deletion through DeleteDeliveryAddressTask, each ending with a
 * BROADCAST_ACCOUNT_CHANGED broadcast.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

/**
 * Relies on the inherited account, accountID and isMyAccount, and on accountLoaded being invoked
 * once the account is ready.
 */
public class AccountEdit extends PLAccountActivity {

    /**
     * Request codes that onActivityResult switches on; CHOOSE_PIC and TAKE_PIC share one branch.
     */
    private static final int ADD_EDIT_DELIVERY_ADDRESS_CODE = 15, CHOOSE_PIC_REQUEST_CODE = 13,
            TAKE_PIC_REQUEST_CODE = 14;
    private NetworkImageView profileImageView;
    private String profilePicUrl;
    private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();
    /**
     * schoolNumbers and callLabels are parallel lists: label i names the organization whose number
     * is at index i, which is what lets the call dialog map a tapped item back to a number.
     */
    private final List<String> schoolNumbers = new ArrayList<>();
    private final List<String> callLabels = new ArrayList<>();
    /**
     * Holds either the camera's output target or a picture waiting for the account to load before
     * upload; it is kept in the saved instance state so it survives recreation.
     */
    private Uri loadPicUri;
    /**
     * Kept only so onDestroy can cancel them; the upload task goes through addTask instead.
     */
    private AsyncTask deleteDeliveryAddressTask, processImageTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit);
        // Paired with the unregister call in onDestroy.
        PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
        profileImageView = (NetworkImageView) findViewById(R.id.profileImage);
        profileImageView.setDefaultImageResId(R.drawable.account_default_full);
        profileImageView.setErrorImageResId(R.drawable.account_default_full);
        // A screen recreated while the camera was open gets back the photo's URI.
        if (savedInstanceState != null) {
            // Null when nothing was pending, which accountLoaded treats as no upload to do.
            loadPicUri = savedInstanceState.getParcelable("loadPicUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing a null URI is allowed and restores as null.
        outState.putParcelable("loadPicUri", loadPicUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDeliveryAddressTask != null) {
            // Cancelling with interruption stops background work that would otherwise touch a
            // destroyed screen's dialogs and views.
            deleteDeliveryAddressTask.cancel(true);
        }
        if (processImageTask != null) {
            processImageTask.cancel(true);
        }
        PLUtil.unregisterReceiver(accountChangedReceiver);
    }

    @Override
    protected void accountLoaded() {
        boolean isParentApp = PLUtil.isParentApp();
        // Uploads a picture that arrived before the account existed, then clears the URI so later
        // calls of accountLoaded do not start it a second time.
        if (loadPicUri != null) {
            addTask(new FetchAndSaveImage().execute(loadPicUri));
            loadPicUri = null;
        }
        // Local file name for the picture, e.g. accountID 42 gives "profilePic-42.jpg"; it is used
        // both to store the fetched image and as the stored URL when the picture is kept only on
        // the device.
        profilePicUrl = "profilePic-" + accountID + ".jpg";
        List<Map<String, String>> organizations = account.getOrganizations();
        // Both lists are rebuilt on every load so they never hold numbers from an earlier account
        // state.
        schoolNumbers.clear();
        callLabels.clear();
        // Organizations without a valid phone number add nothing to either list, so the two lists
        // stay the same length and aligned.
        for (Map<String, String> org : organizations) {
            if (PLUtil.validateString(org.get("phoneNumber"))) {
                schoolNumbers.add(org.get("phoneNumber"));
                callLabels.add(String.format(getString(R.string.Call_placeholder), org.get("name")));
            }
        }
        ((TextView) findViewById(R.id.name)).setText(account.getName());
        // With no URL the default image set in onCreate stays visible.
        if (PLUtil.validateString(account.getProfilePicUrl())) {
            profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());
        }
        if (!isMyAccount || !PLUtil.checkPermission("editMyPassword")) {
            findViewById(R.id.changePassword).setVisibility(View.GONE);
            findViewById(R.id.changePasswordHeader).setVisibility(View.GONE);
        }
        // Delivery settings are hidden in the admin and parent apps even for the user's own
        // account.
        if (!isMyAccount || PLUtil.isAdminApp() || isParentApp || !PLUtil.checkPermission("editMyDeliveryPreferences")) {
            findViewById(R.id.editDeliverySettingsHeader).setVisibility(View.GONE);
            findViewById(R.id.editDeliverySettings).setVisibility(View.GONE);
        }
        if (!isMyAccount || isParentApp || !PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            findViewById(R.id.editAddressContent).setVisibility(View.GONE);
        }
        else {
            List<DeliveryAddress> phoneAddresses = new ArrayList<>();
            List<DeliveryAddress> smsAddresses = new ArrayList<>();
            List<DeliveryAddress> emailAddresses = new ArrayList<>();
            List<DeliveryAddress> postalAddresses = new ArrayList<>();
            // Addresses of any type other than these four are not shown.
            for (DeliveryAddress deliveryAddress : account.getDeliveryAddresses()) {
                if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE) {
                    phoneAddresses.add(deliveryAddress);
                }
                else if (deliveryAddress.getType() == DeliveryAddress.Type.SMS) {
                    smsAddresses.add(deliveryAddress);
                }
                else if (deliveryAddress.getType() == DeliveryAddress.Type.EMAIL) {
                    emailAddresses.add(deliveryAddress);
                }
                else if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
                    postalAddresses.add(deliveryAddress);
                }
            }

            Comparator<DeliveryAddress> deliveryAddressComparator = new Comparator<DeliveryAddress>() {
                @Override
                public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
                    // Orders by ascending getOrder value; compareTo avoids the overflow a
                    // subtraction could hit, and Collections.sort keeps equal orders in their
                    // original sequence.
                    return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
                }
            };
            Collections.sort(phoneAddresses, deliveryAddressComparator);
            Collections.sort(smsAddresses, deliveryAddressComparator);
            Collections.sort(emailAddresses, deliveryAddressComparator);
            Collections.sort(postalAddresses, deliveryAddressComparator);

            addAddressesToView(phoneAddresses, R.id.phones, R.id.phoneHeader, DeliveryAddress.Type.PHONE);
            addAddressesToView(smsAddresses, R.id.smsNumbers, R.id.smsNumbersHeader, DeliveryAddress.Type.SMS);
            addAddressesToView(emailAddresses, R.id.emails, R.id.emailHeader, DeliveryAddress.Type.EMAIL);
            addAddressesToView(postalAddresses, R.id.addresses, R.id.addressHeader, DeliveryAddress.Type.ADDRESS);
        }

        showContentChild();
    }

    /**
     * Fills one type's list with a row per address, dividers between rows, and an add row when the
     * user may add addresses.
     */
    private void addAddressesToView(List<DeliveryAddress> deliveryAddresses, int layoutViewID, int headerViewID,
                                    final DeliveryAddress.Type deliveryAddressType) {
        // An empty list is still shown, with its add row, when the user may add addresses; only
        // when there is nothing to show and nothing to add is the header hidden.
        if (deliveryAddresses.isEmpty() && !PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            findViewById(headerViewID).setVisibility(View.GONE);
            return;
        }
        final LinearLayout container = (LinearLayout) findViewById(layoutViewID);
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        // Clearing first means a repeated accountLoaded call replaces the rows instead of
        // appending duplicates.
        container.removeAllViews();
        // A divider is inflated after each row but added only when another row follows, so the
        // last one inflated is never used.
        View dividerView = null;
        for (final DeliveryAddress deliveryAddress : deliveryAddresses) {
            if (dividerView != null) { // Only add a divider above this row if there is a row above it
                container.addView(dividerView);
            }

            View rowView = layoutInflater.inflate(R.layout.new_list_row_deletable, container, false);
            // The Long id is narrowed to int for the view id, so only its low 32 bits are kept.
            rowView.setId(deliveryAddress.getId().intValue());
            TextView rowText = (TextView) rowView.findViewById(R.id.row_text);
            rowView.setTag(deliveryAddress);

            // Postal addresses show their full formatted address; other types show their raw
            // value.
            String text = deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS ?
                    deliveryAddress.getFullAddress() : deliveryAddress.getValue();
            // Rows the user cannot remove are drawn in gray to mark them as read-only.
            if (deliveryAddress.isRemoveAllowed()) {
                rowText.setText(PLUtil.apply2LineStyle(text, null));
            }
            else {
                rowText.setText(PLUtil.apply2LineStyle(text, null,
                        R.color.Gray, R.color.Gray));
            }
            rowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removable rows open the edit screen without waiting for a result, so only
                    // the add row reaches the isNewAddress check in onActivityResult.
                    if (deliveryAddress.isRemoveAllowed()) {
                        Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
                        intent.putExtra("deliveryAddressID", deliveryAddress.getId());
                        startActivity(intent);
                    }
                    else if (schoolNumbers.size() != 0) {
                        PLUtil.getAlertDialogBuilder(AccountEdit.this)
                                .setTitle(R.string.Item_must_be_updated_by_school)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setItems(callLabels.toArray(new String[callLabels.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int item) {
                                        // item is the index in callLabels, which equals the index
                                        // of the matching number.
                                        PLUtil.callPhone(schoolNumbers.get(item), AccountEdit.this);
                                    }
                                }).show();
                    }
                    else {
                        PLUtil.getAlertDialogBuilder(AccountEdit.this)
                                .setMessage(getString(R.string.Item_must_be_updated_by_school))
                                .setPositiveButton(R.string.ok, null).show();
                    }
                }
            });
            // Only removable rows keep a working delete button; others hide it.
            if (deliveryAddress.isRemoveAllowed()) {
                ImageButton removeButton = (ImageButton) rowView.findViewById(R.id.delete);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.getAlertDialogBuilder(AccountEdit.this)
                                .setTitle(text)
                                .setMessage(getString(R.string.This_will_be_permanently_deleted))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The task receives the container and row so that, on
                                        // success, it can remove the row in place without
                                        // rebuilding the list.
                                        deleteDeliveryAddressTask =
                                                new DeleteDeliveryAddressTask(deliveryAddress, container, rowView)
                                                        .execute(deliveryAddress.getId());
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
            }
            else {
                rowView.findViewById(R.id.delete).setVisibility(View.GONE);
            }
            container.addView(rowView);

            dividerView = layoutInflater.inflate(R.layout.list_divider_manual, container, false);

        }
        // The same permission that gates the whole address section also gates the add row.
        if (PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            // With no addresses the add row stands alone, so no divider is placed above it.
            if (!deliveryAddresses.isEmpty()) { // Divider between the last address and the add row
                container.addView(layoutInflater.inflate(R.layout.list_divider_manual, container, false));
            }
            TextView addRow = (TextView) layoutInflater.inflate(R.layout.new_list_row_oneline, container, false);
            // Example: for the email type the label becomes the Add placeholder filled with the
            // type's short name.
            addRow.setText(getString(R.string.Add_placeholder, deliveryAddressType.toString(false)));
            addRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
                    intent.putExtra("addressType", deliveryAddressType.name());
                    // The type travels by enum name so the edit screen knows which kind to create.
                    startActivityForResult(intent, ADD_EDIT_DELIVERY_ADDRESS_CODE);
                }
            });
            container.addView(addRow);
        }
    }

    /**
     * With a picture set, the user first picks between choosing a new one and removing it; with
     * none, the picker opens at once.
     */
    public void editProfilePicture(View view) {
        final List<String> options = new ArrayList<>();
        options.add(getString(R.string.Select_photo_from_gallery));
        options.add(getString(R.string.Remove_photo));
        // The application context is used only to read the chooser title string.
        Context context = PLApplication.getContext();

        final Runnable pickImageRunnable = new Runnable() {
            @Override
            public void run() {
                // Stays null if the temp file cannot be created, in which case the chooser offers
                // the gallery only.
                Intent takePictureIntent = null;
                try {
                    // Get URI via FileProvider
                    Uri photoURI = FileProvider.getUriForFile(AccountEdit.this,
                            getApplicationContext().getPackageName() + ".provider",
                            Files.createTempFile());

                    // Create new intent to take a new photo
                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The camera returns no data URI, so this URI is how onActivityResult finds
                    // the photo it wrote.
                    loadPicUri = photoURI;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent chooseFromGalleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                chooseFromGalleryIntent.setType("image/*");
                // setAction replaces ACTION_PICK, so the chooser lists GET_CONTENT sources for any
                // image type.
                chooseFromGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                String title = context.getResources().getString(
                        R.string.PROMPT_TITLE_SELECT_MEDIA_FROM);
                Intent chooser = Intent.createChooser(chooseFromGalleryIntent, title);
                if (takePictureIntent != null) {
                    Intent[] intentArray = {takePictureIntent};
                    // Adding the camera intent as an initial intent puts it beside the gallery
                    // apps in one chooser, so both answers come back under
                    // CHOOSE_PIC_REQUEST_CODE.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                }
                startActivityForResult(chooser, CHOOSE_PIC_REQUEST_CODE);
            }
        };

        if (PLUtil.validateString(account.getProfilePicUrl())) {
            AlertDialog.Builder alertDialogBuilder = PLUtil.getAlertDialogBuilder(this);
            int title;
            // The title differs when the picture can only be changed on this device rather than on
            // the server.
            if (account.canEditProfilePicture()) {
                title = R.string.Edit_profile_picture;
            }
            else {
                title = R.string.Edit_profile_picture_local;
            }
            alertDialogBuilder.setTitle(getString(title)).setItems(options.toArray(new String[] {}),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The choice is matched by its text rather than its position; any
                            // other item means remove.
                            if (options.get(which).equals(getString(R.string.Select_photo_from_gallery))) {
                                PermissionUtil.requestCameraPermission(AccountEdit.this, pickImageRunnable);
                            } else {
                                processImageTask =  new RemoveImageTask().execute();
                            }
                        }
                    }).show();
        } else {
            // Camera permission is requested before the chooser runs, since the chooser may offer
            // the camera.
            PermissionUtil.requestCameraPermission(AccountEdit.this, pickImageRunnable);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is passed to PermissionUtil's shared instance; requestCode is
        // not checked.
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // On cancel loadPicUri is left as it was.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case CHOOSE_PIC_REQUEST_CODE:
            case TAKE_PIC_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A gallery pick returns a content URI in data; a camera capture returns none
                    // and its photo is at loadPicUri.
                    Uri selectedImageUri = data != null ? data.getData() : null;
                    if (selectedImageUri != null) {
                        // The picked content is copied to a temp file, and that copy's URI is what
                        // is kept as pending if the account is not yet loaded.
                        loadPicUri = Files.copyUriToTempFile(selectedImageUri);
                    } else {
                        selectedImageUri = loadPicUri;
                    }
                    // A recreated screen gets the result before its account loads; accountLoaded
                    // then uploads the picture kept in loadPicUri.
                    if (account != null) {
                        addTask(new FetchAndSaveImage().execute(selectedImageUri));
                        // The picture is on its way, so the reload its broadcast causes must not
                        // upload it again.
                        loadPicUri = null;
                    } else {
                        loadPicUri = selectedImageUri;
                    }
                }
                break;
            case ADD_EDIT_DELIVERY_ADDRESS_CODE:
                // After the user adds a new address, delivery settings open automatically, under
                // the same app and permission rules that show that entry.
                if (data.getBooleanExtra("isNewAddress", false)
                        && !PLUtil.isAdminApp() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
                    editDeliverySettings(null);
                }
                break;
        }
    }

    /**
     * Also used as a layout click handler, so view may be null when called directly.
     */
    public void editDeliverySettings(View view) {
        Intent intent = new Intent(AccountEdit.this, UserDeliveryPreferences.class);
        startActivity(intent);
    }

    public void changePassword(View view) {
        // The tag names the fragment in the fragment manager.
        new ChangePasswordDialogFragment().show(getSupportFragmentManager(), "Change Password");
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Edit Account Info";
    }

    /*** AsyncTask ***/

    private class RemoveImageTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
            dlg.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Server-editable pictures are deleted remotely first; a null response counts as
            // failure and leaves the account unchanged.
            if (account.canEditProfilePicture()) {
                if (Api.accountProfilePictureDelete(accountID, new VolleyFuture<>()).getOrNull() == null) {
                    return false;
                }
            } else {
                // A device-only picture is marked as locally saved.
                account.setProfilePictureLocallySaved(true);
            }
            // In both cases the URL is cleared and stored, so accountLoaded later shows the
            // default image.
            account.setProfilePicUrl("");
            DatabaseUtil.update(account);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dlg.dismiss();
            if (success) {
                setProfilePicture(null);
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                // This file sends changeKey 1 after an address deletion, 2 after a picture is
                // saved and 3 after a picture is removed.
                intent.putExtra("changeKey", 3);
                intent.putExtra("accountID", accountID);
                PLUtil.sendBroadcast(intent);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this)
                        .setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            // Clearing the field stops onDestroy from cancelling a finished task.
            processImageTask = null;
        }

    }

    /**
     * Turns a picked URI into a local file named by profilePicUrl, then uploads it or records it
     * as a device-only picture, and stores the account.
     */
    private class FetchAndSaveImage extends AsyncTask<Uri, Void, File> {
        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Saving_in_progress), false);
            dlg.show();
        }

        @Override
        protected File doInBackground(Uri... params) {

            // A null or missing file skips every account change and is returned as-is, so
            // onPostExecute reports an error.
            File file = PLUtil.getFileFromAddImageIntent(AccountEdit.this, params[0], profilePicUrl);
            if (file != null && file.exists()) {
                if (account.canEditProfilePicture()) {
                    VolleyFuture<JSONObject> futureResponse = new VolleyFuture<>();
                    Api.accountProfilePictureUpdate(accountID, file, futureResponse);
                    JSONObject response = futureResponse.getOrNull();
                    if (response != null) {
                        // A response without profilePicURL still counts as success: the account
                        // keeps its old URL but is stored and the file is returned.
                        if (response.has("profilePicURL")) {
                            account.setProfilePicUrl(response.optString("profilePicURL"));
                            account.setProfilePictureLocallySaved(false);
                            // The uploaded file is copied into the cache entry for the new URL; if
                            // the copy fails the original temp file is returned instead.
                            File cachedFile = PLUtil.getCachedFile(response.optString("profilePicURL"));
                            if (PLUtil.copyFile(file, cachedFile)) {
                                file = cachedFile;
                            }
                        }
                    } else {
                        // A null response means the upload failed, so nothing is stored and the
                        // error dialog is shown.
                        return null;
                    }
                } else {
                    account.setProfilePictureLocallySaved(true);
                    // A device-only picture uses the local file name as its URL.
                    account.setProfilePicUrl(profilePicUrl);
                }
                // Runs on the background thread, after every change to the account has been made.
                DatabaseUtil.update(account);
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            dlg.dismiss();
            // The existence check repeats here because null signals failure from every path.
            if (file != null && file.exists()) {
                profileImageView.setImageUrl(account.getProfilePicUrl(),
                        NetworkUtil.getSharedImageLoader());
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                intent.putExtra("changeKey", 2);
                intent.putExtra("accountID", accountID);
                // The saved file travels with the broadcast as a Serializable extra.
                intent.putExtra("img", file);
                PLUtil.sendBroadcast(intent);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, null).show();
            }

        }
    }

    /**
     * Deletes one address on the server, then removes it from the local database and from the list
     * on screen.
     */
    private class DeleteDeliveryAddressTask extends AsyncTask<Long, Void, Boolean> {

        private DeliveryAddress deliveryAddress;
        private ProgressDialog progressDialog;
        private LinearLayout container;
        private View row;

        public DeleteDeliveryAddressTask(DeliveryAddress deliveryAddress, LinearLayout container, View row) {
            this.deliveryAddress = deliveryAddress;
            this.container = container;
            this.row = row;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            VolleyFuture<String> futureResponse = new VolleyFuture<>();
            Api.accountDeliveryAddressDelete(accountID, params[0], futureResponse);
            String response = futureResponse.getOrNull();
            // Any non-null response counts as success; its content is not examined.
            return response != null;
        }

        @Override
        protected void onPostExecute(Boolean isRemoved) {
            progressDialog.dismiss();
            if (isRemoved) {
                // The local delete and the refresh of the account's collection run as one database
                // block, so the account no longer lists the deleted address.
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data data) throws SQLException {
                        data.getDeliveryAddresses().delete(deliveryAddress);
                        account.getDeliveryAddresses().refreshCollection();
                        return null;
                    }
                });
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                intent.putExtra("changeKey", 1);
                intent.putExtra("accountID", accountID);
                PLUtil.sendBroadcast(intent);
                // Removes the row together with one adjacent divider. Example: in [row0, divider,
                // row1, divider, add], deleting row1 at index 2 checks index 1 and removes that
                // divider; deleting row0 at index 0 checks index 0, where the following divider
                // has moved.
                int viewIndex = container.indexOfChild(row);
                container.removeViewAt(viewIndex);
                if (viewIndex != 0) {
                    viewIndex--;
                }
                if (viewIndex < container.getChildCount()
                        && container.getChildAt(viewIndex).getId() == R.id.divider) {
                    container.removeViewAt(viewIndex);
                }
            } else {
                // This dialog has no buttons, and the row stays in place so the user can retry.
                PLUtil.getAlertDialogBuilder(AccountEdit.this)
                        .setMessage("An error occurred deleting your contact information. Please try again.").show();
            }
        }
    }
}
