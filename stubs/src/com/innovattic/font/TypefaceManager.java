/*
 * Stand-in for com.innovattic.font.TypefaceManager (Innovattic font library, not served by any
 * Maven repository): a small working replacement. initialize() reads the font families from an
 * XML resource (res/xml/fonts) and getTypeface() loads their files from the app's assets.
 */
package com.innovattic.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.R;

/**
 * The font XML has the form
 * <pre>
 * &lt;familyset&gt;
 *   &lt;family&gt;
 *     &lt;nameset&gt;&lt;name&gt;opensans&lt;/name&gt;...&lt;/nameset&gt;
 *     &lt;fileset&gt;&lt;file&gt;fonts/opensans_regular.ttf&lt;/file&gt;...&lt;/fileset&gt;
 *   &lt;/family&gt;
 * &lt;/familyset&gt;
 * </pre>
 * The files of a family are listed in the order regular, bold, italic, bold-italic (the values of
 * Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC); a style whose file is not listed is derived from
 * the regular file.
 */
public class TypefaceManager {

    private static TypefaceManager instance;

    private final AssetManager assets;
    /** File lists by family name; every name in a family's nameset maps to the same list. */
    private final Map<String, List<String>> families = new HashMap<>();
    /** Loaded typefaces by family name and style. */
    private final Map<String, Typeface> typefaces = new HashMap<>();

    private TypefaceManager(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Reads the families from the XML resource fontsXmlRes; call once, from Application.onCreate.
     */
    public static void initialize(Context context, int fontsXmlRes) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TypefaceManager manager = new TypefaceManager(app.getAssets());
        XmlResourceParser parser = app.getResources().getXml(fontsXmlRes);
        try {
            manager.parse(parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the font families from resource 0x"
                    + Integer.toHexString(fontsXmlRes), e);
        } finally {
            parser.close();
        }
        instance = manager;
    }

    /**
     * The manager that initialize() set up; before initialize() one that knows no family, so every
     * getTypeface() answers null (the view keeps its default typeface).
     */
    public static synchronized TypefaceManager getInstance() {
        if (instance == null) {
            instance = new TypefaceManager(null);
        }
        return instance;
    }

    public Typeface getTypeface(String family) {
        return getTypeface(family, Typeface.NORMAL);
    }

    /**
     * The typeface of the named family in the given style, or null when no family has that name.
     */
    public synchronized Typeface getTypeface(String family, int style) {
        if (family == null) {
            return null;
        }
        List<String> files = families.get(family);
        if (files == null || files.isEmpty()) {
            return null;
        }
        style &= Typeface.BOLD_ITALIC;
        String key = family + "#" + style;
        Typeface typeface = typefaces.get(key);
        if (typeface == null) {
            if (style < files.size()) {
                typeface = Typeface.createFromAsset(assets, files.get(style));
            } else {
                typeface = Typeface.create(getTypeface(family, Typeface.NORMAL), style);
            }
            typefaces.put(key, typeface);
        }
        return typeface;
    }

    private void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
        List<String> names = null;
        List<String> files = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("family".equals(tag)) {
                    names = new ArrayList<>();
                    files = new ArrayList<>();
                } else if ("name".equals(tag) && names != null) {
                    names.add(parser.nextText().trim());
                } else if ("file".equals(tag) && files != null) {
                    files.add(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "family".equals(parser.getName()) && names != null) {
                for (String name : names) {
                    families.put(name, files);
                }
                names = null;
                files = null;
            }
        }
    }

    /**
     * The family named by the view's flFont attribute (styleable Fonts), or null.
     */
    static String readFont(View view, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.Fonts, defStyleAttr, 0);
        try {
            return a.getString(R.styleable.Fonts_flFont);
        } finally {
            a.recycle();
        }
    }

    /**
     * The style the view's current typeface has, e.g. after android:textStyle="bold".
     */
    static int currentStyle(Typeface typeface) {
        return typeface != null ? typeface.getStyle() : Typeface.NORMAL;
    }
}
