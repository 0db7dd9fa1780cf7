package net.dorrilin.common;

import android.content.Intent;

import net.dorrilin.common.model.UpgradeManager;

/**
 * The launcher: sets the app up, then opens district choice, sign-in or home.
 */
public class SplashScreen extends SplashScreenBase {

  @Override
  protected void setup() {
    Languages.setup();
    new UpgradeManager().upgrade();
  }

  /**
   * This app shows nothing without a signed-in user.
   */
  @Override
  protected Boolean checkNeedsLogin() {
    return Boolean.TRUE;
  }

  @Override
  protected void goToChooseDistrict() {
    startActivity(new Intent(this, ChooseDistrict.class));
  }

  @Override
  protected void goToLogin() {
    // Here Login is opened straight from the launcher, with "hideBack" set to true.
    startActivity(new Intent(this, Login.class).putExtra("hideBack", true));
  }

  @Override
  protected void goToHomeScreen() {
    // Home is the account screen of the signed-in user (MyAccountID).
    startActivity(new Intent(this, AccountInfo.class).putExtra("accountID", PLUtil.getMyAccountID()));
  }
}
