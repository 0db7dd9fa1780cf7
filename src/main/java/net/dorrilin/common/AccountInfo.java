/*
 * Builds an account's home screen once the account has loaded: header views for the name, title
 * and picture, then a column of one-line rows. Each row opens a screen, an app or a link, or does
 * nothing. With the "inDirectory" extra it instead hands the account id to OrganizationAccountInfo
 * and finishes. A receiver for the account-changed broadcast is registered in onCreate and removed
 * in onDestroy.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.Map;

import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.common.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home: an account's name, picture and title, a row for each of its screens that the account
 * offers, its relationships and its organizations. Opened with "accountID"; "inDirectory" shows
 * the person's directory card.
 */
public class AccountInfo extends PLAccountActivity {

  private final AccountChangedReceiver accountChangedReceiver = new AccountChangedReceiver();

  private LinearLayout rows;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The redirect finishes before any content view is set or the receiver is registered.
    if (getIntent().getBooleanExtra("inDirectory", false)) {
      startActivity(new Intent(this, OrganizationAccountInfo.class).putExtra("id", accountID));
      finish();
      return;
    }
    setContentView(R.layout.account_info);
    rows = (LinearLayout) findViewById(R.id.rows);
    PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
  }

  @Override
  protected void onDestroy() {
    PLUtil.unregisterReceiver(accountChangedReceiver);
    super.onDestroy();
  }

  /**
   * A finishing activity, such as one redirected above, skips the base class's account load.
   */
  @Override
  protected void loadAccount() {
    if (!isFinishing()) {
      super.loadAccount();
    }
  }

  @Override
  protected void accountLoaded() {
    setTitle(account.getName());
    ((TextView) findViewById(R.id.name)).setText(account.getName());
    ((TextView) findViewById(R.id.title)).setText(account.getTitle());
    NetworkImageView profileImage = (NetworkImageView) findViewById(R.id.profileImage);
    profileImage.setDefaultImageResId(R.drawable.account_default_full);
    // An invalid picture URL becomes null, so the default image set just above is shown.
    profileImage.setImageUrl(PLUtil.validateString(account.getProfilePicUrl()) ? account.getProfilePicUrl() : null,
      NetworkUtil.getSharedImageLoader());

    // The rows are rebuilt from scratch, so a repeated load does not append a second set.
    rows.removeAllViews();
    if (account.canViewClasses()) {
      addRow(getString(R.string.Classes), getAccountIntent(AccountClasses.class)
        .putExtra("showStandards", account.getInfoDict().optBoolean("showStandards")));
    }
    for (Map<String, String> library : account.getLibraryInfoList()) {
      // orgID must be a decimal integer string, or parseInt throws NumberFormatException; "app" is
      // added only when the library map has it.
      Intent intent = getAccountIntent(Library.class).putExtra("orgID", Integer.parseInt(library.get("orgID")))
        .putExtra("url", library.get("url")).putExtra("balance", library.get("balance"));
      if (library.containsKey("app")) {
        intent.putExtra("app", library.get("app"));
      }
      addRow(getString(R.string.Library), intent);
    }
    if (!account.getBusRoutes().isEmpty()) {
      // The routes travel in the extra as one JSON array string.
      addRow(getString(R.string.Bus_Routes), new Intent(this, AccountBusRoutes.class)
        .putExtra("busRoutes", new JSONArray(account.getBusRoutes()).toString()));
    }
    for (Map<String, String> cafeteria : account.getCafeteriaInfoList()) {
      // The lookup gives a JSONObject for an external app, a String URL, or null, and null leaves
      // out that cafeteria's row.
      final Object appOrUrl = account.getCafeteriaAppOrUrl(Integer.parseInt(cafeteria.get("orgID")));
      if (appOrUrl != null) {
        addRow(getString(R.string.Cafeteria), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (appOrUrl instanceof JSONObject) {
              ExternalApp.launch((JSONObject) appOrUrl, AccountInfo.this);
            } else {
              startActivity(new Intent(AccountInfo.this, CustomLink.class).putExtra("url", (String) appOrUrl));
            }
          }
        });
      }
    }
    // Only the signed-in user's own account gets the edit row.
    if (isMyAccount) {
      addRow(getString(R.string.Edit_Account), getAccountIntent(AccountEdit.class));
    }
    for (Relationship relationship : account.getRelationships()) {
      // A relationship that is not viewable gets a row with a null listener, so tapping it opens
      // nothing.
      addRow(relationship.getRelativeName(), relationship.isViewable()
        ? new Intent(this, AccountInfo.class).putExtra("accountID", relationship.getRelativeAccountID()) : null);
    }
    for (Map<String, String> org : account.getOrganizations()) {
      addRow(org.get("name"), new Intent(this, OrganizationInfo.class).putExtra("orgID", Integer.parseInt(org.get("id"))));
    }
    showContentChild();
  }

  private void addRow(String text, final Intent intent) {
    // A null intent stays a null listener, rather than becoming a listener that starts nothing.
    addRow(text, intent == null ? null : new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(intent);
      }
    });
  }

  private void addRow(String text, View.OnClickListener listener) {
    // Inflated with rows as parent to get its layout params but not attached; addView then
    // attaches it in call order.
    TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.new_list_row_oneline, rows, false);
    row.setText(text);
    row.setOnClickListener(listener);
    rows.addView(row);
  }

  @Override
  protected String getAnalyticsViewTitle() {
    return "Account Info";
  }
}
