/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle (android-pdf-viewer; the
 * served library renders through native libraries that the JVM cannot load): the page scroll
 * handle that PDFView.Configurator.scrollHandle takes; it shows nothing.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.RelativeLayout;

public class DefaultScrollHandle extends RelativeLayout {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
