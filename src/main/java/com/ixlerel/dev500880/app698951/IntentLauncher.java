package com.ixlerel.dev500880.app698951;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what the web page screen's links ask for. */
final class IntentLauncher {

    private IntentLauncher() {
    }

    /** A messaging intent for an sms or smsto link (the scheme names which; both compose a message). */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the screen an app link names: andromo://ScreenName opens this app's ScreenName, and a
     * path after it (andromo://ScreenName/page.html) is the page that screen shows. False when this
     * app has no such screen.
     */
    static boolean launch(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra("com.ixlerel.dev500880.app698951.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the address in the app that views it; ActivityNotFoundException when there is none. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
