/*
 * Wraps one row of a sectioned list as either a header carrying a CharSequence or an item carrying
 * a T, tagged with a RowType. Rows are made only through headerRow, itemRow and wrapItemList.
 * rowTypeFromOrdinal turns a tag's ordinal back into its RowType.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.HeaderItem;
import net.dorrilin.common.PLUtil;

public class HeaderItemRow<T> extends RecyclerViewRow<HeaderItemRow.RowType> implements HeaderItem<T> {

    public enum RowType {
        HEADER,
        ITEM,
    }

    private HeaderItemRow(RowType type, Object data) {
        super(type, data);
    }

    /**
     * Casts the stored data without checking the row type. On an item row whose data is not a
     * CharSequence this throws ClassCastException, so check isHeader first.
     */
    public CharSequence getHeader() {
        return (CharSequence) data;
    }

    public T getItem() {
        return (T) data;
    }

    /**
     * Replaces the data but keeps the row's type, so an item row stays an item row.
     */
    public void setItem(Object data) {
        this.data = data;
    }

    public boolean isHeader() {
        return type == RowType.HEADER;
    }

    public boolean isItem() {
        return type == RowType.ITEM;
    }

    public static <T> HeaderItemRow<T> headerRow(CharSequence data) {
        return new HeaderItemRow<>(RowType.HEADER, data);
    }

    public static <T> HeaderItemRow<T> itemRow(T data) {
        return new HeaderItemRow<>(RowType.ITEM, data);
    }

    public static RowType rowTypeFromOrdinal(int ordinal) {
        return PLUtil.enumFromOrdinal(ordinal, RowType.class);
    }

    /**
     * Every element becomes an item row and none becomes a header; an empty iterable gives an
     * empty list.
     */
    public static <T> List<HeaderItemRow<T>> wrapItemList(Iterable<T> objects) {
        ArrayList<HeaderItemRow<T>> rows = new ArrayList<>();
        for (T object : objects) {
            rows.add(HeaderItemRow.itemRow(object));
        }
        return rows;
    }
}
