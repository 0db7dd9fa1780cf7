package net.dorrilin.common.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called when a row of a list or grid RecyclerView is tapped.
 */
public interface OnRecyclerViewItemSelectedListener {

	/**
	 * Receives the tapped row's holder, its position and its id.
	 */
	void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id);
}
