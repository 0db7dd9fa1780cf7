/*
 * Row wrapper whose identity is an integer row ID rather than its type and data, so two instances
 * with the same ID count as the same row even if their type or payload differ.
 */
package net.dorrilin.common.util;

import androidx.annotation.NonNull;

public class RecyclerViewIDRow<ET extends Enum<ET>> extends RecyclerViewRow<ET> {
    private int rowID;

    protected RecyclerViewIDRow(int rowID, @NonNull ET type, Object data) {
        super(type, data);
        this.rowID = rowID;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at rowID; a row with ID 7 and type HEADER equals any other ID row
        // with ID 7, whatever its type or data.
        return obj instanceof RecyclerViewIDRow &&
                rowID == ((RecyclerViewIDRow) obj).rowID;
    }

    public int getRowID() {
        return rowID;
    }

    @Override
    public int hashCode() {
        // Returning the ID keeps the hash consistent with equals, which compares the ID alone.
        return rowID;
    }
}
