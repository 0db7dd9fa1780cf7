/*
 * Base screen for the sign-in flows that subclasses build on: it holds the input fields, one
 * shared progress dialog and three AsyncTasks that run requests off the main thread. Username and
 * password go through attemptLogin or attemptNewLogin to BasicLoginTask. Single sign-on starts
 * SamlAuth for a result and, on success, GetUserData fetches the signed-in user. A single input
 * goes through attemptOTPRequest to OTPRequestTask, whose response processInputValidation routes
 * by account count, one account reaching the subclass's performPasscodeLogin. User data from both
 * login tasks passes through processSuccessfulLogin, which stores account, token, permissions,
 * reach URL and roles, then broadcasts the login.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;

import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginBase extends PLActivity {

	/**
	 * Identifies the SamlAuth result in onActivityResult.
	 */
	public static final int REQUEST_CODE_SAML_AUTH = 100;

	/**
	 * processSuccessfulLogin touches passwordField and loginPasswordField when the login field is
	 * USER_NAME, and attemptLogin reads usernameField and passwordField, so subclasses must assign
	 * them before these run.
	 */
	protected EditText passwordField, usernameField, loginInputField, loginPasswordField;
	protected Button loginBtn;
	protected ProgressDialog loadingDialog;
	protected TextView labelInputField;
	protected TextView labelCountryCode;
	protected LinearLayout passwordLayout;
	protected LinearLayout thirdPartyOptions;
	protected BasicLoginTask basicLoginTask;

	/**
	 * Read when the options menu is built, so subclasses must set it before that happens.
	 */
	protected boolean hideChangeDistrict;

	protected OTPRequestTask otpRequestTask;

	protected String mType;
	protected boolean isReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getBooleanExtra("hideBack", false)) {
			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(false);
				bar.setHomeButtonEnabled(false);
			}
		}
		// One dialog instance serves all three tasks; each installs its own cancel listener in
		// onPreExecute and removes it when finished.
		loadingDialog = PLUtil.getProgressDialog(this, getString(R.string.logging_in), true);
	}

	@Override
	protected void onDestroy() {
		// Only a running login task is cancelled, without interrupting its request; AsyncTask then
		// skips its onPostExecute, so nothing touches the destroyed screen.
		if (basicLoginTask != null && basicLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			basicLoginTask.cancel(false);
		}
		if (loadingDialog != null) {
			loadingDialog.setOnCancelListener(null);
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!hideChangeDistrict) {
			MenuItem item = menu.add(0, R.id.menu_change_district, 0, R.string.change_district);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SAML_AUTH:
				if (resultCode == Activity.RESULT_OK) {
					// Any other result, such as the user backing out of SamlAuth, leaves the login
					// screen unchanged.
					new GetUserData().execute();
				}
				break;
		}
	}

	protected void setupHeaderText() {
		if (PLUtil.validateString(PLUtil.getOrgName())) {
			((TextView) findViewById(R.id.school_name)).setText(PLUtil.getOrgName());
		}
	}

	public void attemptLogin(View v) {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		if (PLUtil.validateString(username) && PLUtil.validateString(password)) {
			// Cancelling the earlier task keeps its result from being handled: its onPostExecute
			// is skipped and its isCancelled check stops it storing the login ID.
			if (basicLoginTask != null) {
				basicLoginTask.cancel(false);
			}
			basicLoginTask = new BasicLoginTask();
			basicLoginTask.execute(username, password);
		} else {
			showErrorDialog(getString(R.string.Please_provide_login_info));
		}
	}

	/**
	 * Same as attemptLogin, but with credentials supplied by the caller instead of read from the
	 * fields.
	 */
	public void attemptNewLogin(String username, String password) {
		if (PLUtil.validateString(username) && PLUtil.validateString(password)) {
			if (basicLoginTask != null) {
				basicLoginTask.cancel(false);
			}
			basicLoginTask = new BasicLoginTask();
			basicLoginTask.execute(username, password);
		} else {
			showErrorDialog(getString(R.string.Please_provide_login_info));
		}
	}

	/**
	 * Holds the input so processInputValidation can hand the same value to performPasscodeLogin;
	 * each new request overwrites it.
	 */
	private String mInput;
	protected void attemptOTPRequest(String input) {
		if (PLUtil.validateString(input)) {
			mInput = input;
			// The pending OTP flag is set before the task starts and cleared in
			// OTPRequestTask.onPostExecute.
			PLUtil.setOTPRequest(true);
			if (otpRequestTask != null) {
				otpRequestTask.cancel(false);
			}
			otpRequestTask = new OTPRequestTask();
			otpRequestTask.execute(input);
		} else {
			showErrorDialog("Please provide valid input");
		}
	}

	public void samlLogin(View v) {
		PLUtil.analyticsSendView("Login - Saml");
		Intent intent = new Intent(this, SamlAuth.class);
		intent.putExtra("title", SettingsManager.getString(Setting.SamlSsoLabel, "Single Sign-On"));
		startActivityForResult(intent, REQUEST_CODE_SAML_AUTH);
	}

	/**
	 * Dismisses the loading dialog first so the error is not left behind it.
	 */
	protected void showErrorDialog(String message) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
				.setMessage(message).setNegativeButton(android.R.string.ok, null).show();
	}

	/**
	 * Returns null, which callers treat as no error; an override may return a message to have it
	 * shown. Account ID, token, permissions and roles are stored before the broadcast so receivers
	 * see them.
	 */
	protected String processSuccessfulLogin(JSONObject userData) {
		PLUtil.setMyAccountID(userData.optInt("accountID"));
		if (userData.has("token")) {
			PLUtil.setAuthToken(userData.optString("token"));
		}
		PLUtil.addPermissionsFromJson(userData);
		validateReachUrl(userData);
		SettingsManager.setStringList(Setting.RoleTypes, PLUtil.stringListFromJSONArray(userData.optJSONArray("roleTypes")));
		// Keyboard handling runs only in username mode, where both password fields must exist.
		if (PLUtil.getLoginField().equals(PLUtil.LoginFields.USER_NAME.name())) {
			passwordField.clearFocus();
			loginPasswordField.clearFocus();
			PLUtil.updateKeyboardVisibility(passwordField);
			PLUtil.updateKeyboardVisibility(loginPasswordField);
		}

		PLUtil.sendBroadcast("BROADCAST_LOG_IN");
		return null;
	}

	protected abstract void performPasscodeLogin(JSONObject info, String input);

	/**
	 * Acts only on a "validated_response" carrying "numberOfAccounts": 1 logs in with mInput, 0
	 * shows the no-account dialog, any other count shows the several-accounts message for phone or
	 * email and an empty message for other login fields. Otherwise it does nothing.
	 */
	private void processInputValidation(JSONObject inputJSON) {
		if (inputJSON.has("validated_response")) {
			try {
				JSONObject validationReponse = inputJSON.getJSONObject("validated_response");
				if (validationReponse.has("numberOfAccounts")) {
					int numAccounts = validationReponse.getInt("numberOfAccounts");
					switch (numAccounts) {
						case 1:
							performPasscodeLogin(validationReponse, mInput);
							break;
						case 0:
							showDialog(getString(R.string.No_Account_Found_Title), getString(R.string.No_Account_Found_Message), getString(R.string.close));
							break;
						default:
							String message = "";
							if (PLUtil.getLoginField().equals(PLUtil.LoginFields.PHONE.name())) {
								message = getString(R.string.Several_Accounts_Phone);
							} else if (PLUtil.getLoginField().equals(PLUtil.LoginFields.EMAIL.name())) {
								message = getString(R.string.Several_Accounts_Email);
							}
							showDialog(getString(R.string.Can_Not_Sign_In), message, getString(R.string.close));
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void showDialog(String title, String message, String confirm) {
		PLUtil.getAlertDialogBuilder(this).setTitle(title).setMessage(message).setNeutralButton(confirm, null).show();
	}

	/**
	 * Only a non-empty "reachUrl" replaces the stored domain; a missing or empty one leaves the
	 * previous value.
	 */
	protected static void validateReachUrl(JSONObject userData) {
		String url = userData.optString("reachUrl");
		if (PLUtil.validateString(url)) {
			PLUtil.setReachDomainUrl(url);
		}
	}

	protected class BasicLoginTask extends AsyncTask<String, Void, Object> {
		@Override
		protected void onPreExecute() {
			// Cancelling the dialog cancels the task without interrupting it, so its onPostExecute
			// is skipped.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BasicLoginTask.this.cancel(false);
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... args) {
			// Builds flagged is_mcs first check that the virtual host is reachable and refresh the
			// anonymous organization info before the user request.
			if (PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs)) {
				if (!PLUtil.isHostReachable(PLUtil.getVirtualHost())) {
					return "Unable to contact virtual host. Please check the host and try again.";
				}
				Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull());
			}
			try {
				// get() blocks this worker thread; an AuthFailureError wrapped in the
				// ExecutionException yields the invalid-login message, while other failures and a
				// cancelled task fall through to the generic loading error.
				JSONObject userData = Api.UserGet(args[0], args[1], new VolleyFuture<JSONObject>()).get();
				if (!isCancelled()) {
					PLUtil.setLoginID(args[0]);
					return userData;
				}
			} catch (InterruptedException | ExecutionException e) {
				if (e.getCause() instanceof AuthFailureError) {
					return getString(R.string.invalid_login_info);
				}
			}
			return getString(R.string.loading_error);
		}

		@Override
		protected void onPostExecute(Object userData) {
			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String error;
			if (userData == null) {
				error = getString(R.string.loading_error);
			} else if (userData instanceof String) {
				error = (String) userData;
			} else {
				// A String result is the error text itself; a JSON result goes to
				// processSuccessfulLogin, whose non-null return is shown as an error.
				error = processSuccessfulLogin((JSONObject) userData);
			}
			if (error != null) {
				showErrorDialog(error);
			}
		}
	}

	public class GetUserData extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling here clears the token and login ID and interrupts the request, so
					// no partial sign-in is kept.
					PLUtil.setAuthToken(null);
					PLUtil.setLoginID(null);
					GetUserData.this.cancel(true);
					dialog.dismiss();
				}
			});
			// The dialog may already be showing, so it is shown only when it is not.
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return Api.UserGet(new VolleyFuture<JSONObject>()).getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject userData) {
			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String error = null;
			if (userData != null) {
				error = processSuccessfulLogin(userData);
			} else {
				error = getString(R.string.loading_error);
			}
			// The sign-in completes even if the screen was destroyed meanwhile; only the error
			// dialog needs a live screen.
			if (PLUtil.validateString(error) && !isDestroyed()) {
				showErrorDialog(error);
			}
		}
	}

	public class OTPRequestTask extends AsyncTask<String, Void, Object> {

		protected OTPRequestTask() {
		}

		@Override
		protected void onPreExecute() {

			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					OTPRequestTask.this.cancel(false);
				}
			});

			loadingDialog.setMessage("Validating ... ");
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... args) {

			// Unlike BasicLoginTask, this path always checks the virtual host, not only in is_mcs
			// builds.
			String virtualHost = PLUtil.getVirtualHost();
			if (!PLUtil.isHostReachable(virtualHost)) {
				return "Unable to contact virtual host. Please check the host and try again.";
			}

			try {
				// The login ID is stored before the request, whatever its outcome.
				PLUtil.setLoginID(args[0]);

				JSONObject loginInfo = Api.RequestOTPInfo(args[0], new VolleyFuture<JSONObject>()).getOrNull();
				if (loginInfo == null) {
					return getString(R.string.loading_error);
				}
				return loginInfo;
			} catch (Exception e) {
				// Only an AuthFailureError cause gets the invalid-login message; any other
				// exception gives the generic loading error.
				if (e.getCause() instanceof AuthFailureError) {
					return getString(R.string.invalid_login_info);
				}
			}
			return getString(R.string.loading_error);
		}

		@Override
		protected void onPostExecute(Object info) {
			// The pending OTP flag set in attemptOTPRequest is cleared whatever the outcome; a
			// screen destroyed meanwhile shows nothing.
			PLUtil.setOTPRequest(false);
			if (isDestroyed()) {
				return;
			}
			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String error = null;

			if (info == null) {
				error = getString(R.string.loading_error);
			} else if (info instanceof String) {
				error = (String) info;
			} else {
				// processInputValidation shows its own dialogs, so error stays null on this path.
				processInputValidation((JSONObject) info);
			}

			if (error != null) {
				showErrorDialog(error);
			}
		}
	}
	/**
	 * Screen title reported to analytics.
	 */
	@Override
	protected String getAnalyticsViewTitle() {
		return "Login";
	}
}
