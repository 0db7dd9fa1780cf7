package net.dorrilin.common.util;

/**
 * Listener an owner can attach to a PLRecyclerViewAdapter; the adapter only keeps it.
 */
public interface RecyclerViewAdapterListener {
}
