package net.dorrilin.common;

import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewRow;

/**
 * A base class for implementing filter behavior on recycler view adapters.
 * <p/>
 * The implementing class should override filterShouldKeep(), which takes a RowType as param
 * and returns a boolean for whether or not a row should be kept, unless getFilterable()
 * returns a value for its rows.
 *
 **/
public abstract class FilterableRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<RowType, ViewHolderType> {

  //<editor-fold desc="Members">

  protected Filter filter;
  /**
   * When true, getItemCount, getRow, indexOfRow and isEmpty read filteredRows instead of rows, so
   * positions refer to the filtered list.
   */
  public boolean filtered = false;
  protected boolean currentlyFiltering = false;
  protected CharSequence filterString = null;

  /**
   * Replaced by the list handed to setFilterResults, or cleared in place when that list is null.
   */
  private List<RowType> filteredRows = new ArrayList<>();

  //</editor-fold>

  //<editor-fold desc="Setup">

  public FilterableRecyclerViewAdapter() {
    this(new ArrayList<RowType>());
  }

  public FilterableRecyclerViewAdapter(List<RowType> rows) {
    this(rows, null);
  }

  // Needs to use the main thread for constructing the filter object
  public FilterableRecyclerViewAdapter(List<RowType> rows, final Filter filter) {
    super(rows);
    // setFilter runs later on the main thread, so getFilter can return null right after
    // construction on another thread.
    PLUtil.executeOnMainThread(new Runnable() {
      @Override
      public void run() {
        setFilter(filter != null ? filter : new DefaultFilter());
      }
    });
  }

  //</editor-fold>

  //<editor-fold desc="Filter">

  public void filter(String filterString) {
    if (filterString == null) {
      resetFilter();
      return;
    }
    // Marked before filtering starts so that a later final setFilterResults call is accepted
    // rather than dropped with a warning.
    setCurrentlyFiltering(true);
    onFilterUpdated();
    getFilter().filter(filterString);
  }

  /**
   * The adapter must override this method with its own filter logic unless it implements
   * a getFilterable() method
   *
   * @param candidate The row being tested by the filter
   * @return true if the row should be kept for display
   */
  protected boolean filterShouldKeep(RowType candidate) {
    PLFilter.PLFilterable filterable = getFilterable(candidate);
    if (filterable == null) {
      throw new UnsupportedOperationException(
              "filterShouldKeep must be overridden unless getFilterable returns a value"
      );
    } else {
      // Case-insensitive substring match; filterString must be non-null here, which holds while
      // DefaultFilter is running because it sets the constraint first.
      return filterable.getFilterString().toLowerCase().contains(filterString.toString().toLowerCase());
    }
  }

  public Filter getFilter() {
    return filter;
  }
  public void setFilter(Filter filter) {
    this.filter = filter;
  }

  public CharSequence getFilterString() {
    return filterString;
  }

  /**
   * Retrieve a filterable object for a row. If null is returned, then
   * {@link #filterShouldKeep} should not be called to determine whether the row
   * should be filtered
   */
  protected PLFilter.PLFilterable getFilterable(RowType candidate) {
    if (candidate instanceof PLFilter.PLFilterable) {
      return (PLFilter.PLFilterable) candidate;
    } else if (candidate instanceof RecyclerViewRow) {
      RecyclerViewRow row = (RecyclerViewRow) candidate;
      if (row.data instanceof PLFilter.PLFilterable) {
        return (PLFilter.PLFilterable) row.data;
      }
    }
    return null;
  }

  @Override public int getItemCount() {
    return filtered ? filteredRows.size() : rows.size();
  }

  @Override public RowType getRow(int position) {
    return filtered ? filteredRows.get(position) : rows.get(position);
  }

  @Override public int indexOfRow(RowType row) {
    return filtered ? filteredRows.indexOf(row) : rows.indexOf(row);
  }

  public boolean isCurrentlyFiltering() {
    return currentlyFiltering;
  }
  public void setCurrentlyFiltering(boolean currentlyFiltering) {
    this.currentlyFiltering = currentlyFiltering;
  }

  @Override public boolean isEmpty() { return filtered ? filteredRows.isEmpty() : rows.isEmpty(); }

  public boolean isHeaderRow(RowType rowType) {
    return (rowType instanceof HeaderItemRow && ((HeaderItemRow) rowType).isHeader());
  }

  /**
   * Callback for when the filter state is updated
   */
  protected void onFilterUpdated() {
    // Default implementation does nothing
  }

  public void resetFilter() {
    this.currentlyFiltering = false;
    this.filtered = false;
    this.filterString = null;
    onFilterUpdated();
    // Clearing the filtered flag switches every accessor back to the full rows list, so the whole
    // view has to be rebound.
    notifyDataSetChanged();
  }

  public void setFilterResults(CharSequence constraint, List<RowType> rows) {
    setFilterResults(constraint, rows, false);
  }

  public void setFilterResults(CharSequence constraint, List<RowType> rows, boolean intermediate) {
    // Final results that arrive after resetFilter, or twice, are ignored; intermediate results are
    // always applied and leave the filtering flag set.
    if (!intermediate && !this.currentlyFiltering) {
      PLLog.warn("FilterableRecyclerViewAdapter", "Filter results received when not currently filtering...");
      return;
    }
    if (!intermediate) this.currentlyFiltering = false;
    if (rows != null) {
      // The given list is kept by reference, not copied, and a later null result clears that same
      // list.
      this.filteredRows = rows;
    } else {
      this.filteredRows.clear();
    }
    this.filterString = constraint;
    this.filtered = true;

    onFilterUpdated();

    notifyDataSetChanged();
  }

  //</editor-fold>

  //<editor-fold desc="Filter Implementation">

  public class DefaultFilter extends Filter {
    @Override protected FilterResults performFiltering(CharSequence constraint) {
      FilterableRecyclerViewAdapter.this.filterString = constraint;

      if (constraint == null) {
        return PLFilter.nullResults();
      }

      List<RowType> newRows = new ArrayList<>();
      RowType workingHeaderRow = null;

      for (RowType candidate : rows) {
        // A header is held back and added only before the first kept row that follows it, so
        // headers with no matching rows disappear.
        if (isHeaderRow(candidate)) {
          workingHeaderRow = candidate;
          continue;
        }
        if (filterShouldKeep(candidate)) {
          if (workingHeaderRow != null) {
            newRows.add(workingHeaderRow);
            workingHeaderRow = null;
          }
          newRows.add(candidate);
        }
      }

      // The header-grouping rule means "a" on [H1, x, H2, apple] gives [H2, apple].
      return PLFilter.listResults(newRows);
    }
    @Override protected void publishResults(CharSequence constraint, FilterResults results) {
      setFilterResults(constraint, (List<RowType>) results.values);
    }
  }

  //</editor-fold>

}
