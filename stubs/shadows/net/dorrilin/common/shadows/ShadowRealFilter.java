/*
 * Stand-in for Android's filtering thread: Robolectric's ShadowFilter runs android.widget.Filter
 * on the calling thread, while Android runs performFiltering on a worker thread of its own and
 * publishes on the main thread. The app's server filters (AccountRecyclerViewAdapter,
 * AccountAdapterBase) block in performFiltering until Volley delivers on the main looper, so on
 * the main thread they would wait forever. This shadow implements nothing, so the real Filter
 * runs. Registered by the tests that need it (@Config(shadows=)).
 */
package net.dorrilin.common.shadows;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

@Implements(Filter.class)
public class ShadowRealFilter {
}
