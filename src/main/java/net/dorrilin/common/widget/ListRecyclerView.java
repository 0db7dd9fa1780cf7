/*
 * Wraps RecyclerView in a linear list that installs its own layout manager, orientation and at
 * most one decoration (dividers or spacing) from XML attributes or setters. setAdapter moves two
 * data observers onto each new adapter: one shows or hides an empty view or flipper as the item
 * count changes, the other clears cached per-row enabled flags. Children get this view as click
 * listener as they attach, but only if a selection listener is already set and the row is enabled.
 * onClick checks the adapter again before notifying the listener.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.R;

/**
 * A RecyclerView with a linear layout, optional dividers or item spacing,
 * empty view handling and item selection.
 */
public class ListRecyclerView extends RecyclerView implements View.OnClickListener {

	private boolean addDividers = false;
    private boolean vertical = true;
    private boolean wrapContent = false;

    private EmptyObserver emptyObserver = new EmptyObserver();
    private View emptyView;
    private ViewFlipper emptyFlipper;


	private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;
	
	/**
	 * True only while the adapter is a PLRecyclerViewAdapter; otherwise isRowEnabled treats every
	 * row as enabled.
	 */
	private boolean enabledCheck = false;
	private EnabledObserver enabledObserver = new EnabledObserver();
    /**
     * Per-position cache of the adapter's isRowEnabled answers, filled lazily and pruned by
     * enabledObserver.
     */
    private Map<Integer, Boolean> enabledRows = new HashMap<Integer, Boolean>();

