/*
 * Works out whether a URL points to a PDF or EPUB and routes it either to an external viewer app
 * or to the Google Docs viewer inside a WebViewFragment. doInBackground first looks for ".pdf" or
 * ".epub" in the URL text, and otherwise sends a HEAD request and checks the Content-Type header.
 * On a match, download posts activity.downloadUrl to the UI thread, but only when
 * launchExternalIntent is set. onPostExecute either opens the Docs viewer for a PDF or marks the
 * fragment as not showing a PDF. The public launchPdf opens the cached file in a matching app,
 * falling back to a warning for EPUB or to the Docs viewer for PDF.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckIfPdfAsyncTask extends AsyncTask<Void, Long, Boolean> {

    private String url;
    private WebViewFragment webViewFragment;
    /**
     * Set during doInBackground and read by launchPdf and onPostExecute, so both depend on the
     * task having run.
     */
    private boolean isEPub;
    private PLActivity activity;
    private boolean launchExternalIntent;
    /**
     * Lets the Docs viewer URL load at most once, since launchPdf and onPostExecute can each
     * request it.
     */
    private boolean loadedInWebView;

    public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment, PLActivity activity) {
        // Defaults to handing documents to an external app.
        this(url, webViewFragment, activity, true);
    }

    public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment, PLActivity activity, boolean launchExternalIntent) {
        this.url = url;
        this.webViewFragment = webViewFragment;
        this.activity = activity;
        this.launchExternalIntent = launchExternalIntent;
        this.loadedInWebView = false;
    }

    @Override
    protected void onPreExecute() {
        if (webViewFragment != null) {
            webViewFragment.startLoadingSpinner();
        }
    }

    private void download() {
        if (launchExternalIntent) {
            // doInBackground runs off the UI thread, so the activity call is posted back to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.downloadUrl(url, true);
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        if (url == null || url.length() == 0) {
            return false;
        } else {
            isEPub = url.contains(".epub");

            if (url.contains(".pdf") || isEPub) {
                download();
                return true;
            } else {
                // try to find Content-Type from header

                DefaultHttpClient client = new DefaultHttpClient();
                HttpHead head = null;
                try {
                    // A malformed URL makes the constructor throw; head stays null and the task
                    // returns false without a request.
                    head = new HttpHead(url);
                } catch (IllegalArgumentException x) {
                    x.printStackTrace();
                }

                if (head != null) {
                    try {
                        HttpResponse response = client.execute(head);

                        Header[] contentTypeHeaders = response.getHeaders("Content-Type");

                        if (contentTypeHeaders.length > 0) {
                            // Only the first Content-Type header is compared, and by exact string,
                            // so "application/pdf; charset=binary" would not match.
                            if (contentTypeHeaders[0].getValue().equals("application/pdf")) {
                                download();
                                return true;
                            } else if (contentTypeHeaders[0].getValue().equals("application/epub+zip")) {
                                isEPub = true;
                                download();
                                return true;
                            }
                        }

                    } catch (IOException x) {
                        // A network failure also ends in false, the same result as a non-PDF
                        // response.
                        x.printStackTrace();
                    }
                }

                return false;
            }
        }
    }

    private void showEPubWarning() {
        // Not cancelable, so the only way out is OK, which finishes the activity.
        PLUtil.getAlertDialogBuilder(activity)
                .setCancelable(false)
                .setMessage("No applications found that can open EPUB documents. Please download Google Play Books or another similar application.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                }).show();
    }

    public void launchPdf() {

        // The Docs viewer loads here, yet the method carries on: the app query and setPdf still
        // run, while the intent block below is skipped.
        if (!launchExternalIntent) {
            openPdfUrlInGoogleDocs();
        }

        String contentType = "application/pdf";

        if (isEPub) {
            contentType = "application/epub+zip";
        }

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

        pdfIntent.setType(contentType);

        PackageManager packageManager = activity.getPackageManager();

        // The query uses only the MIME type with no data, so a non-empty list means some installed
        // app claims that type.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(pdfIntent, 0);

        if (resolveInfoList.size() > 0) {
            File pdfFile = PLUtil.getCachedFile(url);

            // A missing cache file becomes null, and the fragment is told whether a local copy
            // exists.
            if (!pdfFile.exists()) {
                pdfFile = null;
            }

            if (webViewFragment != null) {
                webViewFragment.setPdf(pdfFile != null);
            }

            if (launchExternalIntent) {
                try {
                    Uri uri;

                    // Before M a plain file Uri is used; from M onward a FileProvider content Uri
                    // with the package name plus ".provider" as authority, plus a read grant, lets
                    // the other app open the file.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        uri = Uri.fromFile(pdfFile);
                    } else {
                        Context context = PLApplication.getContext();
                        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);
                    }

                    pdfIntent.setDataAndType(uri, contentType);

                    activity.startActivity(pdfIntent);
                    activity.finish();
                } catch (Exception x) {
                    PLLog.printStackTrace(x);

                    // Any failure launching the viewer falls back to the EPUB warning or to the
                    // Docs viewer for a PDF.
                    if (isEPub) {
                        showEPubWarning();
                    } else {
                        openPdfUrlInGoogleDocs();
                    }
                }
            }
        } else if (isEPub) {  // no external app can open the ePub
            showEPubWarning();
        } else {
            openPdfUrlInGoogleDocs();
        }
    }

    @Override
    protected void onPostExecute(Boolean isPDF) {
        // Runs on the UI thread; a PDF loads in the viewer at once when not launching externally,
        // while an EPUB never does.
        if (isPDF && !launchExternalIntent && !isEPub) {
            openPdfUrlInGoogleDocs();
        }

        if (!isPDF && webViewFragment != null) {
            webViewFragment.setPdf(false);
        }
    }

    private void openPdfUrlInGoogleDocs() {
        if (webViewFragment != null && !loadedInWebView) {
            loadedInWebView = true;
            webViewFragment.loadWebsite(CustomLink.getGoogleDocViewerUrl(url));
        }
    }
}
