/*
 * Shows ordered sections of typed rows in a RecyclerView through the inner adapter, which flattens
 * the visible rows of visible sections into one run of positions. The adapter maps each row's type
 * string to a view type number. It builds a header view for title rows itself and leaves creating
 * and binding every other type to the data source. A selection is turned back into its row and
 * passed to the delegate with its position. The section list exists only after onCreate has run,
 * and changes to it reach the screen only through notifyDataSetChanged or reloadAdapter.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class PLSettingsActivity extends PLRecyclerViewActivity {
	
	/**
	 * Creates and binds the views for every row type except titles; without a data source,
	 * onCreateViewHolder returns null for those types and binding is skipped.
	 */
	public interface PLSettingsDataSource {
		RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, String rowType);
		void onBindViewHolder(PLSettingsRow dataRow, int index, RecyclerView.ViewHolder viewHolder);
	}
	
	/**
	 * Receives a selected row with its adapter position, which counts only the visible rows before
	 * it.
	 */
	public interface PLSettingsDelegate {
		void rowSelected(PLSettingsRow selectedRow, int adapterIndex);
	}
	
	/**
	 * One entry in a section; type picks the view type, and for the title, loading and no-data
	 * types made by the factories below, data holds the text to show.
	 */
	public static class PLSettingsRow {
		
		public static final String TITLE_TYPE = "TITLE";
		public static final String LOADING_TYPE = "LOADING";
		public static final String NO_DATA_TYPE = "NO_DATA";
		
		public Object data = null;
		/**
		 * Key for rowWithID lookups; a row whose rowID is null never matches.
		 */
		public String rowID = null;
		
		public int itemID = 0;
		
		/**
		 * A hidden row keeps its place in rows but takes no adapter position and is not counted by
		 * getVisibleCount.
		 */
		private boolean visible = true;
		
		public final String type;
		
		public PLSettingsRow(String type) {
			this(type, null);
		}
		
		public PLSettingsRow(String type, Object data) {
			this(type, data, null);
		}
		
		public PLSettingsRow(String type, Object data, String rowID) {
			this(type, data, rowID, true);
		}
		
		public PLSettingsRow(String type, Object data, String rowID, boolean visible) {
			this(type, data, rowID, visible, 0);
		}

		public PLSettingsRow(String type, Object data, String rowID, boolean visible, int itemID) {
			this.type = type;
			this.data = data;
			this.rowID = rowID;
			this.visible = visible;
			this.itemID = itemID;
		}
		
		public boolean isLoadingRow() {
			return LOADING_TYPE.equals(type);
		}
		
		public boolean isNoDataRow() {
			return NO_DATA_TYPE.equals(type);
		}
		
		public boolean isTitleRow() {
			return TITLE_TYPE.equals(type);
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		public static PLSettingsRow loadingRowWithText(String loadingText) {
			return new PLSettingsRow(LOADING_TYPE, loadingText);
		}

		public static PLSettingsRow noDataRowWithText(String noData) {
			return new PLSettingsRow(NO_DATA_TYPE,noData);
		}

		/**
		 * Returns null instead of a row when PLUtil.validateString rejects the text, so callers
		 * must check; the section constructor relies on that to leave a section untitled.
		 */
		public static PLSettingsRow titleRow(String text) {
			if (PLUtil.validateString(text)) {
				return new PLSettingsRow(TITLE_TYPE, text);
			}
			return null;
		}
		
	}
	
	/**
	 * Ordered rows of one section, with an optional title row that must sit at index 0, the only
	 * place getTitle, setTitle and hasTitle look.
	 */
	public static class PLSettingsSection {
		
		public final List<PLSettingsRow> rows = new ArrayList<>();
		
		/**
		 * Hiding the section makes getVisibleCount return zero, so the adapter skips all its rows
		 * without touching each row's own flag.
		 */
		private boolean visible = true;
		
		public PLSettingsSection(String title) {
			PLSettingsRow titleRow = PLSettingsRow.titleRow(title);
			if (titleRow != null) {
				this.rows.add(titleRow);
			}
		}
		
		public PLSettingsSection(String title, List<PLSettingsRow> rows) {
			this(title);
			// The given rows follow the title row, if one was made.
			this.rows.addAll(rows);
		}
		
		/**
		 * Removes the title row as well, so getTitle returns null until a title row is again
		 * placed first.
		 */
		public void clear() {
			rows.clear();
		}
		
		/**
		 * Indexes the raw list, counting hidden rows and the title row.
		 */
		public PLSettingsRow getAnyRow(int index) {
			return rows.get(index);
		}
		
		public String getTitle() {
			if (rows.isEmpty()) {
				return null;
			}
			PLSettingsRow titleRow = rows.get(0);
			if (!titleRow.isTitleRow()) {
				return null;
			}
			return (String) titleRow.data;
		}
		
		/**
		 * Changes only the text of an existing title row; an empty or untitled section stays
		 * without a title.
		 */
		public void setTitle(String title) {
			if (rows.isEmpty()) {
				return;
			}
			PLSettingsRow titleRow = rows.get(0);
			if (!titleRow.isTitleRow()) {
				return;
			}
			titleRow.data = title;
		}
		
		public int getVisibleCount() {
			int count = 0;
			if (this.visible) {
				for (PLSettingsRow row : rows) {
					if (row.isVisible()) {
						count++;
					}
				}
			}
			return count;
		}
		
		/**
		 * Counts only visible rows: with rows [title, hidden, A, B], index 2 returns B. The
		 * section's own flag is not checked here; the adapter's getRow handles that.
		 */
		public PLSettingsRow getVisibleRow(int index) {
			int count = 0;
			for (PLSettingsRow row : rows) {
				if (row.isVisible()) {
					if (count == index) {
						return row;
					}
					count++;
				}
			}
			return null;
		}
		
		public boolean hasTitle() {
			if (rows.isEmpty()) {
				return false;
			}
			PLSettingsRow titleRow = rows.get(0);
			return titleRow.isTitleRow();
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		/**
		 * Includes the types of hidden rows, so a view type number exists for them before they are
		 * shown.
		 */
		public Set<String> rowTypes() {
			Set<String> typeSet = new HashSet<>();
			for (PLSettingsRow row : rows) {
				typeSet.add(row.type);
			}
			return typeSet;
		}
		
		public PLSettingsRow rowWithID(String rowID) {
			if (rowID == null) {
				return null;
			}
			for (PLSettingsRow row : rows) {
				if (rowID.equals(row.rowID)) {
					return row;
				}
			}
			return null;
		}
		
		public static PLSettingsSection loadingSectionWithText(String loadingText) {
			PLSettingsSection section = new PLSettingsSection(null);
			// The single loading row carries the text as its data and is recognised by
			// isLoadingRow.
			section.rows.add(PLSettingsRow.loadingRowWithText(loadingText));
			return section;
		}
		
		public static PLSettingsSection noDataSectionWithText(String noData) {
			PLSettingsSection section = new PLSettingsSection(null);
			section.rows.add(PLSettingsRow.noDataRowWithText(noData));
			return section;
		}
		
	}
	
	protected PLSettingsAdapter mAdapter;
	private List<PLSettingsSection> mSections;
	
	private PLSettingsDelegate mDelegate;
	private PLSettingsDataSource mDataSource;

	/**
	 * Adds the supplied section to the end of the ordered list of sections.
	 * @param section the section to add
	 */
	public void addSection(PLSettingsSection section) {
		mSections.add(section);
	}
	
	/**
	 * Drops every section but keeps the adapter's cached view types; the screen changes only after
	 * notifyDataSetChanged or reloadAdapter.
	 */
	public void clear() {
		mSections.clear();
	}
	
	public PLSettingsSection getSection(int index) {
		return mSections.get(index);
	}
	
	public List<PLSettingsSection> getSections() {
		// Returns the same list object the adapter reads, so edits through it act like addSection
		// or clear.
		return mSections;
	}
	
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the total number of sections, whether visible or not.
	 * @return total number of sections regardless of visibility.
	 */
	public int numSections() {
		return mSections.size();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSections = new ArrayList<>();
		mAdapter = new PLSettingsAdapter();
		// mSections is created before the adapter is attached, because getItemCount walks it as
		// soon as the list asks.
		listView.setAdapter(mAdapter);
		listView.setOnItemSelectedListener(mAdapter);
	}
	
	/**
	 * Passes the selection of any non-title row to the mDelegate.
	 */
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
		PLSettingsRow row = mAdapter.getRow(position);
		if (!row.isTitleRow() && mDelegate != null) {
            mDelegate.rowSelected(row, position);
		}
	}
	
	/**
	 * Dropping the type list makes the next getItemViewType rebuild it sorted from all current
	 * rows, so numbering starts afresh instead of keeping appended types.
	 */
	public void reloadAdapter() {
		mAdapter.clearViewTypes();
		notifyDataSetChanged();
	}
	
	/**
	 * Searches sections in order and returns the first row with that ID, hidden or not, including
	 * rows in hidden sections.
	 */
	public PLSettingsRow rowWithID(String rowID) {
		for (PLSettingsSection section : mSections) {
			PLSettingsRow row = section.rowWithID(rowID);
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	public void setDataSource(PLSettingsDataSource dataSource) {
		this.mDataSource = dataSource;
	}

	public void setDelegate(PLSettingsDelegate delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * View types are indexes into a sorted list of all row type strings, built lazily (a type
	 * first seen later is appended) and kept until clearViewTypes.
	 */
	public class PLSettingsAdapter extends PLRecyclerViewAdapter<PLSettingsRow, RecyclerView.ViewHolder> implements OnRecyclerViewItemSelectedListener {
		
		/**
		 * Null until first needed and again after clearViewTypes; a row type's view type number is
		 * its index here.
		 */
		private List<String> viewTypes;
		
		@Override
		public int getItemCount() {
			// Hidden sections add zero, so the count equals the number of positions getRow can
			// resolve.
			int count = 0;
			for (PLSettingsSection section : mSections) {
				count += section.getVisibleCount();
			}
			return count;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Builds the type list on first use; a type added later without reloadAdapter gets the
			// next number, so the numbers already given keep their types.
			updateRowTypes();
			PLSettingsRow row = getRow(position);
			if (row != null) {
				// With rows of types SWITCH, TITLE and LOADING the list is [LOADING, SWITCH,
				// TITLE], so a TITLE row gets 2, and an INFO row seen afterwards gets 3.
				if (!viewTypes.contains(row.type)) {
					viewTypes.add(row.type);
				}
				return viewTypes.indexOf(row.type);
			}
			// Positions past the last visible row fall back to view type 0.
			return 0;
		}
		
		@Override
		public PLSettingsRow getRow(int position) {
			// Subtracts each section's visible count until the position lands inside one: with
			// visible counts 3 and 2, position 4 becomes index 1 of the second section.
			for (PLSettingsSection section : mSections) {
				// A hidden section returns no row; its count of zero leaves the position as it is.
				PLSettingsRow row = section.isVisible() ? section.getVisibleRow(position) : null;
				if (row != null) {
					return row;
				}
				position -= section.getVisibleCount();
			}
			return null;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			PLSettingsRow row = getRow(i);
			// Title rows are filled here with their text, which expects the header layout's root
			// view to be a TextView; other rows go to the data source with their adapter position.
			if (row.isTitleRow()) {
				((TextView)viewHolder.itemView).setText((String)row.data);
			}
			else if (mDataSource != null) {
                mDataSource.onBindViewHolder(row, i, viewHolder);
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Relies on getItemViewType having built viewTypes first, since the view type number
			// is an index into it.
			String rowType = viewTypes.get(viewType);
			if (PLSettingsRow.TITLE_TYPE.equals(rowType)) {
				// Title rows use the header layout, inflated without attaching to the parent, and
				// return false from shouldDecorate.
				return new PLRecyclerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_list_header, viewGroup, false)) {
					@Override
					public boolean shouldDecorate() {
						return false;
					}
				};
			}
			if (mDataSource != null) {
				return mDataSource.onCreateViewHolder(viewGroup, rowType);
			}
			return null;
		}

		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
			// Unlike the activity's onItemSelected, this passes title rows to the delegate too,
			// and it ignores positions that resolve to no row.
			PLSettingsRow row = getRow(position);
			if (row == null || mDelegate == null) {
				return;
			}
			mDelegate.rowSelected(row, position);
		}
		
		public void clearViewTypes() {
			this.viewTypes = null;
		}
		
		private void updateRowTypes() {
			if (viewTypes != null) {
				return;
			}
			viewTypes = new ArrayList<>();
			// A TreeSet gives a sorted order without duplicates, so the numbers depend only on
			// which types exist, not on where rows sit.
			Set<String> rowTypes = new TreeSet<>();
			for (PLSettingsSection section : mSections) {
				rowTypes.addAll(section.rowTypes());
			}
			viewTypes.addAll(rowTypes);
		}
		
	}

}
