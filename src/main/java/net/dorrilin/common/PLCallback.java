/*
 * Callback base class whose progress hook is optional and whose result handler subclasses must
 * implement.
 */
package net.dorrilin.common;

public abstract class PLCallback<Result, Progress> {
  /**
   * Does nothing unless overridden.
   */
  public void onProgressUpdate(Progress... values) { }

  public abstract void onPostExecute(Result result);
} // end of PLCallback
