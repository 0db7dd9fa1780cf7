/*
 * Adds ID lookup to PLRecyclerViewAdapter. Each row added is also stored in rowIDMap under its
 * getRowID value, and removal drops that entry again, so rows can be found, inserted after or
 * removed by ID. Each add and remove also sends the matching RecyclerView insert or remove
 * notification.
 */
package net.dorrilin.common.util;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class IDRecyclerViewAdapter<RowType extends RecyclerViewIDRow<?>,
        VH extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<RowType, VH> {

    /**
     * Holds one row per ID. Adding a second row with the same ID replaces the first in the map,
     * while both stay in the list.
     */
    protected Map<Integer, RowType> rowIDMap = new HashMap<>();

    @Override
    protected void add(int position, RowType item) {
        rowIDMap.put(item.getRowID(), item);
        super.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void add(RowType row) {
        rowIDMap.put(row.getRowID(), row);
        super.add(row);
        // The position is looked up after super.add, so the notification uses wherever the base
        // class placed the row.
        notifyItemInserted(indexOfRow(row));
    }

    /**
     * Inserts directly after the row with refID, or falls back to add(row) when indexOfRowWithID
     * gives -1.
     */
    public void addAfterRowWithID(int refID, RowType row) {
        int position = indexOfRowWithID(refID);
        if (position == -1) {
            add(row);
        }
        else {
            add(position + 1, row);
        }
    }

    public RowType getRowWithID(int rowID) {
        return rowIDMap.get(rowID);
    }

    public boolean hasRowWithID(int rowID) {
        return rowIDMap.containsKey(rowID);
    }

    public int indexOfRowWithID(int rowID) {
        return indexOfRow(getRowWithID(rowID));
    }

    @Override
    public boolean remove(RowType object) {
        // The index is taken before removal so that notifyItemRemoved reports the old position.
        // The finally block sends it even if super.remove throws.
        int index = indexOfRow(object);
        if (index != -1) {
            rowIDMap.remove(object.getRowID());
            try {
                return super.remove(object);
            }
            finally {
                notifyItemRemoved(index);
            }
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<RowType> c) {
        for (RowType row : c) {
            remove(row);
        }
        return true;
    }

    public boolean removeRowWithID(int rowID) {
        return remove(getRowWithID(rowID));
    }
}
