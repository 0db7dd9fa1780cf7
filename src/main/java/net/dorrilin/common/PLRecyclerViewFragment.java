/*
 * Fragment version of the recycler list screen. It keeps the adapter, the empty text and the
 * displayed flipper child in fields, so callers may set them before the view exists. onCreateView
 * inflates recycler_list, finds the views and applies any stored state. Item selections are passed
 * on to an optional listener, and showLoading picks the flipper child from the loading flag and
 * the adapter's item count.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public class PLRecyclerViewFragment
    extends Fragment
    implements OnRecyclerViewItemSelectedListener {

  // ****************************************************************************
  // Fields
  // ****************************************************************************

  protected ViewFlipper     viewFlipper;

  protected TextView        emptyTextView;

  protected CharSequence    emptyText;

  /**
   * Flipper child to show, remembered across view re-creation; 0 is the list child.
   */
  protected int            viewFlipperDisplayedChild = 0;

  protected ListRecyclerView listView;

  protected RecyclerView.Adapter adapter;
  
  protected OnRecyclerViewItemSelectedListener listener;
  
  public RecyclerView.Adapter getAdapter() {
    return this.adapter;
  }
  
  /**
   * May be called before onCreateView; the stored adapter is attached once the list view exists.
   */
  public synchronized void setAdapter( final RecyclerView.Adapter adapter ) {
    this.adapter = adapter;
    
    if ( this.listView != null ) {
      this.listView.setAdapter( adapter );
    }
  }
  
  // **************************************************************************** 
  // Fragment Lifecycle Methods 
  // **************************************************************************** 
  
  @Override 
  public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
    
    // Inflate layout 
    final View v = inflater.inflate( R.layout.recycler_list, container, false );
    
    // Get views 
    
    this.viewFlipper = (ViewFlipper) v.findViewById( R.id.flipper );
    
    this.emptyTextView = (TextView) v.findViewById( android.R.id.empty );
    
    this.listView = (ListRecyclerView) v.findViewById( android.R.id.list );
    
    if ( this.listView != null ) {
      this.listView.setOnItemSelectedListener( this );
      this.listView.setAddDividers( true );
    
      // Attaches an adapter that was set before the view was created.
      if ( this.adapter != null ) {
        this.listView.setAdapter( this.adapter );
      }
    }

    // Apply view state 
    
    if ( this.viewFlipper != null && this.viewFlipperDisplayedChild != 0 ) {
      // Reapplied only when non-zero, since a ViewFlipper shows its first child by default.
      this.setDisplayedChild( this.viewFlipperDisplayedChild );
    }
    
    if ( this.emptyTextView != null && this.emptyText != null ) {
      // Restores empty text that was set before the view existed.
      this.setEmptyText( this.emptyText );
    }
    
    return v;
  }

  @Override
  public void onItemSelected( final RecyclerView view, final RecyclerView.ViewHolder vh, final int position, final long id ) {
    // Selections are dropped when no listener has been set.
    if ( this.listener != null ) {
      this.listener.onItemSelected( view, vh, position, id );
    }
  }

  private void setDisplayedChild( final int position ) {
    // Stored before touching the view so the choice survives until the next onCreateView.
    this.viewFlipperDisplayedChild = position;
    if ( this.viewFlipper != null ) {
      this.viewFlipper.setDisplayedChild( position );
    }
  }

  public void setEmptyText( final int resid ) {
    try {
        // getString needs the fragment attached to a context; if it or setText throws, for example
        // on an unknown id, the exception is ignored and the shown text is not updated.
        this.emptyText = this.getString( resid );
        if ( this.emptyTextView != null ) {
            this.emptyTextView.setText( resid );
        }
    } catch ( final Exception e ) { /* Swallowed exception */ }
  }

  public void setEmptyText( final CharSequence text ) {
    this.emptyText = text;
    if ( this.emptyTextView != null ) {
      this.emptyTextView.setText( text );
    }
  }

  public void setListener( final OnRecyclerViewItemSelectedListener listener ) {
    this.listener = listener;
  }

  /**
   * Unlike the activity version, a null adapter shows child 0 rather than the empty child; only an
   * adapter with zero items shows child 2.
   */
  public void showLoading( final boolean loading ) {
    if ( loading ) {
      this.setDisplayedChild( 1 );
    }
    else if ( ( this.getAdapter() != null ) && ( this.getAdapter().getItemCount() == 0 ) ) {
      this.setDisplayedChild( 2 );
    }
    else {
      this.setDisplayedChild( 0 );
    }
  }
}
