package net.dorrilin.common;

/**
 * Receives the progress and the outcome of a {@link DownloadUrlAsyncTask}.
 */
public interface DownloadUrlAsyncTaskListener {

  /**
   * Called as the download of url proceeds; bytesSoFar counts toward totalBytes.
   */
  void onDownloadUrlProgress(String url, long bytesSoFar, long totalBytes);

  void onDownloadUrlCancelled(String url);

  void onDownloadUrlComplete(String url, boolean success);
}
