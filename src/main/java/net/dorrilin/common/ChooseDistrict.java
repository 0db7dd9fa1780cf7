package net.dorrilin.common;

import android.content.Intent;

/**
 * District search; a chosen district's users sign in before they reach home.
 */
public class ChooseDistrict extends ChooseDistrictBase {

  /**
   * Null when the district's settings could not be had (SCHOOL_INFO was not stored), else true:
   * this app needs a signed-in user.
   */
  @Override
  protected Boolean organizationRequiresLogin() {
    // A stale SCHOOL_INFO gives null. Otherwise a login is always needed.
    return PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO) ? null : Boolean.TRUE;
  }

  @Override
  protected void goToHomescreen() {
    // Home is the signed-in user's own account.
    startActivity(new Intent(this, AccountInfo.class).putExtra("accountID", PLUtil.getMyAccountID()));
  }

  @Override
  protected void goToLogin() {
    startActivity(new Intent(this, Login.class));
  }
}
