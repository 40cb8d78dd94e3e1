/*
 * Stand-in for the support library's ActivityCompat (the served support-v4 r7 lacks
 * requestPermissions). Own code: hands the runtime-permission calls on to the Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Below API 23 the library answers by itself; this always calls the Activity.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
