/*
 * Shows a checkable list of organizations, with an optional "All" row and group headers, and hands
 * the chosen IDs back as the activity result. onCreate reads its options from the intent extras,
 * then loads organizations asynchronously; the callback drops organizations outside filteredOrgIDs
 * and builds the adapter, whose setup fills allOrgIDs. Tapping a row changes selectedOrgIDs,
 * rebinds every row and rewrites the result. The click handler and the adapter both read
 * selectedOrgIDs and allOrgIDs. onDestroy cancels the pending load under the same tag the load
 * used.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class SelectOrganizations extends PLRecyclerViewActivity {
	/**
	 * Assigned only when the intent carries extras; starts empty if "selectedOrgIDs" is absent.
	 */
	private Set<Integer> selectedOrgIDs;
	/**
	 * IDs of every organization left after filtering, built in setup; the "All" row compares the
	 * selection against it.
	 */
	private Set<Integer> allOrgIDs;
	/**
	 * When set and non-empty, only organizations whose ID is in this set are listed.
	 */
	private Set<Integer> filteredOrgIDs;
	private SelectOrganizationsAdapter adapter;
	private boolean allowSelectAll;
	private boolean groupByType;
	private boolean includeMyOrgs;

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// "allowSelectAll" defaults to the value of "allowMultipleSelect", which itself
			// defaults to false.
			allowSelectAll = extras.getBoolean("allowSelectAll", extras.getBoolean("allowMultipleSelect", false));
			groupByType = extras.getBoolean("groupByType", true);
			includeMyOrgs = extras.getBoolean("includeMyOrgs", true);
			if (extras.containsKey("filteredOrgIDs")) {
				filteredOrgIDs = PLUtil.newHashSet(extras.getIntegerArrayList("filteredOrgIDs"));
			}
			selectedOrgIDs = PLUtil.newHashSet(extras.containsKey("selectedOrgIDs") ? PLUtil.newHashSet(extras.getIntegerArrayList("selectedOrgIDs")) : new HashSet<Integer>());
		}
		showLoading(true);
		Organization.loadOrganizationsWithCompletion("SelectOrganizations", new Organization.OrganizationsLoadedCallback() {
			@Override
			public void organizationsLoaded(List<Organization> orgs) {
				// Removes non-matching organizations in place through the iterator; a null or
				// empty filter leaves the list untouched, so every organization is shown.
				if (PLUtil.validateCollection(filteredOrgIDs) && orgs != null) {
					Iterator<Organization> iterator = orgs.iterator();
					while (iterator.hasNext()) {
						Organization organization = iterator.next();
						if (!filteredOrgIDs.contains(organization.getId())) {
							iterator.remove();
						}
					}
				}
				// An empty list, whether from the load or from filtering, shows the empty text
				// instead of an adapter.
				if (PLUtil.validateCollection(orgs)) {
					adapter = new SelectOrganizationsAdapter();
					adapter.setup(orgs);
					setAdapter(adapter);
				}
				else {
					setEmptyText(getString(R.string.No_placeholder_found, PLUtil.getOrgLabel(true).toLowerCase()));
				}
				showLoading(false);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Same tag as the load call, so the callback does not run once the activity is gone.
		Organization.cancelOrgLoadedCallback("SelectOrganizations");
		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
		RecyclerViewRow<RowType> row = adapter.getRow(position);
		switch(row.type) {
			case ALL:
				// Toggles between everything and nothing: with all = {1,2,3} and selected = {2}, a
				// tap gives {1,2,3}; a second tap gives {}.
				if (allOrgIDs.equals(selectedOrgIDs)) {
					selectedOrgIDs.clear();
				}
				else {
					selectedOrgIDs.addAll(allOrgIDs);
				}
				// Rebinds every row because the "All" checkmark and each organization checkmark
				// can change together.
				adapter.notifyDataSetChanged();
				updateResult();
				break;
			case ORG:
				Organization organization = (Organization)row.data;
				Integer orgID = organization.getId();
				if (selectedOrgIDs.contains(orgID)) {
					selectedOrgIDs.remove(orgID);
				}
				else {
					selectedOrgIDs.add(orgID);
				}
				adapter.notifyDataSetChanged();
				updateResult();
				break;
		}
	}

	/**
	 * Called after each change, so the result always holds the latest selection; if the user never
	 * taps, no result is set here.
	 */
	private void updateResult() {
		Intent intent = new Intent();
		intent.putIntegerArrayListExtra("selectedOrgIDs", PLUtil.newArrayList(selectedOrgIDs));
		setResult(RESULT_OK, intent);
	}

	/**
	 * onCreateViewHolder turns viewType back into a constant by ordinal, so constant order
	 * matters.
	 */
	private enum RowType {
		ALL,
		HEADER,
		ORG
	}

	public class SelectOrganizationsAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>,ViewHolder> {
		@Override
		@SuppressWarnings("ConstantConditions")
		public void onBindViewHolder(ViewHolder holder, int position) {
			RecyclerViewRow<RowType> row = getRow(position);
			switch (row.type) {
				case ALL:
					holder.checkedTextView.setText(R.string.All);
					// Checked only when the selection equals exactly the full ID set.
					holder.checkedTextView.setChecked(allOrgIDs.equals(selectedOrgIDs));
					break;
				case HEADER:
					holder.header.setText(row.getAsCharSequence());
					break;
				case ORG:
					Organization organization = (Organization)row.data;
					holder.checkedTextView.setText(organization.getName());
					holder.checkedTextView.setChecked(selectedOrgIDs.contains(organization.getId()));
					PLUtil.setNetworkImageViewUrl(holder.imageView, organization.getThumbnail());
					break;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
			View itemView;
			//noinspection ConstantConditions
			switch (rowType) {
				case ALL:
					itemView = layoutInflater.inflate(R.layout.new_list_row_checkable_right, parent, false);
					return new ViewHolder(itemView, rowType);
				case HEADER:
					itemView = layoutInflater.inflate(R.layout.new_list_header, parent, false);
					return new ViewHolder(itemView, rowType);
				case ORG:
					itemView = layoutInflater.inflate(R.layout.new_list_row_oneline_leftimage_checkable_nopad, parent, false);
					return new ViewHolder(itemView, rowType);
			}
			return null;
		}

		@Override
		public boolean isRowEnabled(int position) {
			// Header rows cannot be selected.
			return getRow(position).type != RowType.HEADER;
		}

		/**
		 * Must run before any row click, since it builds allOrgIDs that onItemSelected and binding
		 * use.
		 */
		public void setup(List<Organization> organizations) {
			rows.clear();
			allOrgIDs = new HashSet<>();
			for (Organization organization : organizations) {
				allOrgIDs.add(organization.getId());
			}

			// An "All" row only makes sense with two or more organizations.
			if (allowSelectAll && organizations.size() > 1) {
				rows.add(RecyclerViewRow.wrap(RowType.ALL, allOrgIDs.equals(selectedOrgIDs)));
			}

			if (groupByType) {
				// The returned list mixes header text and Organization objects; items of any other
				// type are skipped.
				List<Object> orgs = Organization.getSortedOrgListFromOrgs(organizations, includeMyOrgs);
				for (Object item : orgs) {
					if (item instanceof CharSequence) {
						rows.add(RecyclerViewRow.wrap(RowType.HEADER, item));
					}
					else if (item instanceof Organization) {
						rows.add(RecyclerViewRow.wrap(RowType.ORG, item));
					}
				}
			}
			else {
				// Splits organizations by the MyOrgs setting, sorts each part and adds both
				// headers even when a part is empty.
				if (includeMyOrgs) {
					Set<Integer> myOrgs = SettingsManager.getIntegerSet(Setting.MyOrgs);
					List<Organization> myOrgList = new ArrayList<>();
					List<Organization> otherOrgList = new ArrayList<>();
					for (Organization organization : organizations) {
						if (myOrgs.contains(organization.getId())) {
							myOrgList.add(organization);
						}
						else {
							otherOrgList.add(organization);
						}
					}

					Organization.sortOrganizationsByNameLoginOrgFirst(myOrgList);
					Organization.sortOrganizationsByNameLoginOrgFirst(otherOrgList);
					rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.My_placeholder, PLUtil.getOrgLabel(true))));
					rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, myOrgList));

					rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Other_placeholder, PLUtil.getOrgLabel(true))));
					rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, otherOrgList));
				}
				else {
					// rows is non-empty here only when the "All" row was added, so a header then
					// separates it from the organizations.
					if (!rows.isEmpty()) {
						rows.add(RecyclerViewRow.wrap(RowType.HEADER, PLUtil.getOrgLabel(true)));
					}
					Organization.sortOrganizationsByNameLoginOrgFirst(organizations);
					rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, organizations));
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Only the views for the row type given to the constructor are set; the others stay null.
	 */
	private class ViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<RowType>> {
		CheckedTextView checkedTextView;
		NetworkImageView imageView;
		TextView header;

		ViewHolder(View itemView, RowType rowType) {
			super(itemView);
			switch(rowType) {
				case ALL:
					checkedTextView = (CheckedTextView) itemView;
					break;
				case HEADER:
					header = (TextView)itemView;
					break;
				case ORG:
					imageView = (NetworkImageView) itemView.findViewById(R.id.image);
					checkedTextView = (CheckedTextView) itemView.findViewById(android.R.id.text1);
					imageView.setDefaultImageResId(R.drawable.organization_default);
					imageView.setErrorImageResId(R.drawable.organization_default);
					break;
			}
		}

		@Override
		protected PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ?> getAdapter() {
			return adapter;
		}

		@Override
		protected boolean rowIsHeader(RecyclerViewRow<RowType> row) {
			return row.type == RowType.HEADER;
		}
	}
}
