package net.dorrilin.common.util;

import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class Files {

    /** Reads a file and writes it to another file. This is not suitable for binary files, doesn't do
     * anything to support them. This method uses Readers and Writers to read character-based files. **/
    public static void copy(File source, File dest) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(source));
        FileWriter writer = new FileWriter(dest);
        // 2 << 10 is 2048, so each read moves at most 2048 chars.
        char[] buffer = new char[2 << 10];

        int read;
        while ((read = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, read);
        }

        // Streams are closed only on success; an exception from read or write leaves both open.
        reader.close();
        writer.close();
    }

    /**
     * Attempts to move (via renaming the file). If this fails, falls back to copying and
     * deleting.
     *
     * @param source The file that will be moved
     * @param dest The destination file
     * @throws IOException If any error occurs at all
     */
    public static void move(File source, File dest) throws IOException {
        // renameTo fails across filesystems (e.g. internal to external storage), which is what the
        // copy fallback covers.
        if (!source.renameTo(dest)) {
            // A byte copy: copy() reads characters and would change a binary file such as audio.
            if (!PLUtil.copyFile(source, dest)) {
                throw new IOException("Unable to copy " + source);
            }

            // When the source can't be deleted, the copy at dest is removed so the file doesn't
            // exist twice; either way an IOException is thrown.
            if (!source.delete()) {
                if (!dest.delete()) {
                    throw new IOException("Unable to delete " + dest);
                } else {
                    throw new IOException("Unable to delete " + source);
                }
            }
        }
    }

    public static void write(byte[] data, File destination) throws IOException {
        FileOutputStream fOut = new FileOutputStream(destination);
        fOut.write(data);
        fOut.close();
    }

    /** Clear cache folder, ignore lib directory */
    public static void clearCacheDirectory() {
        // The sync manager instance is created before CookieManager is used; cookies are cleared
        // even when the cache directory is missing.
        CookieSyncManager.createInstance(PLApplication.getContext());
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();

        File cacheDir = getCacheDirectory();
        if (cacheDir.exists()) {
            String[] children = cacheDir.list();
            // list() returns null on an I/O error, which would throw here.
            for (String child : children) {
                if (child.equals("lib")) { // ignore lib folder
                    continue;
                }
                File file = new File(cacheDir, child);
                deleteDirectory(file);
            }
        }
    }

    /**
     * Depth-first: children go before their parent, because File.delete only removes empty
     * directories. Stops at the first failure and returns false, leaving the rest in place.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            for (String child : children) {
                boolean success = deleteDirectory(new File(directory, child));
                if (!success) {
                    return false;
                }
            }
        }
        return directory != null && directory.delete();
    }

    public static File getCacheDirectory() {
        // External cache is preferred while storage is mounted; getExternalCacheDir can still
        // return null, so internal cache is the fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCachePath = PLApplication.getContext().getExternalCacheDir();
            return externalCachePath == null ? PLApplication.getContext().getCacheDir() : externalCachePath;
        } else  {
            return PLApplication.getContext().getCacheDir();
        }
    }

    public static File getCachedFile(final String prefix, boolean isImage) throws IOException {
        File tempFile = createTempFile(prefix, PLUtil.getCache());
        if(!tempFile.exists()) {
            tempFile.mkdir();
        }
        if(!tempFile.exists()) {
            tempFile.createNewFile();
        }
        return tempFile;
    }

    public static File createTempFile() throws IOException {
        // The current time in milliseconds is the prefix, which createTempFile hashes before use.
        return createTempFile(String.valueOf(System.currentTimeMillis()), Files.getCacheDirectory());
    }

    public static File createTempFile(String prefix, File cacheDir) throws IOException {
        PLLog.debug("File name", prefix);
        PLLog.debug("File folder", cacheDir.toString());

        // The prefix is hashed with PLUtil.md5, so any string works as a name; if cacheDir doesn't
        // exist, the default cache directory is used instead. createTempFile already creates an
        // empty file, so the checks below only act if it has vanished since.
        File tempFile = File.createTempFile(PLUtil.md5(prefix), null,
                cacheDir.exists() ? cacheDir : getCacheDirectory());
        if(!tempFile.exists()) {
            tempFile.mkdir();
        }
        if(!tempFile.exists()) {
            tempFile.createNewFile();
        }
        return tempFile;
    }
    public static Uri copyUriToTempFile(Uri uri) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // Only file-path Uris work: the Uri path is opened as a local file, and null is returned
        // when it can't be read.
        String location = uri.getPath();
        String target;
        try {
            target = Files.createTempFile().getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            in = new BufferedInputStream(new FileInputStream(location));
            out = new BufferedOutputStream(new FileOutputStream(target, false));
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if(in != null) in.close();
                if(out != null) out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return Uri.parse(target);
    }
}
