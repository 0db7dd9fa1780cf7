/*
 * Downloads a URL into a locally cached file on a background thread, sending an AUTH_TOKEN header,
 * and reports progress and outcome to a listener. onPreExecute can build a horizontal progress
 * dialog whose cancellation cancels the task. doInBackground skips the network when the cached
 * file already exists; otherwise it streams the response body into that file while checkProgress
 * throttles publishProgress. onProgressUpdate feeds the dialog and listener, and onPostExecute or
 * onCancelled dismisses the dialog, may delete the cached file and notifies the listener.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is an async task wrapper that downloads a URL (as an authenticated user of course),
 * and does a callback once it is complete.
 */
public class DownloadUrlAsyncTask
        extends AsyncTask<Void, Long, Boolean> {
    public final String url;
    protected DownloadUrlAsyncTaskListener listener;
    protected boolean showProgressDialog;
    protected boolean progressDialogIndeterminate;
    protected boolean progressDialogCancellable;
    protected Context displayContext;
    protected ProgressDialog progressDialog;

    protected long lastProgressReportBytes = 0;
    /**
     * Fraction of the total size that must arrive before the next progress report; for example,
     * 10,000,000 bytes gives a step of 50,000 bytes.
     */
    private final static float PROGRESS_REPORT_THRESHOLD = .005f;
    /**
     * Computed lazily from the first total seen. When the product truncates to 0, as for a total
     * under 200 bytes or an unknown length of -1, it is recomputed on every call and any read that
     * adds bytes publishes progress.
     */
    private long progressThresholdBytes = 0;
    /**
     * 57,344 bytes, used both as the read buffer and as the BufferedInputStream size.
     */
    private final static int BUFFER_SIZE = 7 * 8 * 1024;

    protected boolean deleteFileIfFailed;
    /**
     * Converts byte counts to kilobytes so they fit ProgressDialog's int max and progress;
     * 3,145,728 bytes shows as 3072.
     */
    private final static float PROGRESS_MODIFIER = 1024;

    public DownloadUrlAsyncTask(String url, Context context, DownloadUrlAsyncTaskListener listener, boolean showProgressDialog, boolean progressDialogCancellable) {
        this.url = url;
        this.displayContext = context;
        this.listener = listener;
        this.showProgressDialog = showProgressDialog;
        this.progressDialogCancellable = progressDialogCancellable;
        this.progressDialogIndeterminate = false;
        this.deleteFileIfFailed = true;
    }

    /**
     * Before execute the value is only stored for onPreExecute; after the dialog exists it is
     * applied to the dialog as well.
     */
    public final void setProgressDialogIndeterminate(boolean progressDialogIndeterminate) {
        this.progressDialogIndeterminate = progressDialogIndeterminate;
        if(this.progressDialog != null) {
            progressDialog.setIndeterminate(progressDialogIndeterminate);
        }
    }

    /**
     * Sets whether or not the file should be deleted in the event that the AsyncTask fails or is cancelled.
     * Defaults to true
     * @param deleteFile True to delete file upon failure
     */
    public final void setDeleteFileIfFailed(boolean deleteFile) {
        this.deleteFileIfFailed = deleteFile;
    }

    public final ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is up before any progress is
        // published.
        if(showProgressDialog) {
            progressDialog = new ProgressDialog(displayContext);
            progressDialog.setTitle(displayContext.getString(R.string.Downloading));
            progressDialog.setCancelable(progressDialogCancellable);
            progressDialog.setIndeterminate(progressDialogIndeterminate);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if(progressDialogCancellable) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayContext.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.cancel();
                            }
                        });
            }
            // Fires for the Cancel button and, when the dialog is cancellable, for the back key.
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel (DialogInterface dialog) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Update percentage
        Long bytesSoFar = progress[0];
        Long totalBytes = progress[1];

        if (progressDialog != null) {
            // The maximum is reset on every update, so it follows the totalBytes of each report.
            progressDialog.setMax((int) (totalBytes / PROGRESS_MODIFIER));
            progressDialog.setProgress((int) (bytesSoFar / PROGRESS_MODIFIER));
        }

        if (listener != null) {
            listener.onDownloadUrlProgress(url, bytesSoFar, totalBytes);
        }
    }

    @Override
    protected Boolean doInBackground(Void... none) {
        // If the file exists, just return success
        File localFile = PLUtil.getCachedFile(url);
        // Any existing cached file counts as success without checking its size or contents.
        if (localFile.exists()) {
            return true;
        }

        FileOutputStream saveFileStream = null;
        try {
            URL fileUrl = new URL(url);

            HttpGet request = new HttpGet(fileUrl.toURI());
            request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            HttpResponse response = new DefaultHttpClient().execute(request);

            // A 404 returns false quietly; any other non-200 status is thrown, caught below,
            // logged, and also returns false.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (response.getStatusLine().getStatusCode() == 404) {
                    return false;
                }
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download url.", response.getStatusLine().getStatusCode()));
            }

            InputStream inStream = null;
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                long entitySize = entity.getContentLength();
                long bytesReceived = 0;

                saveFileStream = new FileOutputStream(localFile);
                inStream = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);
                byte buffer[] = new byte[BUFFER_SIZE];

                int dataSize = 0;
                // The first pass has dataSize 0, so it reports 0 bytes and writes nothing. Each
                // later pass counts and writes the bytes from the previous read, so the final
                // chunk is written before -1 ends the loop.
                while (dataSize != -1) {
                    bytesReceived += dataSize;
                    checkProgress(bytesReceived, entitySize);

                    if (isCancelled()) {
                        // The task is already cancelled, so AsyncTask delivers onCancelled, not
                        // onPostExecute, and this value is not seen by the listener.
                        return false;
                    }
                    saveFileStream.write(buffer, 0, dataSize);
                    dataSize = inStream.read(buffer, 0, BUFFER_SIZE);
                }
            }
        } catch (Exception e) {
            PLLog.printStackTrace(e);
            return false;
        } finally {
            // Runs on every exit, including cancellation and exceptions, so the output file is
            // closed before onCancelled or onPostExecute may delete it.
            if (saveFileStream != null) {
                try { saveFileStream.close(); } catch (Exception ignored) { }
            }
        }

        return true;
    }

    @Override
    protected void onCancelled() {
        // Replaces onPostExecute for a cancelled task, so the dialog must be dismissed here too.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Delete the corrupt file if download failed
        if(deleteFileIfFailed) {
            deleteFile();
        }

        if(listener != null) {
            listener.onDownloadUrlCancelled(url);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Delete the corrupt file if download failed
        if(!success && deleteFileIfFailed) {
            deleteFile();
        }

        if(listener != null) {
            // success is false for a 404, any other HTTP error or a thrown exception.
            listener.onDownloadUrlComplete(url, success);
        }
    }

    private void deleteFile() {
        File localFile = PLUtil.getCachedFile(url);
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    /**
     * With a 10,000,000-byte total the threshold is 50,000, so progress is published only once
     * bytesSoFar passes the last report plus 50,000, about 200 times in all.
     */
    private void checkProgress(Long bytesSoFar, Long totalBytes) {
        if (progressThresholdBytes == 0) {
            progressThresholdBytes = (int)(totalBytes * PROGRESS_REPORT_THRESHOLD);
        }
        if (bytesSoFar > (lastProgressReportBytes + progressThresholdBytes)) {
            lastProgressReportBytes = bytesSoFar;
            publishProgress(bytesSoFar, totalBytes);
        }
    }
}
