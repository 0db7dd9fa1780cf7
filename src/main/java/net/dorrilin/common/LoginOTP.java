package net.dorrilin.common;

import android.content.Intent;

import net.dorrilin.common.services.FirebaseMessageServiceBase;

import org.json.JSONObject;

/**
 * The one-time passcode screen, opened by Login with the phone number or email address typed.
 */
public class LoginOTP extends LoginOTPBase {

  /**
   * Called after a passcode sign-in: registers the device for push messages, then opens home in
   * place of the sign-in screens.
   */
  @Override
  protected void setupPushNotifications(JSONObject response) {
    FirebaseMessageServiceBase.setupPushNotifications(this);
    startActivity(new Intent(this, AccountInfo.class).putExtra("accountID", PLUtil.getMyAccountID())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    finish();
  }

  /**
   * Reached when a new code was sent on Resend.
   */
  @Override
  protected void performPasscodeLogin(JSONObject info, String input) {
    PLUtil.setPersonID(info.optString("personId"));
    PLUtil.setPasscodeAuthToken(info.optString("token"));
    PLUtil.setResendOTP(false);
    resetViews();
    showOTPSentDialog();
  }
}
