package net.dorrilin.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.util.NetworkUtil;

/**
 * Base of the screens of one account, opened with the "accountID" extra (the signed-in user's own
 * account without it). Loads the account, then calls {@link #accountLoaded()}.
 */
public abstract class PLAccountActivity extends PLActivity {

  protected int accountID;

  protected Account account;

  protected boolean isMyAccount;

  /**
   * Children: 0 content, 1 loading, 2 empty or error.
   */
  protected ViewFlipper viewFlipper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without the extra the screen shows the signed-in user's own account; when signed out that id
    // is 0.
    accountID = getIntent().getIntExtra("accountID", PLUtil.getMyAccountID());
    // Also true when signed out and no id was passed, since both sides are then 0.
    isMyAccount = accountID == PLUtil.getMyAccountID();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // onPostCreate runs after the subclass's onCreate, so a flipper set there is kept and
    // R.id.flipper is looked up only otherwise; a layout without one leaves it null, which the
    // show methods allow.
    if (viewFlipper == null) {
      viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
    }
    loadAccount();
  }

  protected void loadAccount() {
    showLoadingChild();
    Account.loadAccountWithCompletion(accountID, new PLUtil.Callback<Account>() {
      @Override
      public void onSuccess(Account result) {
        // A result arriving after the screen started closing is dropped, so the views of a
        // finishing screen are not touched.
        if (isFinishing()) {
          return;
        }
        if (result == null) {
          String msg = getString(R.string.unable_to_retrieve, "account information");
          // The error child is used only when the flipper has a third child; otherwise the message
          // goes through showError.
          if (viewFlipper != null && viewFlipper.getChildCount() > 2) {
            setEmptyText(msg);
            viewFlipper.setDisplayedChild(2);
          } else {
            showError(msg);
          }
          return;
        }
        // The account is stored before accountLoaded so subclasses can read it there.
        account = result;
        showContentChild();
        accountLoaded();
      }
    });
  }

  /**
   * Called on the main thread each time the account has been loaded (the content child then
   * showing) or changed.
   */
  protected void accountLoaded() {
  }

  public Intent getAccountIntent(Class<? extends Activity> activityClass) {
    return new Intent(this, activityClass).putExtra("accountID", accountID);
  }

  public void showLoadingChild() {
    if (viewFlipper != null) {
      viewFlipper.setDisplayedChild(1);
    }
  }

  public void showContentChild() {
    if (viewFlipper != null) {
      viewFlipper.setDisplayedChild(0);
    }
  }

  /**
   * Shows the picture in the profileImage view; null shows the default picture. The picture
   * becomes the view's default image, which its later layout passes keep.
   */
  protected void setProfilePicture(File picture) {
    View view = findViewById(R.id.profileImage);
    if (view instanceof NetworkImageView) {
      NetworkImageView image = (NetworkImageView) view;
      if (picture != null) {
        image.setDefaultImageBitmap(BitmapFactory.decodeFile(picture.getPath()));
      } else {
        image.setDefaultImageResId(R.drawable.account_default_full);
      }
      // A null URL makes the view show its default image, which was just set above.
      image.setImageUrl(null, NetworkUtil.getSharedImageLoader());
    }
  }

  /**
   * Refreshes the screen from the database when BROADCAST_ACCOUNT_CHANGED names this account.
   */
  public class AccountChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast without the extra reads as 0, so it only matches a screen whose accountID is
      // 0.
      if (intent.getIntExtra("accountID", 0) != accountID) {
        return;
      }
      // The database row replaces the copy in memory; with no row the screen keeps the account it
      // has.
      Account changed = DatabaseUtil.queryForId(Account.class, accountID);
      if (changed != null) {
        account = changed;
        accountLoaded();
      }
      // The picture is applied even when the account row was missing.
      File img = (File) intent.getSerializableExtra("img");
      if (img != null) {
        setProfilePicture(img);
      }
    }
  }
}
