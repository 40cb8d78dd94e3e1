package com.ixlerel.dev500880.app698951;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Kinds of link the web page screen meets, and their short forms for messages. */
final class UrlUtils {

    /** The app's own scheme: andromo://ScreenName/page opens a screen of this app. */
    static final String APP_SCHEME = "andromo";

    private UrlUtils() {
    }

    static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        // Compared ignoring case, so HTTPS links count too, while the app scheme must match
        // exactly.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link without its scheme: "andromo://Screen/page.html" gives "Screen/page.html". */
    static String getDisplayUrl(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        // A link without "//", such as a mailto address, comes back whole.
        return part.startsWith("//") ? part.substring(2) : part;
    }

    /** A web address as people write it: "www.example.com/" gives "example.com". */
    static String formatForDisplay(String url) {
        if (url.startsWith("www.")) {
            url = url.substring(4);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The tel link with only the number's dialable characters: "tel:+1 (555) 010-99" gives "tel:+155501099". */
    static Uri cleanTelUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
