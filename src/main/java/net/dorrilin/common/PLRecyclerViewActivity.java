/*
 * Base activity that shows a ListRecyclerView inside a ViewFlipper with separate list, loading and
 * empty children. onCreate inflates the default or a subclass layout, finds these views and wires
 * the list to this activity for selection, dividers and the flipper. showLoading chooses the
 * flipper child from the loading flag and the adapter's item count. It can also toggle a loading
 * bar instead of changing the displayed child.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public abstract class PLRecyclerViewActivity
    extends PLActivity
    implements OnRecyclerViewItemSelectedListener {

  // ****************************************************************************
  // Fields
  // ****************************************************************************

  protected LinearLayout    loadingBar;

  protected TextView        emptyTextView;

  protected ViewFlipper     viewFlipper;

  /**
   * Flag from the latest showLoading call, returned by isLoading.
   */
  private boolean          isLoading = false;

  protected ListRecyclerView listView;

  public RecyclerView.Adapter getAdapter() {
    return this.listView.getAdapter();
  }
  
  public synchronized void setAdapter( final RecyclerView.Adapter adapter ) {
    this.listView.setAdapter( adapter );
  }

  // ****************************************************************************
  // Activity Lifecycle Methods
  // ****************************************************************************

  @Override
  protected void onCreate( final Bundle savedInstanceState ) {
    // 0 selects the default recycler_list layout; subclasses pass their own layout through the
    // two-argument form.
    this.onCreate( savedInstanceState, 0 );
  }

  protected void onCreate( final Bundle savedInstanceState, int layout ) {
    super.onCreate( savedInstanceState );
    
    if ( layout == 0 ) {
      this.setContentView( R.layout.recycler_list );
    } else {
      this.setContentView( layout );
    }
    
    this.viewFlipper = (ViewFlipper) this.findViewById( R.id.flipper );
    this.emptyTextView = (TextView) this.findViewById( android.R.id.empty );
    this.loadingBar = (LinearLayout) this.findViewById( R.id.loading_bar );
    this.listView = (ListRecyclerView) this.findViewById( android.R.id.list );
    
    // Only the list view is checked for null; showLoading and setEmptyText use the flipper and
    // empty view unchecked, so a custom layout needs all three ids.
    if ( this.listView != null ) {
      this.listView.setOnItemSelectedListener( this );
      this.listView.setAddDividers( true );
      this.listView.setEmptyViewFlipper( this.viewFlipper );
    }
  }

  @Override
  public void setEmptyText( final CharSequence msg ) {
    // Views may only be changed on the main thread, so calls from other threads are posted there;
    // the resource-id overload below does not do this.
    if ( PLUtil.onMainThread() ) {
      this.emptyTextView.setText( msg );
    }
    else {
      PLUtil.executeOnMainThread( new Runnable() {
        @Override
        public void run() {
          PLRecyclerViewActivity.this.emptyTextView.setText( msg );
        }
      } );
    }
  }

  @Override
  public void setEmptyText( final int resid ) {
    this.emptyTextView.setText( resid );
  }

  public boolean isLoading() {
    return this.isLoading;
  }
  
  public void showLoading( final boolean loading, boolean showRotatingBar ) {
    // With showRotatingBar set, only the bar is toggled while loading, and the displayed flipper
    // child stays as it is.
    if ( showRotatingBar && this.loadingBar != null ) {
      this.loadingBar.setVisibility( loading ? View.VISIBLE : View.GONE );
    }
    
    if ( loading ) {
      if ( !showRotatingBar ) {
        this.viewFlipper.setDisplayedChild( 1 );
      }
    }
    else {
      // When loading ends, child 2 is shown if there is no adapter or it has zero items; otherwise
      // child 0 is shown.
      if ( this.getAdapter() == null || this.getAdapter().getItemCount() == 0 ) {
        this.viewFlipper.setDisplayedChild( 2 );
      }
      else {
        this.viewFlipper.setDisplayedChild( 0 );
      }
    }
    
    this.isLoading = loading;
  }

  @Override
  public void showLoading( final boolean loading ) {
    // The one-argument form never uses the bar and shows flipper child 1 while loading.
    this.showLoading( loading, false );
  }
}
