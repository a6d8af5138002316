package com.mivorio.dev761171.app872583;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Small questions about the links a page hands out.
 */
final class UriUtils {

    private UriUtils() {
    }

    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The host when there is one, else the whole link. */
    static String getDisplayName(Uri uri) {
        return uri.getHost() != null ? uri.getHost() : uri.toString();
    }

    /** A tel: link with the number's separators taken out. */
    static Uri getPhoneNumber(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    /** Local pages stay in the WebView even when links are handled outside it. */
    static boolean shouldLoadInternally(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    static String toDisplayText(String text) {
        return Uri.decode(text);
    }
}
