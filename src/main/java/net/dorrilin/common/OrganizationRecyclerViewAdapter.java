/*
 * Feeds a RecyclerView with four kinds of organization rows: section headers, an all-status line,
 * organizations, and organizations shown with their status. Each row's RowType ordinal is its view
 * type, so onCreateViewHolder picks a layout, the ViewHolder finds the matching subviews, and
 * onBindViewHolder fills them. setOrganizations builds header and organization rows from a sorted
 * query result, while callers insert other rows through addRow and addRows. Tapping an
 * organization row opens OrganizationInfo with that organization and, if set, the directory ID.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class OrganizationRecyclerViewAdapter
    extends FilterableRecyclerViewAdapter<OrganizationAdapterRow,
    OrganizationRecyclerViewAdapter.ViewHolder>
    implements OnRecyclerViewItemSelectedListener {
  /**
   * -1 means no directory; any other value is passed to OrganizationInfo when a row is selected.
   */
  public int directoryID = -1;
  /**
   * Optional; told after each filter update.
   */
  private Delegate mDelegate;

  public OrganizationRecyclerViewAdapter() {

  }

  public OrganizationRecyclerViewAdapter(PreparedQuery<Organization> baseQuery) {
    this();
    setOrganizations(baseQuery);
  }

  /**
   * Inserts straight into rows with no notify call here, so the caller has to refresh the view.
   */
  public void addRow(OrganizationAdapterRow organizationAdapterRow, int insertPosition) {
    rows.add(insertPosition, organizationAdapterRow);
  }

  public void addRows(List<OrganizationAdapterRow> rowsToAdd, int insertPosition) {
    rows.addAll(insertPosition, rowsToAdd);
  }

  @Override
  public int getItemViewType(int position) {
    OrganizationAdapterRow currentRow = getRow(position);
    // The ordinal is turned back into a RowType by enumFromOrdinal in onCreateViewHolder, so both
    // sides agree whatever order the enum has.
    return currentRow.type.ordinal();
  }

  @Override
  public boolean isHeaderRow(OrganizationAdapterRow row) {
    return row.type == RowType.HEADER;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    OrganizationAdapterRow currentRow = getRow(position);

    String imageUrl = null;

    switch (currentRow.type) {
      case HEADER:
        holder.text1.setText((CharSequence) currentRow.data);
        break;
      case ALL_STATUS:
        // ALL_STATUS rows carry an AllStatusRow rather than an Organization.
        AllStatusRow rowData = (AllStatusRow) currentRow.data;
        CharSequence statusText =
            Organization.getStatusText(rowData.status, rowData.statusDescription,
                rowData.statusStartTime, true);
        holder.text1.setText(statusText);

        break;
      case ORGANIZATION:
        // ORGANIZATION rows hold the Organization itself as data, while ORG_STATUS rows go through
        // getAsOrganization.
        Organization asOrg = (Organization) currentRow.data;
        holder.text1.setText(asOrg.getName());
        imageUrl = asOrg.getThumbnail();
        break;
      case ORG_STATUS:
        asOrg = currentRow.getAsOrganization();
        holder.text1.setText(asOrg.getName());
        holder.text2.setText(Organization.getStatusText(asOrg.getStatusName()));
        imageUrl = asOrg.getThumbnail();
        break;
    }

    // Headers and the all-status row have no image view. A row without a thumbnail clears the
    // image so a recycled holder does not keep the previous row's picture.
    if (holder.imageView != null) {
      if (PLUtil.validateString(imageUrl)) {
        holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
      } else {
        holder.imageView.setImageUrl(null, null);
      }
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

    RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
    switch (rowType) {
      case HEADER:
        view = layoutInflater.inflate(R.layout.new_list_header, parent, false);
        break;
      case ALL_STATUS:
        view = layoutInflater.inflate(R.layout.new_list_row_wrap, parent, false);
        break;
      case ORGANIZATION:
        view = layoutInflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
        break;
      case ORG_STATUS:
        view =
            layoutInflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
        break;
      default:
        return null;
    }

    return new ViewHolder(view, rowType);
  }

  @Override
  protected void onFilterUpdated() {
    super.onFilterUpdated();
    
    if (mDelegate != null) {
      mDelegate.onFilterUpdated();
    }
  }

  @Override
  public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position,
                             long id) {
    OrganizationAdapterRow currentRow = getRow(position);
    Context context = parent.getContext();
    Organization currentOrg;

    // Only organization rows respond; header and all-status rows do nothing.
    switch (currentRow.type) {
      case ORGANIZATION:
      case ORG_STATUS:
        currentOrg = currentRow.getAsOrganization();

        Intent intent = new Intent(context, OrganizationInfo.class);
        // The serialized org lets OrganizationInfo render without a database lookup, and it takes
        // orgID from it.
        intent.putExtra("org", currentOrg);

        if (directoryID != -1) {
          intent.putExtra("directoryID", directoryID);
        }

        context.startActivity(intent);

        break;
    }


  }

  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }

  public void setOrganizations(PreparedQuery<Organization> baseQuery) {
    // The sorted list mixes CharSequence headers and Organization objects, and anything else is
    // dropped. The filter is reset and the rows cleared before rebuilding, and one
    // notifyDataSetChanged covers the whole rebuild.
    List<Object> orgList = Organization.getSortedOrgList(baseQuery);

    resetFilter();
    clear();
    for (Object organizationRow : orgList) {
      if (organizationRow instanceof CharSequence) {
        CharSequence headerRow = (CharSequence) organizationRow;
        add(OrganizationAdapterRow.headerRow(headerRow));
      } else if (organizationRow instanceof Organization) {
        add(OrganizationAdapterRow.organizationRow((Organization) organizationRow));
      }
    }

    notifyDataSetChanged();
  }


  public interface Delegate {
    // Filter changed
    void onFilterUpdated();
  }


  public enum RowType {
    HEADER, ALL_STATUS, ORG_STATUS, ORGANIZATION
  }

  /**
   * Which fields are set depends on the row type. The header and all-status layouts are themselves
   * the TextView, text2 exists only for ORG_STATUS, and imageView stays null for the two text-only
   * types.
   */
  public class ViewHolder extends PLHeaderItemRecyclerViewHolder<OrganizationAdapterRow> {
    public TextView           text1;
    public TextView text2;
    public NetworkImageView imageView;

    ViewHolder(View itemView, RowType rowType) {
      super(itemView);

      switch (rowType) {
        case HEADER:
          text1 = (TextView) itemView;
          break;
        case ALL_STATUS:
          text1 = (TextView) itemView;
          break;
        case ORGANIZATION:
          text1 = (TextView) itemView.findViewById(android.R.id.text1);
          imageView = (NetworkImageView) itemView.findViewById(R.id.image);
          imageView.setDefaultImageResId(R.drawable.organization_default);
          imageView.setErrorImageResId(R.drawable.organization_default);
          break;
        case ORG_STATUS:
          text1 = (TextView) itemView.findViewById(android.R.id.text1);
          text2 = (TextView) itemView.findViewById(android.R.id.text2);
          imageView = (NetworkImageView) itemView.findViewById(R.id.image);
          imageView.setDefaultImageResId(R.drawable.organization_default);
          imageView.setErrorImageResId(R.drawable.organization_default);
          break;

      }
    }

    @Override
    protected PLRecyclerViewAdapter<OrganizationAdapterRow, ?> getAdapter() {
      return OrganizationRecyclerViewAdapter.this;
    }

    /**
     * Uses the same HEADER test as the adapter's isHeaderRow.
     */
    @Override
    protected boolean rowIsHeader(OrganizationAdapterRow row) {
      return row.type == RowType.HEADER;
    }
  }
}
