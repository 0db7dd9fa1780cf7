/*
 * Sets up the sign-in screen for the district's login field and sends the sign-in button either to
 * a password sign-in or to a passcode request. For a phone or email field, onCreate changes the
 * one input field and hides the password row. The single sign-on options show only when the
 * SamlEnabledCommunity setting is on. An accepted password sign-in opens the user's own account
 * screen. A passcode answer is stored through PLUtil and handed to LoginOTP with the typed text.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Sign-in by the district's login field: username and password, or a phone number or email
 * address that gets a one-time passcode; single sign-on when the district offers it.
 */
public class Login extends LoginBase {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    hideChangeDistrict = getIntent().getBooleanExtra("fromHomeScreen", false);
    loginInputField = (EditText) findViewById(R.id.login_input);
    passwordField = (EditText) findViewById(R.id.password);
    // The base-class names usernameField and loginPasswordField point at these same two views, so
    // both pairs of names reach the typed text.
    usernameField = loginInputField;
    loginPasswordField = passwordField;
    loginBtn = (Button) findViewById(R.id.login_button);
    labelInputField = (TextView) findViewById(R.id.label_input);
    labelCountryCode = (TextView) findViewById(R.id.label_country_code);
    passwordLayout = (LinearLayout) findViewById(R.id.password_layout);
    thirdPartyOptions = (LinearLayout) findViewById(R.id.third_party_options);
    setupHeaderText();

    // getLoginField falls back to USER_NAME, so an unset field keeps the layout's username and
    // password rows.
    String loginField = PLUtil.getLoginField();
    if (loginField.equals(PLUtil.LoginFields.PHONE.name())) {
      labelInputField.setText(R.string.phone_number);
      loginInputField.setInputType(InputType.TYPE_CLASS_PHONE);
      labelCountryCode.setVisibility(View.VISIBLE);
      passwordLayout.setVisibility(View.GONE);
    } else if (loginField.equals(PLUtil.LoginFields.EMAIL.name())) {
      labelInputField.setText(R.string.email_address);
      loginInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      passwordLayout.setVisibility(View.GONE);
    }
    boolean saml = SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false);
    thirdPartyOptions.setVisibility(saml ? View.VISIBLE : View.GONE);
  }

  /**
   * The sign-in button: a password sign-in for usernames, else a passcode request.
   */
  public void login(View v) {
    if (PLUtil.getLoginField().equals(PLUtil.LoginFields.USER_NAME.name())) {
      attemptLogin(v);
    } else {
      // The input is trimmed so that spaces around a phone number or address are not sent.
      attemptOTPRequest(loginInputField.getText().toString().trim());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_change_district) {
      startActivity(new Intent(this, ChooseDistrict.class));
      // Finishing here means the district search replaces this screen instead of stacking on it.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected String processSuccessfulLogin(JSONObject userData) {
    String error = super.processSuccessfulLogin(userData);
    // A null error means the sign-in was accepted; finishing keeps Back from returning here.
    if (error == null) {
      startActivity(new Intent(this, AccountInfo.class).putExtra("accountID", PLUtil.getMyAccountID()));
      finish();
    }
    return error;
  }

  /**
   * Keeps what VERIFY_OTP sends (the person id, and the passcode token for its Authorization
   * header), then opens the passcode screen.
   */
  @Override
  protected void performPasscodeLogin(JSONObject info, String input) {
    // optString gives "" for a missing key, which the PLUtil getters also treat as none.
    PLUtil.setPersonID(info.optString("personId"));
    PLUtil.setPasscodeAuthToken(info.optString("token"));
    // Passing fromHomeScreen on lets the passcode screen keep this screen's hideChangeDistrict
    // choice.
    startActivity(new Intent(this, LoginOTP.class).putExtra("inputText", input)
      .putExtra("fromHomeScreen", hideChangeDistrict));
  }
}
