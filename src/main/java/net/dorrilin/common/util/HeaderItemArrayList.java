/*
 * A list that holds objects of two given classes, headers and items, in one ordered sequence.
 * add(Object) rejects anything else, and addHeader and addItem both pass through it. The getters
 * cast an element back by index, or give null when it is the other kind.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;

public class HeaderItemArrayList<H, I> extends ArrayList<Object> {

    private final Class<H> headerClass;
    private final Class<I> itemClass;

    public HeaderItemArrayList(Class<H> headerClass, Class<I> itemClass) {
        this.headerClass = headerClass;
        this.itemClass = itemClass;
    }

    public boolean addHeader(H header) {
        return add(header);
    }

    public boolean addItem(I item) {
        return add(item);
    }

    @Override
    public boolean add(Object object) {
        // An object of neither class throws IllegalArgumentException and is not stored. Null fails
        // both isInstance checks, so null also throws.
        if (headerClass.isInstance(object) || itemClass.isInstance(object)) {
            return super.add(object);
        }
        else {
            throw new IllegalArgumentException("Item must be " + headerClass.getCanonicalName() + " or " +
                    itemClass.getCanonicalName());
        }
    }

    /**
     * Returns null when the element at index is not an H, such as an item. An index out of range
     * still throws from get.
     */
    public H getHeader(int index) {
        Object object = get(index);
        if (headerClass.isInstance(object)) {
            return headerClass.cast(object);
        }
        else {
            return null;
        }
    }

    public I getItem(int index) {
        Object object = get(index);
        if (itemClass.isInstance(object)) {
            return itemClass.cast(object);
        }
        else {
            return null;
        }
    }
}
