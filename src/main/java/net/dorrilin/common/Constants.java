package net.dorrilin.common;

/**
 * Sizes used when decoding list images.
 */
public class Constants {

  /**
   * Height in pixels of a one-line list row (R.dimen.one_line_row_height).
   */
  public static final int one_line_row_height =
    PLApplication.getContext().getResources().getDimensionPixelSize(R.dimen.one_line_row_height);
}
