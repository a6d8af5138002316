package com.mivorio.dev761171.app872583;

import android.net.Uri;

/**
 * Prepares links before they are handed to other apps.
 */
final class UriEncoder {

    private UriEncoder() {
    }

    /** The flags' meaning is not known, so the link goes out as it came. */
    static Uri encode(Uri uri, int flags) {
        return uri;
    }

    /** The link as another app expects it: scheme in lower case. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
