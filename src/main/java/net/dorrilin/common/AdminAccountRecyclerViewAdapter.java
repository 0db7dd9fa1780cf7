/*
 * An account list that always searches the server and leaves organisation names off the second
 * line; both constructors set this up the same way.
 */
package net.dorrilin.common;

import java.util.List;

public class AdminAccountRecyclerViewAdapter extends AccountRecyclerViewAdapter {

    public AdminAccountRecyclerViewAdapter(String category) {
        super(category);
        showOrg = false;
        useServerFiltering();
    }

    public AdminAccountRecyclerViewAdapter(List<Row> rows, String category) {
        super(rows, category);
        showOrg = false;
        useServerFiltering();
    }
}
