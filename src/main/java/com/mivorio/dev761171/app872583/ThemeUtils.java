package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the app theme and of the toolbar theme, for the controls below the toolbar.
 */
final class ThemeUtils {

    static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource a theme attribute names; 0 when it is unset. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour, the colour of the toolbar's title. */
    static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The theme's secondary text colour, for controls that are off. */
    static int getSecondaryColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, DEFAULT_COLOR);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
