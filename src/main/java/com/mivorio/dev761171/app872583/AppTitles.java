package com.mivorio.dev761171.app872583;

import android.content.Context;

/**
 * The app's title, as share texts name it.
 */
final class AppTitles {

    private AppTitles() {
    }

    static int getTitleId(Context context) {
        return R.string.app_name;
    }

    /** The title with that string id. */
    static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
