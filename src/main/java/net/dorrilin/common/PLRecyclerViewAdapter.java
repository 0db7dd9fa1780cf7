/*
 * Base RecyclerView adapter that keeps its rows in its own list and offers list-style methods over
 * it. Most mutators change the rows without notifying the RecyclerView; only setRows calls
 * notifyDataSetChanged. The view type of a RecyclerViewRow comes from the ordinal of its type.
 * Subclasses create and bind the view holders.
 */
package net.dorrilin.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewAdapterListener;
import net.dorrilin.common.util.RecyclerViewRow;

public abstract class PLRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<ViewHolderType> {

  // ****************************************************************************
  // Properties
  // ****************************************************************************

  protected final List<RowType> rows   = new ArrayList<RowType>();

  protected RecyclerViewAdapterListener listener;

  // ****************************************************************************
  // Constructors
  // ****************************************************************************

  public PLRecyclerViewAdapter() {}

  public PLRecyclerViewAdapter( List<RowType> rows ) {
    // Copies the entries into the adapter's own list, so later changes to the caller's list do not
    // affect it.
    this.rows.addAll( rows );
  }

  // ****************************************************************************
  // List class Methods
  // ****************************************************************************

  public void add( RowType row ) {
    // No change notification is sent; the caller must notify the RecyclerView after a mutation.
    this.rows.add( row );
  }

  protected void add( int index, RowType row ) {
    this.rows.add( index, row );
  }

  public void addAll( Collection<RowType> c ) {
    this.rows.addAll( c );
  }

  public void clear() {
    this.rows.clear();
  }

  @Override
  public int getItemCount() {
    return this.rows.size();
  }
  
  @Override
  public int getItemViewType( int position ) {
    // An out-of-range position yields null, which fails the instanceof test and falls back to the
    // default view type of 0.
    RowType row = this.getRow( position );
    if ( row instanceof RecyclerViewRow ) {
      // Ordinal-based, so reordering the type's enum constants changes the view type numbers.
      return ( (RecyclerViewRow) row ).type.ordinal();
    } else {
      return super.getItemViewType( position );
    }
  }

  public RowType getRow( int position ) {
    try {
      // Any out-of-range index, including a negative one, returns null instead of throwing.
      return this.rows.get( position );
    } catch ( IndexOutOfBoundsException e ) {
      return null;
    }
  }

  public List<RowType> getRows() {
    // Read-only view of the live list: it reflects later changes but cannot be used to change the
    // rows.
    return Collections.unmodifiableList( this.rows );
  }

  public void setRows( Collection<RowType> rows ) {
    this.clear();
    this.addAll( rows );
    this.notifyDataSetChanged();
  }

  public int indexOfRow( RowType row ) {
    return this.rows.indexOf( row );
  }

  public boolean isEmpty() {
    return this.rows.isEmpty();
  }

  public boolean isRowEnabled( int position ) {
    RowType row = this.getRow( position );
    // Rows that are not HeaderItemRow, including null, are enabled; a HeaderItemRow is enabled
    // only when isItem() is true.
    return !( row instanceof HeaderItemRow ) || ( (HeaderItemRow) row ).isItem();
  }

  public boolean remove( RowType row ) {
    return this.rows.remove( row );
  }

  public boolean removeAll( Collection<RowType> c ) {
    return this.rows.removeAll( c );
  }

  public RowType removeRowAtIndex( int index ) {
    return this.rows.remove( index );
  }

  // ****************************************************************************
  // Utility Methods
  // ****************************************************************************

  public void setListener( RecyclerViewAdapterListener listener ) {
    // Only stored here for subclasses to use.
    this.listener = listener;
  }
}
