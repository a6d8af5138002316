package com.mivorio.dev761171.app872583;

import java.util.Locale;

/**
 * Play times as the controls show them.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", "0:00" for zero or less. */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
