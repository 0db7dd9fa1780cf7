/*
 * Shows the details of one school or business: name with tags, description, status, contact
 * fields, extra directory rows, and the directory's role groups and VIP accounts. The organization
 * comes from the "org" intent extra or, failing that, from the database by ID. When neither has
 * it, a full organization load runs and its result arrives in organizationsLoaded. Once an org is
 * known, setupPage runs directly or, when a directory ID was given, after loadDirectory hands the
 * directory to directoryLoaded. The refresh menu item and ORGS_UPDATED broadcasts fetch fresh data
 * and render again.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * School or business information.
 */
public class OrganizationInfo extends PLActivity {
  /**
   * Read from the intent once in onCreate; it picks which of the two paths refreshOrgs takes.
   */
  private boolean       isBusiness;
  /**
   * The organization being shown; null until the intent, the database or a finished load provides
   * one. setupPage and every public click handler except viewVip dereference it.
   */
  private Organization  org;
  /**
   * Set only by directoryLoaded; while it is null, setupPage leaves the account group untouched.
   */
  private Directory   directory;
  /**
   * Used for the database lookup, the business API call and the directory's role-group and VIP
   * filtering.
   */
  private int         orgID;
  /**
   * 0 means no directory, so the page renders without calling loadDirectory.
   */
  private int         directoryID;
  /**
   * Created in onCreateOptionsMenu; refreshOrgs swaps in a spinner layout and each completion path
   * clears it.
   */
  private MenuItem    refreshItem;

  // Save whether the activity is onscreen
  public static boolean isOnScreen;
  
  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  private OrganizationsChangedReceiver mBroadcastReceiver;

  /**
   * These View-taking handlers act on the org currently shown, so org must be non-null by the time
   * they run.
   */
  public void callPhone(View v) {
    PLUtil.callPhone(org.getPhone(), OrganizationInfo.this);
  }
  
  @Override
  protected void directoryLoaded(final Directory directory) {
    // The directory arrives after org is known, so setupPage can now add the role groups and VIPs.
    this.directory = directory;

    setupPage();
  }

  @Override
  protected String getAnalyticsViewTitle() {
    // Business pages are reported under a different title, read from the same isBusiness extra as
    // the field.
    String title = "Directory - Organization Info";
    if (getIntent().getBooleanExtra("isBusiness", false)) {
      title = "Place Info";
    }
    return title;
  }
  
  private void initOrg(boolean forceUpdate) {
    // An org the database lacks (a business, or one passed in) keeps the one already shown.
    Organization stored = DatabaseUtil.queryForId(Organization.class, orgID);
    if (stored != null) {
      org = stored;
    }
    
    // Only the call from onCreate forces a load. organizationsLoaded calls back with false, so an
    // ID that is still unknown ends in an error instead of another load.
    if (forceUpdate && org == null) {
      Organization.loadOrganizationsWithCompletion("OrganizationInfo",this);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String title = getIntent().getStringExtra("title");
    // Only a missing or invalid title extra replaces the activity title with the generic
    // placeholder.
    if (!PLUtil.validateString(title)) {
      setTitle(getString(R.string.placeholder_info, PLUtil.getOrgLabel(false)));
    }

    setContentView(R.layout.organization_info);

    org = (Organization) getIntent().getSerializableExtra("org");
    // Example: an "org" extra with ID 42 and no "orgID" extra gives orgID 42; with neither extra,
    // orgID is 0.
    orgID = getIntent().getIntExtra("orgID", org != null ? org.getId() : 0);
    isBusiness = getIntent().getBooleanExtra("isBusiness", false);
    directoryID = getIntent().getIntExtra("directoryID", 0);
    
    // With no org passed in, the database is tried first; if that also misses, a load starts and
    // the page waits for organizationsLoaded.
    if (org == null) {
      initOrg(true);
    }
    
    // Checked again because initOrg may have filled org from the database synchronously.
    if (org != null) {
      if (directoryID != 0) {
        loadDirectory(directoryID);
      } else {
        setupPage();
      }
    }

    // The receiver restarts the same organization load whenever an ORGS_UPDATED broadcast arrives.
    mBroadcastReceiver = new OrganizationsChangedReceiver();
    PLUtil.registerReceiver(mBroadcastReceiver, "ORGS_UPDATED");
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    refreshItem = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.Refresh);
    refreshItem.setIcon(R.drawable.ic_menu_refresh)
               .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }
  
