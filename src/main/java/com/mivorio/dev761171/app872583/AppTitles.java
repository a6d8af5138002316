package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's title, as share texts name it.
 */
final class AppTitles {

    private AppTitles() {
    }

    static int getTitleId(Context context) {
        return R.string.app_name;
    }

    /** The title with that string id; the app's name for any other id. */
    static String getTitle(Context context, int titleId) {
        try {
            return context.getString(titleId);
        } catch (Resources.NotFoundException e) {
            return context.getString(R.string.app_name);
        }
    }
}
