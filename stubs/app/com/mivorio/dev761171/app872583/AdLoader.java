package com.mivorio.dev761171.app872583;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows nothing, and the ad space stays empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
