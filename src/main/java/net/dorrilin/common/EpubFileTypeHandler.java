/*
 * Tells FileLauncher how to treat EPUB books. It matches them by MIME type or by ".epub" in the
 * URL and always asks for a download first. It builds a VIEW intent for the saved file, or for the
 * URL when there is none. It lists installed activities that accept the EPUB type. When there are
 * none, it shows a non-cancellable alert whose OK button closes the calling activity. Launch
 * exceptions are ignored.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class EpubFileTypeHandler extends FileLauncher.FileTypeHandler {
    @Override
    public boolean canHandleContentType(String contentType) {
        return contentType.equalsIgnoreCase("application/epub+zip");
    }

    @Override
    public boolean canHandleUrl(String url) {
        // Plain substring test, so ".epub" anywhere in the URL, including a query string, matches.
        return url.contains(".epub");
    }

    @Override
    public boolean shouldDownloadFile() {
        return true;
    }

    @Override
    public Intent getLaunchIntent(String url, File savedFile) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        Uri path;
        if(savedFile != null) {
            if (Build.VERSION.SDK_INT < 23) {
                path = Uri.fromFile(savedFile);
            } else {
                Context context = PLApplication.getContext();
                launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", savedFile);
            }
            launchIntent.setDataAndType(path, "application/epub+zip");
        }
        else {
            launchIntent.setDataAndType(Uri.parse(url), "application/epub+zip");
        }

        return launchIntent;
    }

    @Override
    public void exceptionLaunchingActivity(Exception e, Activity context) {

    }

    @Override
    public void noPotentialActivities(final Activity context, String url, File savedFile) {
        PLUtil.getAlertDialogBuilder(context).setCancelable(false)
                .setMessage("No applications found that can open EPUB documents. Please download Google Play Books or another similar application.").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK is the only way out of the dialog, since it cannot be cancelled, so the
                // activity always finishes afterwards.
                context.finish();
            }
        }).show();
    }

    @Override
    public List<ResolveInfo> potentialLaunchActivities() {
        // No data URI is set, so activities are matched by MIME type alone.
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setType("application/epub+zip");

        Context context = PLApplication.getContext();
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(launchIntent, 0);
    }
}
