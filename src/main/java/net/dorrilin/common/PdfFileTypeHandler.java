/*
 * Claims PDFs for the file launcher, either by MIME type or by a url containing .pdf, and builds a
 * view intent for them. A downloaded file is given as a content URI from the app's FileProvider
 * with read permission granted from API level M on, and as a plain file URI below that. Without a
 * file, the url itself is opened. When no activity can open it, the url is shown in CustomLink
 * instead.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfFileTypeHandler extends FileLauncher.FileTypeHandler {

    @Override
    public boolean canHandleContentType(String contentType) {
        return contentType.equalsIgnoreCase("application/pdf");
    }

    @Override
    public boolean canHandleUrl(String url) {
        // Matches anywhere in the url, so a query such as ?f=a.pdf also qualifies.
        return url.contains(".pdf");
    }

    @Override
    public Intent getLaunchIntent(String url, File savedFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (savedFile != null) {
            Uri path;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                path = Uri.fromFile(savedFile);
            }
            else {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Context context = PLApplication.getContext();
                // The authority is the package name plus .provider, which must match the
                // FileProvider declared for the app.
                path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", savedFile);
            }
            intent.setDataAndType(path, "application/pdf");
        }
        else {
            Uri path = Uri.parse(url);
            intent.setDataAndType(path, "application/pdf");
        }
        return intent;
    }

    @Override
    public void noPotentialActivities(Activity activity, String url, File savedFile) {
        Intent intent = new Intent(activity, CustomLink.class);
        intent.putExtra("url", url);
        // Opens the url inside this app through CustomLink, with launchExternalIntent set to
        // false.
        intent.putExtra("launchExternalIntent", false);
        activity.startActivity(intent);
    }

    @Override
    public List<ResolveInfo> potentialLaunchActivities() {
        return new ArrayList<>();
    }

    @Override
    public void exceptionLaunchingActivity(Exception exception, Activity activity) {

    }

    @Override
    public boolean shouldDownloadFile() {
        return true;
    }

}
