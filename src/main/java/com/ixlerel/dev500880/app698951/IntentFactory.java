package com.ixlerel.dev500880.app698951;

import android.net.Uri;

/** Gives the links the web page screen hands to other apps the form those apps take. */
final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The link as its intent's data. kind is the code the screen gives each kind of link
     * (5432 tel, sms and market, 5418 mailto and geo, 5383 vnd.youtube); these links go on as
     * they are, so it changes nothing.
     */
    static Uri prepare(Uri uri, int kind) {
        return uri;
    }

    /** The link for another app: intent filters match schemes case-sensitively, in lower case. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
