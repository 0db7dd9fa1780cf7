/*
 * Decides whether a list row is decorated: a row is decorated only when both it and the following
 * row are not headers. A missing row is never decorated, and a missing next row counts as not a
 * header. For example, item then item gives true, while item then header, or a header row, gives
 * false. Subclasses supply the adapter and the header test.
 */
package net.dorrilin.common.widget;

import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class PLHeaderItemRecyclerViewHolder<RowType> extends PLRecyclerViewHolder {

	public PLHeaderItemRecyclerViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public final boolean shouldDecorate() {
		boolean decorate = false;
		PLRecyclerViewAdapter<RowType, ?> adapter = getAdapter();
		RowType currentRow = getItem(adapter);
		if (currentRow == null) {
			decorate = false;
		} else {
			boolean currentRowIsHeader = rowIsHeader(currentRow);
			RowType nextRow = getNextItem(adapter);
			boolean nextRowIsHeader = nextRow == null ? false : rowIsHeader(nextRow);
			decorate = currentRowIsHeader || nextRowIsHeader;
			decorate = !decorate;
		}
		return decorate;
	}

	protected abstract boolean rowIsHeader(RowType row);

	protected abstract PLRecyclerViewAdapter<RowType, ?> getAdapter();
}
