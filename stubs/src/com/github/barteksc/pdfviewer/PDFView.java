/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer; the served library
 * renders through native libraries (PdfiumAndroid) that the JVM cannot load): a plain view that
 * draws nothing. load() keeps the file it was given and the page count read from the PDF, so a
 * test can check what was shown.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {

    private static final String TAG = "PDFView";

    /** A page object: "/Type /Page" (the page tree is "/Type /Pages"). */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private File file;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file last loaded, or null. */
    public File getFile() {
        return file;
    }

    /**
     * The number of page objects in the loaded file ("/Type /Page" entries; pages kept inside
     * compressed object streams are not seen); 0 before load or when the file cannot be read.
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Reads the file on the calling thread and renders nothing; the library decodes in the
     * background and draws the pages.
     */
    private void load(File file) {
        this.file = file;
        this.pageCount = 0;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            String text = bytes.toString("ISO-8859-1");
            Matcher m = PAGE.matcher(text);
            while (m.find()) {
                pageCount++;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file, e);
        }
    }

    public class Configurator {

        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * These options are ignored in this stub; the library applies them when the document
         * loads.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            PDFView.this.load(file);
        }
    }
}
