/*
 * Static helpers that read colours and resource ids from themes through TypedValue and TypedArray,
 * and derive text colours from a background. A screen reads a theme's background, then picks a
 * contrasting or dimmed colour from it. It can also lay a theme over its own and read that theme's
 * text colours.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours and resources read from themes. The screens take the colours of their controls from
 * the toolbar theme: Audio575718 and Audio575720 from its background, Audio575723 and Audio575725
 * from its text colours.
 */
final class ThemeUtils {
    /**
     * Both text colours have the same alpha, so the only choice made between them is light or
     * dark.
     */
    private static final int LIGHT_TEXT = 0xdfffffff;
    private static final int DARK_TEXT = 0xdf000000;

    private ThemeUtils() {
    }

    /**
     * Passing true resolves references to the final value; if the attribute is missing, the fresh
     * TypedValue's data of 0 is returned.
     */
    static int resolveColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.data;
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    static int resolveResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    static int getThemeBackgroundColor(Context context, int themeResId) {
        // Reads colorBackground through the given theme resource, with 0 as the fallback when no
        // colour is found.
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.colorBackground});
        int color = a.getColor(0, 0);
        // TypedArrays are pooled, so each is recycled right after its one value is read.
        a.recycle();
        return color;
    }

    /**
     * Light text on a dark background, dark text on a light one.
     */
    static int getContrastColor(int bgColor) {
        // Example: black (luminance 0) gives LIGHT_TEXT, white (1.0) gives DARK_TEXT, and mid grey
        // 0xff808080 (luminance about 0.22) still gives LIGHT_TEXT.
        return ColorUtils.calculateLuminance(bgColor) < 0.5 ? LIGHT_TEXT : DARK_TEXT;
    }

    /**
     * Half way from the colour to the background, for inactive icons.
     */
    static int getDimmedColor(int bgColor, int fgColor) {
        // Each channel is averaged and truncated, e.g. white over black gives 0xff7f7f7f.
        return ColorUtils.blendARGB(fgColor, bgColor, 0.5f);
    }

    /**
     * The context's theme with the given theme laid over it.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means attributes the overlay leaves unset keep the
        // context's values; applyStyle with force true lets the overlay replace those it does set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        // Falls back to light text when the theme has no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, LIGHT_TEXT);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Reads one attribute from the theme as a colour, returning the fallback when the theme does
     * not define it.
     */
    private static int getColor(Resources.Theme theme, int attrId, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attrId});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
