package net.dorrilin.common;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PLArrayAdapter<H, I extends PLFilter.PLFilterable> extends ArrayAdapter<Object> {

  protected static final int HEADER =                      0;
  protected static final int ITEM =                        1;
  protected static final int FIRST_ADDITIONAL_ITEM_INDEX = 2;
  protected static final int UNKNOWN =                    -1;

  protected Class<H> headerType;
  protected Class<I> itemType;
  protected List<Object> base;
  protected PLFilter filter;

  public PLArrayAdapter() {
    this(new ArrayList<Object>(), null, null);
  } // end of PLArrayAdapter

  public PLArrayAdapter(List<Object> items) {
    this(items, null, null);
  } // end of PLArrayAdapter

  public PLArrayAdapter(Class<H> headerType, Class<I> itemType) {
    this(new ArrayList<Object>(), headerType, itemType);
  } // end of PLArrayAdapter

  /**
   * The adapter's own list and base start as separate copies; base keeps every item while the
   * adapter may hold a filtered subset.
   */
  public PLArrayAdapter(List<Object> items, Class<H> headerType, Class<I> itemType) {
    super(PLApplication.getContext(), 0, items);
    this.base = new ArrayList<Object>(items);
    this.headerType = headerType;
    this.itemType = itemType;
  } // end of PLArrayAdapter

  /**
   * Restores the shown list to the full base contents, undoing any filtering done through the
   * underscore methods.
   */
  public void reset() {
    _clear();
    _addAll(base);
  } // end of reset

  /**
   * Public mutators update both the shown list and base so that reset and filtering see the same
   * items.
   */
  @Override
  public void add(Object item) {
    super.add(item);
    base.add(item);
  } // end of add

  @Override
  public void addAll(Collection items) {
    for (Object item: items) {
      add(item);
    } // end for
  } // end of addAll

  @Override
  public void addAll(Object... items) {
    addAll(PLUtil.newArrayList(items));
  } // end of addAll Optional method

  @Override
  public void insert(Object item, int index) {
    super.insert(item, index);
    base.add(index, item);
  } // end of insert

  @Override
  public void remove(Object item) {
    super.remove(item);
    base.remove(item);
  } // end of remove

  public void removeAll(Collection items) {
    for (Object item: items) {
      remove(item);
    } // end for
  } // end of removeAll

  /**
   * Position counts only items whose exact class is itemType; subclasses and headers are skipped.
   * When no match is found, it falls back to base.get(position), which counts headers too.
   */
  public Object getContentItem(int position) {
    int contentIndex = 0;

    // find the actual Item corresponding to position, not counting Headers
    for (int i = 0; i < base.size(); i++) {
      Object item = base.get(i);
      if (item.getClass().equals(itemType)) {
        if (contentIndex == position) return item;
        contentIndex ++;
      } // end if
    } // end for

    return base.get(position);
  } // end of getContentItem

  /**
   *
   * @return  The number of items that are of itemType
   * i.e. the item count without headers
   */
  public int contentSize() {
    int contentSize = 0;
    for (int i = 0; i < base.size(); i++) {
      Object item = base.get(i);
      if (item.getClass().equals(itemType)) {
        contentSize ++;
      } // end if
    } // end for
    return contentSize;
  } // end of contentSize

  @Override
  public void clear() {
    super.clear();
    base.clear();
  } // end of clear

  /**
   * Headers are Disabled
   */
  @Override
  public boolean isEnabled(int position) {
    return this.getItemViewType(position) != HEADER;
  } // end of isEnabled

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  } // end of areAllItemsEnabled

  public int getViewTypeCount() {
    return 3; // Header + Item + Unknown
  } // end of getViewTypeCount

  /**
   * Returns HEADER, ITEM or UNKNOWN depending on the type of the item at position
   */
  @Override
  public int getItemViewType(int position) {
    Object i = getItem(position);

    if (this.headerType == null) return ITEM;

    if (this.headerType.isInstance(i)) {
      return HEADER; // This item is a header
    } // end if

    if (this.itemType != null && ! this.itemType.isInstance(i)) {
      return UNKNOWN; // This is an unknown type
    } // end if

    // Otherwise it is an item
    return ITEM;
  } // end of getItemViewType

  @SuppressWarnings("unchecked")
  public List getAllItems() {
    List items = new ArrayList();
    for (int i = 0; i < this.base.size(); i++) {
      if (this.headerType == null || !this.headerType.isInstance(this.base.get(i))) {
        items.add(this.base.get(i));
      } // end if
    } // end for
    return items;
  } // end of getAllItems

  @SuppressWarnings("unchecked")
  public PLFilter getFilter() {
    if (this.filter == null) {
      this.filter = new PLFilter(this, this.base, headerType, itemType);
    } // end if
    return this.filter;
  } // end of getFilter

  /**
   * Use these methods to modify the adapter WITHOUT affecting the base array
   */
  void _add(Object item) {
    super.add(item);
  } // end of _add

  void _addAll(Collection c) {
    for(Object item: c) super.add(item);
  } // end of _addAll

  void _remove(Object item) {
    super.remove(item);
  } // end of _remove

  void _clear() {
    super.clear();
  } // end of _clear

  void _insert(Object o, int index) {
    super.insert(o, index);
  } // end of _insert

} // end of PLArrayAdapter