    /**
     * The one decoration this class has added, kept so the next one can replace it rather than
     * stack on it.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    private int itemSpacing = 0;



	public ListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ListRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);

        // The TypedArray is recycled in the finally block even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ListRecyclerView, 0, 0);

        try {
            addDividers = a.getBoolean(R.styleable.ListRecyclerView_addDividers, false);
            itemSpacing = a.getDimensionPixelSize(R.styleable.ListRecyclerView_itemSpacing, 0);

            // Orientation comes from the android namespace attribute, not the styleable; any value
            // other than VERTICAL gives a horizontal list.
            vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", LinearLayoutManager.VERTICAL) == LinearLayoutManager.VERTICAL;
            wrapContent = a.getBoolean(R.styleable.ListRecyclerView_wrapContent, false);
        } finally {
            a.recycle();
        }
		
		// init runs after the attributes are read so the layout manager and decoration use them.
		init();
	}

	public ListRecyclerView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Range changes and moves keep the item count, so only whole changes, inserts and removes
	 * recheck emptiness.
	 */
	private class EmptyObserver extends AdapterDataObserver {
		@Override
		public void onChanged() {
			checkIfEmpty();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			checkIfEmpty();
		}
		
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			checkIfEmpty();
		}
		
	}
	
	/**
	 * Clears cached enabled flags for rows whose positions may now hold other items: the changed
	 * range, or every entry on an insert, move or remove, which shift the positions that follow.
	 */
	private class EnabledObserver extends AdapterDataObserver {
		@Override
		public void onChanged() {
			enabledRows.clear();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			// Only the changed keys go; for example positionStart 3 and itemCount 2 removes keys 3
			// and 4.
			for (int i=0; i<itemCount; i++) {
				enabledRows.remove(positionStart + i);
			}
		}
		
		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			onChanged();
		}
		
		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			onChanged();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			onChanged();
		}
	}
	
	/**
	 * Does nothing until an adapter and an empty view or flipper are both set. A flipper shows
	 * child 2 when the adapter has no items and child 0 otherwise. A plain empty view is shown
	 * opposite to this list, so exactly one of the two is visible.
	 */
	private void checkIfEmpty() {
		if ((emptyView != null || emptyFlipper != null) && (getAdapter() != null)) {
			final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
			if (emptyFlipper != null) {
                emptyFlipper.setDisplayedChild(emptyViewVisible ? 2 : 0);
			} else {
                emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
                setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
		}
	}

    /**
     * These helpers cast the layout manager to LinearLayoutManager and throw ClassCastException if
     * another kind is installed.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return ((LinearLayoutManager)getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    public int findFirstVisibleItemPosition() {
        return ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int findLastCompletelyVisibleItemPosition() {
        return ((LinearLayoutManager)getLayoutManager()).findLastCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        return ((LinearLayoutManager)getLayoutManager()).findLastVisibleItemPosition();
    }

	private void init() {
		if (wrapContent) {
			// wrapContent picks the library layout manager instead of the androidx one; both get
			// the same orientation.
			setLayoutManager(new org.solovyev.android.views.llm.LinearLayoutManager(getContext(), vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, false));
		} else {
			setLayoutManager(new LinearLayoutManager(getContext(), vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, false));
		}
		// Installs dividers, or spacing if itemSpacing is positive, using the values read from
		// XML.
		setAddDividers(addDividers);
		setVerticalScrollBarEnabled(true);
	}
	
	/**
	 * Asks the adapter at most once per position until an observer or setAdapter clears the cache;
	 * later calls read the map.
	 */
	protected boolean isRowEnabled(int position) {
		if (enabledCheck) {
			if (!enabledRows.containsKey(position)) {
				enabledRows.put(position, ((PLRecyclerViewAdapter)getAdapter()).isRowEnabled(position));
			}
			return enabledRows.get(position);
		} else {
			return true;
		}
	}
	
	@Override
	public void onChildAttachedToWindow(View child) {
		super.onChildAttachedToWindow(child);
		
		// The listener is only attached here, so a selection listener set after rows are on screen
		// reaches them only when they attach again.
		if (mOnItemSelectedListener != null && isRowEnabled(getChildAdapterPosition(child))) {
			child.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		boolean enabled = mOnItemSelectedListener != null;
		if (mOnItemSelectedListener != null) {
			RecyclerView.Adapter adapter = getAdapter();
			if (adapter instanceof PLRecyclerViewAdapter) {
				// Reads the adapter directly rather than the cache, since the row may have changed
				// since its view attached.
				if (!((PLRecyclerViewAdapter)adapter).isRowEnabled(getChildAdapterPosition(v))) {
					enabled = false;
				}
			}
		}
		if (enabled) {
			mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v), getChildAdapterPosition(v), getChildItemId(v));
		}
	}
	
	public void scrollToPositionWithOffset(int position, int offset) {
		((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(position, offset);
	}


	@Override
	public void setAdapter(Adapter adapter) {
		// The old adapter loses both observers so its changes no longer toggle the empty view or
		// clear the cache.
		Adapter old = getAdapter();
		if (old != null) {
			old.unregisterAdapterDataObserver(emptyObserver);
			old.unregisterAdapterDataObserver(enabledObserver);
		}
		super.setAdapter(adapter);
		
		if (adapter != null) {
			adapter.registerAdapterDataObserver(emptyObserver);
			adapter.registerAdapterDataObserver(enabledObserver);
		}
		// Entries cached for the old adapter's rows are dropped.
		enabledRows.clear();
		// The instanceof test is already false for null.
		enabledCheck = adapter != null && adapter instanceof PLRecyclerViewAdapter;

		// Applies the empty state for the new adapter at once instead of waiting for its first
		// change.
		checkIfEmpty();
	}

	/**
	 * @param addDividers the addDividers to set
	 */
	public void setAddDividers(boolean addDividers) {
		this.addDividers = addDividers;
		// Dividers replace whatever decoration is installed; turning them off falls back to
		// spacing if any is set, else removes the current decoration.
		if (addDividers) {
            setItemDecoration(new DividerItemDecoration(getContext(), this.vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL));
		} else {
            if (this.itemSpacing > 0) {
                setItemSpacing(this.itemSpacing);
            } else if (itemDecoration != null) {
                this.removeItemDecoration(itemDecoration);
            }
		}
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
        // Only one of the two empty indicators is kept, so checkIfEmpty drives just that one.
        this.emptyFlipper = null;
		checkIfEmpty();
	}

    public void setEmptyViewFlipper(ViewFlipper emptyFlipper) {
        this.emptyView = null;
        this.emptyFlipper = emptyFlipper;
        checkIfEmpty();
    }

    private void setItemDecoration(RecyclerView.ItemDecoration decoration) {
        // Keeps at most one decoration from this class on the list.
        if (itemDecoration != null) {
            this.removeItemDecoration(itemDecoration);
        }

        itemDecoration = decoration;
        this.addItemDecoration(itemDecoration);
    }

    public void setItemSpacing(int spacing) {
        this.itemSpacing = spacing;
        // Spacing and dividers exclude each other, so the flag is cleared.
        this.addDividers = false;

        // Spacing goes on the scroll axis only: vertical with 8 gives (8, 0), horizontal gives (0,
        // 8).
        setItemDecoration(new SpacingItemDecoration(
                this.vertical ? spacing : 0,
                this.vertical ? 0 : spacing
        ));
    }


    public void setOnItemSelectedListener(
			OnRecyclerViewItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

}
