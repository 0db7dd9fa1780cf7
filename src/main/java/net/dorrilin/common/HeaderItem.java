package net.dorrilin.common;

/**
 * A list entry that is either a section header or an item.
 */
public interface HeaderItem<T> {

  /**
   * Text of a header entry; getItem gives an item entry's value.
   */
  CharSequence getHeader();

  T getItem();
}
