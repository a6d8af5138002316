package com.mivorio.dev761171.app872583;

import android.content.Context;

import java.util.Arrays;

/**
 * Where a screen stands in the navigation group.
 */
final class NavigationHelper {

    private NavigationHelper() {
    }

    /** The screen's position in activity_000_classes, -1 when it is not listed. */
    static int getNavigationId(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName());
    }
}
