package net.dorrilin.common;

import android.content.Intent;
import android.view.MenuItem;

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
    // NEW_TASK with CLEAR_TASK empties the back stack, so back from home does not return to the
    // sign-in screens.
    startActivity(new Intent(this, AccountInfo.class).putExtra("accountID", PLUtil.getMyAccountID())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    finish();
  }

  /**
   * The change-district item LoginBase adds (unless hideChangeDistrict): back to the district
   * search in place of the sign-in screens.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_change_district) {
      startActivity(new Intent(this, ChooseDistrict.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Reached when a new code was sent on Resend.
   */
  @Override
  protected void performPasscodeLogin(JSONObject info, String input) {
    // The resent code comes with its own person id and token, which replace those kept by Login.
    PLUtil.setPersonID(info.optString("personId"));
    PLUtil.setPasscodeAuthToken(info.optString("token"));
    // Cleared so the next passcode request is a plain one unless Resend sets the flag again.
    PLUtil.setResendOTP(false);
    resetViews();
    showOTPSentDialog();
  }
}
