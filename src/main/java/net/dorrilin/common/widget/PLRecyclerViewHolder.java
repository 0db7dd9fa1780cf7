/*
 * Base view holder that reads its own row, and the rows just before and after it, from a
 * PLRecyclerViewAdapter using the holder's current adapter position. It also tells item
 * decorations whether it wants spacing.
 */
package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Returns true by default. SpacingItemDecoration gives no spacing to holders that override
     * this to return false.
     */
    public boolean shouldDecorate() {
        return true;
    }

    /**
     * If getRow throws IndexOutOfBoundsException for the current position, null is returned
     * instead.
     */
    protected <RowType> RowType getItem(PLRecyclerViewAdapter<RowType, ?> adapter) {
        try {
            return adapter.getRow(getAdapterPosition());
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    protected <RowType> RowType getNextItem(PLRecyclerViewAdapter<RowType, ?> adapter) {
        int position = getAdapterPosition() + 1;
        return (position < adapter.getItemCount()) ? adapter.getRow(position) : null;
    }

    protected <RowType> RowType getPreviousItem(PLRecyclerViewAdapter<RowType, ?> adapter) {
        int position = getAdapterPosition() - 1;
        // Both bounds are checked, so the holder of the first row gets null here rather than an
        // exception.
        return (position >= 0 && position < adapter.getItemCount()) ? adapter.getRow(position) : null;
    }

}