  @Override
  protected void onDestroy() {
    // Drops the load callback registered under the tag that every load call here uses, before the
    // receiver is removed.
    Organization.cancelOrgLoadedCallback("OrganizationInfo");
    PLUtil.unregisterReceiver(mBroadcastReceiver);
    
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_refresh) {
      refreshOrgs();
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Static, so it reflects the last OrganizationInfo instance to pause or resume rather than one
    // specific activity.
    isOnScreen = false;
    
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    isOnScreen = true;
  }
  
  @Override
  public void organizationsLoaded(List<Organization> orgList) {
    // The menu may not exist yet when a load started from onCreate finishes.
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    
    // Reloads from the database that the finished load just filled; org is still null if the ID
    // is unknown and nothing was shown, which is reported instead of a page.
    initOrg(false);
    
    // No org from the intent, the database or the load, so an error is shown in place of the page.
    if (org == null) {
      showError(getString(R.string.unable_to_retrieve, "organization information"));
    } else if (directoryID != 0) {
      loadDirectory(directoryID);
    } else {
      setupPage();
    }
  }
  
  private void refreshOrgs() {
    // refreshItem is set here because this method is only reached from that item's own click.
    refreshItem.setActionView(R.layout.abs_refresh);
    
    if (isBusiness) {
      // Businesses are fetched one at a time from the API and rendered directly, without the
      // database or organizationsLoaded.
      Api.BusinessGet(orgID, new VolleyListener<JSONObject>(this) {
        @Override
        public void onErrorResponse(VolleyError error) {
          super.onErrorResponse(error);
          // Both outcomes clear the spinner; on error, org keeps its previous value and the page
          // is not redrawn.
          refreshItem.setActionView(null);
        }

        @Override
        public void onResponse(JSONObject response) {
          super.onResponse(response);
          refreshItem.setActionView(null);
          
          // The response replaces org wholesale; a non-blank imageURL field is then applied as its
          // image.
          org = new Organization(response);
          if (PLUtil.validateString(response.optString("imageURL"))) {
            org.setImage(response.optString("imageURL"));
          }
          
          setupPage();
        }
      });
    } else {
      // Schools go through the shared load: the SCHOOLS update time is cleared first, and the
      // result arrives in organizationsLoaded.
      PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);
      Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
    }
  }

  public void sendEmail(View v) {
    PLUtil.sendEmail(org.getEmail(), this);
  }

  /**
   * Rebuilds the whole page from org and directory. visibleItems records whether any section is
   * shown, so the empty view can be toggled at the end.
   */
  private void setupPage() {
    boolean visibleItems = false;
	  
    // Every render path passes through here, so the loading indicator is hidden before the views
    // are filled.
    showLoading(false);

    NetworkImageView orgImage = (NetworkImageView) findViewById(R.id.organization_image);
    orgImage.setDefaultImageResId(R.drawable.organization_default);
    orgImage.setErrorImageResId(R.drawable.organization_default);
    // Without a usable URL, setImageUrl is never called and the default image stays.
    if (PLUtil.validateString(org.getImage())) {
      orgImage.setImageUrl(org.getImage(), NetworkUtil.getSharedImageLoader());
    }

    
    // Tags are stored as a JSON array string. For example, ["Public","K-8"] becomes a second line
    // "Public, K-8" under the name, and a parse failure falls back to the name alone.
    if (PLUtil.validateString(org.getTags())) {
      try {
        JSONArray tags = new JSONArray(org.getTags());
        List<String> tagList = new ArrayList<>();
        
        for (int i = 0; i < tags.length(); i++) {
          tagList.add(tags.getString(i));
        }
        
        ((TextView) findViewById(R.id.organization_name)).setText(PLUtil.apply2LineStyle(org.getName(), Joiner.on(", ").join(tagList)));
      } catch (JSONException e) {
        ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
        PLLog.printStackTrace(e);
      }
    } else {
      ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
    }

    // Read again from the intent, shadowing the field; the Facebook row is shown only for
    // businesses.
    final boolean isBusiness = getIntent().getBooleanExtra("isBusiness", false);

    // Organization description
    if (PLUtil.validateString(org.getDescription())) {
      // The description is HTML
      ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(org.getDescription()));
      findViewById(R.id.description).setVisibility(View.VISIBLE);
		  visibleItems = true;
	  } else {
		  findViewById(R.id.description).setVisibility(View.GONE);
	  }

    // Organization status
    if (PLUtil.validateString(org.getStatusName())) {
      ((TextView) findViewById(R.id.status)).setText(org.getStatusText());
      findViewById(R.id.status_group).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.status_group).setVisibility(View.GONE);
    }

    // Organization phone number
    if (PLUtil.validateString(org.getPhone())) {
      ((TextView) findViewById(R.id.organization_phone)).setText(org.getPhone());
      findViewById(R.id.phone_group).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.phone_group).setVisibility(View.GONE);
    }

    // Organization email
    if (PLUtil.validateString(org.getEmail())) {
      ((TextView) findViewById(R.id.organization_email)).setText(org.getEmail());
      findViewById(R.id.email_group).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.email_group).setVisibility(View.GONE);
    }

    // Organization website
    if (PLUtil.validateString(org.getUrl())) {
      ((TextView) findViewById(R.id.organization_url)).setText(org.getUrl());
      findViewById(R.id.website_group).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.website_group).setVisibility(View.GONE);
    }

    // Organization Address
    if (PLUtil.validateString(org.getAddress(false))) {
      ((TextView) findViewById(R.id.organization_address)).setText(org.getAddress(false));
      findViewById(R.id.address_group).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.address_group).setVisibility(View.GONE);
    }

    // Facebook info
    if (isBusiness && PLUtil.validateString(org.getFacebookUrl())) {
      ((TextView) findViewById(R.id.facebookUrl)).setText(org.getFacebookUrl());
      findViewById(R.id.facebookGroup).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.facebookGroup).setVisibility(View.GONE);
    }

    // Organization Fax
    if (PLUtil.validateString(org.getFax())) {
      ((TextView) findViewById(R.id.organizationFax)).setText(org.getFax());
      findViewById(R.id.faxGroup).setVisibility(View.VISIBLE);
      visibleItems = true;
    } else {
      findViewById(R.id.faxGroup).setVisibility(View.GONE);
    }


    // Each object in the org's directory-info array adds a header label and a value row, and
    // entries that are not objects are skipped. removeAllViews first keeps repeated renders from
    // stacking rows. These rows do not set visibleItems.
    JSONArray directoryRows = org.getDirectoryInfo();
    if (directoryRows != null) {
      final ViewGroup list = (ViewGroup) findViewById(R.id.directoryInfoGroup);
      list.removeAllViews();
      final LayoutInflater inflater = LayoutInflater.from(list.getContext());
      for (int i = 0; i < directoryRows.length(); i++) {
        final JSONObject row = directoryRows.optJSONObject(i);
        if (row == null) {
          continue;
        }
        final TextView label;
        final TextView value;
        final String type = row.optString("type");
        final String labelText = row.optString("label");
        final String valueText = row.optString("value");
        label = (TextView) inflater.inflate(R.layout.new_list_header_light, list, false);
        // ADDRESS values get the wrapping layout; every other type gets a single line.
        value = (TextView) inflater.inflate(type.equals("ADDRESS")
            ? R.layout.new_list_row_wrap : R.layout.new_list_row_oneline, list, false);

        label.setText(row.optString("label"));
        value.setText(valueText);
        value.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The click action follows the row's type; any other type, including a missing one,
            // does nothing.
            switch (type) {
              case "ADDRESS":
                PLUtil.viewAddress(valueText, labelText, OrganizationInfo.this);
                break;
              case "URL":
                PLUtil.visitWebsite(valueText, OrganizationInfo.this);
                break;
              case "EMAIL":
                PLUtil.sendEmail(valueText, OrganizationInfo.this);
                break;
              case "PHONE":
                PLUtil.callPhone(valueText, OrganizationInfo.this);
                break;
              case "EXTERNAL_APP":
                String appID = row.optString("externalApp");
                if (appID != null) {
                  ExternalApp.launch(appID, OrganizationInfo.this);
                }
                break;
            }
          }
        });

        list.addView(label);
        list.addView(value);
      }
    }


    /*
     * Directory information
     */
    if (directory != null) { // Directory info
      // Role groups and VIPs come from the loaded directory, filtered to this orgID.
      ViewGroup list = (ViewGroup) findViewById(R.id.accountGroup);
      list.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(list.getContext());
      List<JSONObject> roleGroups = directory.getRoleGroups(orgID);
      List<JSONObject> vips = directory.getVips(orgID);
      // A divider is inflated after each added row and attached before the next one, so dividers
      // appear only between rows. A fresh view is inflated each time because a view can have only
      // one parent.
      View divider = null;

      if (!roleGroups.isEmpty()) {
        visibleItems = true;

        for (int i = 0; i < roleGroups.size(); i++) {
          // index is the position in the full role-group list, nulls included, and the account
          // list receives it as roleGroupIndex.
          final int index = i;
          JSONObject roleGroup = roleGroups.get(i);
          if (roleGroup == null) {
            continue;
          }

          if (divider != null) {
            list.addView(divider);
          }


          TextView button = (TextView) inflater.inflate(R.layout.new_list_row_oneline, list, false);
          button.setText(roleGroup.optString("name"));
          button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Intent intent = new Intent(OrganizationInfo.this,
                                         OrganizationAccountList.class);
              intent.putExtra("orgID", org.getId());
              intent.putExtra("directoryID", directoryID);
              intent.putExtra("roleGroupIndex", index);
              intent.putExtra("title", roleGroup.optString("name"));
              startActivity(intent);
            }
          });
          list.addView(button);

          divider = inflater.inflate(R.layout.list_divider_manual, list, false);
        }
      }

      if (!vips.isEmpty()) {
        visibleItems = true;

        // Guarantees a divider between the last role group and the first VIP, even when every
        // role-group entry was null.
        if (!roleGroups.isEmpty()) {
          divider = inflater.inflate(R.layout.list_divider_manual, list, false);
        }

        for (int index = 0; index < vips.size(); index++) {
          final JSONObject vip = vips.get(index);
          if (vip == null) {
            continue;
          }

          if (divider != null) {
            list.addView(divider);
          }


          View row = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, list, false);

          ((TextView) row.findViewById(android.R.id.text1)).setText(vip.optString("name"));

          String title = vip.optString("title");
          if (PLUtil.validateString(title)) {
            ((TextView) row.findViewById(android.R.id.text2)).setText(title);
          } else {
            // A blank title hides the second line instead of leaving it empty.
            row.findViewById(android.R.id.text2).setVisibility(View.GONE);
          }

          String thumbUrl = vip.optString("thumbnail");
          NetworkImageView imageView = (NetworkImageView) row.findViewById(R.id.image);
          imageView.setDefaultImageResId(R.drawable.account_default);
          imageView.setErrorImageResId(R.drawable.account_default);
          imageView.setImageUrl(thumbUrl, NetworkUtil.getSharedImageLoader());

          row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              viewVip(row);
            }
          });
          // The account ID and the whole JSON object are stored on the row; viewVip reads
          // accountID back from the tag.
          row.setId(vip.optInt("accountID"));

          row.setTag(vip);

          list.addView(row);

          divider = inflater.inflate(R.layout.list_divider_manual, list, false);
        }
      }

      // The account group is hidden only when both lists are empty.
      if (vips.isEmpty() && roleGroups.isEmpty()) {
        list.setVisibility(View.GONE);
      } else {
        list.setVisibility(View.VISIBLE);
		    visibleItems = true;
      }
    }

    // The empty view shows only when no section set visibleItems.
    if (!visibleItems) {
      findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    } else {
      findViewById(android.R.id.empty).setVisibility(View.GONE);
    }
  }

  public void viewAddress(View v) {
    // Opens the address from getAddress(true), while the page displays getAddress(false).
    PLUtil.viewAddress(org.getAddress(true), org.getName(), OrganizationInfo.this);
  }

  public void viewImage(View v) {
    PLUtil.viewImage(OrganizationInfo.this, org.getImage());
  }

  public void viewVip(View v) {
    // The tag must be a VIP JSON object, as set in setupPage; optInt gives 0 when accountID is
    // absent.
    JSONObject vip = (JSONObject) v.getTag();

    Intent intent = new Intent(this, AccountInfo.class);

    intent.putExtra("accountID", vip.optInt("accountID"));
    intent.putExtra("inDirectory", true);

    startActivity(intent);
  }

  public void visitFacebook(View v) {
    PLUtil.visitWebsite(org.getFacebookUrl(), OrganizationInfo.this);
  }

  public void visitWebsite(View v) {
    PLUtil.visitWebsite(org.getUrl(), OrganizationInfo.this);
  }

	private class OrganizationsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no action are ignored, and the action match ignores case.
			if (intent.getAction() == null) {
				return;
			}
			
			if (intent.getAction().equalsIgnoreCase("ORGS_UPDATED")) {
				Organization.loadOrganizationsWithCompletion("OrganizationInfo", OrganizationInfo.this);
			}
		}
	}
}
