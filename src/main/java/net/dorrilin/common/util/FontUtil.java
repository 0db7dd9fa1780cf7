/*
 * Each accessor resolves a typeface by family key and style from the TypefaceManager singleton.
 * All of them use the OPEN_SANS key except topStoriesFont, which passes LEAGUE_GOTHIC without a
 * style.
 */
package net.dorrilin.common.util;

import android.graphics.Typeface;

import com.innovattic.font.TypefaceManager;

public final class FontUtil {

    private static final String OPEN_SANS = "opensans";
    private static final String LEAGUE_GOTHIC = "league_gothic";

    private FontUtil() {

    }

    public static Typeface actionbarTitleFont() {
        return TypefaceManager.getInstance().getTypeface(OPEN_SANS, Typeface.BOLD);
    }

    public static Typeface mainFont() {
        return mainFont(Typeface.NORMAL);
    }

    /**
     * style takes Typeface constants such as Typeface.BOLD or Typeface.ITALIC; the no-argument
     * overload passes Typeface.NORMAL.
     */
    public static Typeface mainFont(int style) {
        return TypefaceManager.getInstance().getTypeface(OPEN_SANS, style);
    }

    public static Typeface marqueeTitleFont() {
        return TypefaceManager.getInstance().getTypeface(OPEN_SANS, Typeface.ITALIC);
    }

    public static Typeface topStoriesFont() {
        return TypefaceManager.getInstance().getTypeface(LEAGUE_GOTHIC);
    }
}
