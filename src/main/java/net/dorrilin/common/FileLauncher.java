package net.dorrilin.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.android.volley.NetworkResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.ApiRawRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is an AsyncTask that attempts to download a file and open it.  It calls back to a specified callback
 * for additional customization.
 */
public class FileLauncher
    extends AsyncTask<Void, Long, FileLauncher.Result> {

    private final String url;
    private ProgressDialog progressDialog;
    private ProgressDialog initialLoadingDialog;
    private final Activity context;
    private List<ResolveInfo> activities;
    private FileTypeHandler handler;

    /**
     * Same threshold scheme as DownloadUrlAsyncTask: a report goes out once received bytes exceed
     * the last report by more than 0.5% of the total.
     */
    Long lastProgressReportBytes = 0L;
    int progressThresholdBytes = 0;
    private final static float PROGRESS_REPORT_THRESHOLD = .005f;
    private final static int BUFFER_SIZE = 7 * 8 * 1024;

    private final FileLauncherCallback callback;
    private String contentType;
    private File localFile;
    private Exception exception;
    private Intent launchIntent;

    /**
     * @param url Url to download and open
     * @param context Activity that launched this asynctask
     * @param callback FileLauncherCallback used for callback
     */
    public FileLauncher(String url, Activity context, FileLauncherCallback callback) {
        this.url = url;
        this.context = context;
        this.callback = callback;
        this.activities = new ArrayList<>();
    }

    /**
     * The first progress call also creates the download dialog in onProgressUpdate.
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

    /**
     * Runs in order: find a handler, optionally download, then query launchable activities. Any
     * non-Success step returns early.
     */
    @Override
    protected Result doInBackground(Void... nothing) {
        // Get the file handler for the url
        Result result = getHandler();
        if (result != Result.Success) {
            return result;
        }

        if (handler != null) {
            // Check to see if should download file
            boolean downloadFile;
            // A non-null answer from the callback overrides the handler's own download preference.
            if (callback != null) {
                Boolean download = callback.shouldDownloadFile();
                if (download != null) {
                    downloadFile = download;
                } else {
                    downloadFile = handler.shouldDownloadFile();
                }
            } else {
                downloadFile = handler.shouldDownloadFile();
            }

            // Download file if necessary, cancel if specified
            if (downloadFile) {
                result = download();

                // Download was failed or cancelled, return early
                if (result != Result.Success) {
                    // Clears localFile so onPostExecute never launches a partial or missing file.
                    localFile = null;
                    return result;
                }

                // Download successful, get local file
                localFile = PLUtil.getCachedFile(url);
            }

            // Set activities
            this.activities = handler.potentialLaunchActivities();

            if (activities.isEmpty()) {
                return Result.NoActivities;
            }

            return Result.Success;
        } else {
            return Result.NoFileTypeHandler;
        }
    }

    private Result download() {
        // If the file exists, just return success
        File localFile = PLUtil.getCachedFile(url);
        if (localFile.exists()) {
            return Result.Success;
        }

        FileOutputStream saveFileStream = null;
        try {
            // The first call: with a total of 1 the threshold computes to 0, so a report is
            // published at once, and it stays 0 for every later chunk.
            checkProgress(0L, 1L);
            URL fileUrl = new URL(url);

            HttpGet request = new HttpGet(fileUrl.toURI());
            request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            HttpResponse response = new DefaultHttpClient().execute(request);

            if (response.getStatusLine().getStatusCode() != 200) {
                if (response.getStatusLine().getStatusCode() == 404) {
                    return Result.CouldNotDownload;
                }
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download url.", response.getStatusLine().getStatusCode()));
            }

            InputStream inStream;
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                long entitySize = entity.getContentLength();
                long bytesReceived = 0;

                saveFileStream = new FileOutputStream(localFile);
                inStream = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);
                byte buffer[] = new byte[BUFFER_SIZE];

                int dataSize = 0;
                // dataSize starts at 0 so the first pass writes nothing; each later pass writes
                // the chunk read on the previous pass.
                while (dataSize != -1) {
                    bytesReceived += dataSize;
                    checkProgress(bytesReceived, entitySize);

                    if (isCancelled()) {
                        return Result.Cancelled;
                    }
                    saveFileStream.write(buffer, 0, dataSize);
                    dataSize = inStream.read(buffer, 0, BUFFER_SIZE);
                }
            }
        } catch (Exception e) {
            this.exception = e;
            // A partly written file is removed, so a later launch downloads it again.
            localFile.delete();
            return Result.ExceptionThrown;
        } finally {
            if (saveFileStream != null) {
                try { saveFileStream.close(); } catch (Exception ignored) { }
            }
        }
        return Result.Success;
    }

    /**
     * Matching by URL comes first and avoids a network call; only if no handler matches is a HEAD
     * request sent to read Content-Type.
     */
    private Result getHandler() {
        // Check for a simple file name match first
        for (FileTypeHandler handler : fileTypes) {
            if (handler.canHandleUrl(url)) {
                this.handler = handler;
                return Result.Success;
            }
        }

        // If filename match was found don't go out to the network
        if (this.handler == null) {
            // Get the head information from the request
            VolleyFuture<NetworkResponse> futureResult = new VolleyFuture<NetworkResponse>();
            ApiRawRequest request = new ApiRawRequest(PLUtil.HttpMethod.HEAD, url, futureResult);
            futureResult.setRequest(request);
            NetworkUtil.getInstance().addToRequestQueue(request);

            try {
                // Blocks the background thread until the HEAD request finishes.
                NetworkResponse response = futureResult.get();
                if (response != null) {
                    // Match a handler by content type
                    Map<String, String> headers = response.headers;
                    this.contentType = headers.get("Content-Type");
                    if (this.contentType != null) {
                        for (FileTypeHandler handler : fileTypes) {
                            // Handlers are tried in fileTypes order, so the first match wins.
                            if (handler.canHandleContentType(contentType)) {
                                this.handler = handler;
                                return Result.Success;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                exception = e;
                return Result.ExceptionThrown;
            }
        }

        this.handler = null;
        return Result.NoFileTypeHandler;
    }

    /**
     * Removes the cached file even if it was complete before this task started.
     */
    @Override
    protected void onCancelled() {
        // Delete file if it was downloaded and cancelled
        File localFile = PLUtil.getCachedFile(url);
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    @Override
    protected void onPreExecute() {
        initialLoadingDialog = PLUtil.getProgressDialog(context, context.getString(R.string.loading), false);
        initialLoadingDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Both dialogs are dismissed first so they never remain over a launched activity or an
        // error dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (initialLoadingDialog != null) {
            initialLoadingDialog.dismiss();
        }

        switch (result) {
            case Success:
                if (handler != null) {
                    launchIntent = handler.getLaunchIntent(url, localFile);
                }
                if (launchIntent != null) {
                    // A callback that returns true has taken over the launch, and the default
                    // startActivity is skipped.
                    if (callback != null && callback.launchFile(url, localFile, launchIntent)) {
                    } else {
                        try {
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                            // Launching the activity failed, let the callback or handler deal with it
                            if (callback != null && callback.exceptionThrown(e)) {
                            } else {
                                if (handler != null) {
                                    handler.exceptionLaunchingActivity(e, context);
                                }
                            }
                        }
                    }
                }
                break;
            case CouldNotDownload:
                break;
            case NoFileTypeHandler:
                if (callback != null) {
                    callback.noFileTypeHandlerFound();
                }
                break;
            case ExceptionThrown:
                if (callback != null && exception != null) {
                    callback.exceptionThrown(exception);
                }
                break;
            case NoActivities:
                // A callback returning true suppresses the handler's default dialog.
                if (callback != null && callback.noPotentialActivities()) {
                } else {
                    if (handler != null) {
                        handler.noPotentialActivities(context, url, localFile);
                    }
                }
                break;
            case Cancelled:
                break;
        }
    }

    /**
     * The first report only swaps the loading dialog for the progress dialog, and that report's
     * numbers are not applied.
     */
    @Override
    protected void onProgressUpdate(Long ... progress) {
        if (initialLoadingDialog != null) {
            initialLoadingDialog.dismiss();
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.Downloading);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.cancel();
                        }
                    });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel (DialogInterface dialog) {
                    // Passing false lets the current read finish; the loop exits at its next
                    // isCancelled check.
                    FileLauncher.this.cancel(false);
                }
            });
            progressDialog.show();
        } else {
            // Update percentage
            Long bytesSoFar = progress[0];
            Long totalBytes = progress[1];

            // Values are divided by 1024 to fit the dialog's int range; an unknown size of -1
            // gives max 0.
            progressDialog.setMax((int) (totalBytes / 1024));
            progressDialog.setProgress((int) (bytesSoFar / 1024));
        }
    }

    public enum Result {
        Success,
        NoFileTypeHandler,
        ExceptionThrown,
        CouldNotDownload,
        NoActivities,
        Cancelled
    }

    /**
     * Callback actions when downloading/launching a file.  Methods should return True
     * if they have perfomed all necessary actions or False to indicate returning to default behavior.
     */
    public static abstract class FileLauncherCallback {
        /**
         * No file type handler was found for the file type.
         */
        public void noFileTypeHandlerFound() { }

        /**
         * File launch was attempted but an exception was thrown.
         *
         * @param e Exception that was thrown
         * @return True if handled, False if not
         */
        public boolean exceptionThrown(Exception e) { return false; }

        /**
         * File was downloaded and is about to be launched in another application.
         *
         * @param url Url of the file that was downloaded
         * @param localFile File that was downloaded
         * @param launchIntent Intent that is about to be launched
         * @return True if handled, False if not
         */
        public boolean launchFile(String url, File localFile, Intent launchIntent) { return false; }

        /**
         * After attempting to download a file, no activities were found to display the file.
         *
         * @return True if handled, False if not
         */
        public boolean noPotentialActivities() { return false; }

        /**
         * Decides whether the file should be downloaded before launching.
         *
         * @return True if the file should be downloaded, False otherwise, null means the default file type handler decides.
         */
        public Boolean shouldDownloadFile() { return null; }
    }

    /**
     * Each handler decides whether it matches a URL or MIME type, how to launch the file, and how
     * to react when no app can open it.
     */
    public static abstract class FileTypeHandler {
        public abstract boolean canHandleContentType(String contentType);
        public abstract boolean canHandleUrl(String url);
        public abstract boolean shouldDownloadFile();
        public abstract Intent getLaunchIntent(String url, File savedFile);
        public abstract void noPotentialActivities(Activity context, String url, File savedFile);
        public abstract List<ResolveInfo> potentialLaunchActivities();
        public abstract void exceptionLaunchingActivity(Exception e, Activity context);
    }

    /**
     * Checked in this order by getHandler; shared by all FileLauncher instances.
     */
    public static final List<FileTypeHandler> fileTypes = new ArrayList<FileTypeHandler>() {{
        add(new PdfFileTypeHandler());
        add(new EpubFileTypeHandler());
    }};
}
