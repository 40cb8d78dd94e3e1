/*
 * Stand-in for the support library's ContextCompat (the served support-v4 r7 lacks it). Own code,
 * written from the app's calls: startForegroundService and checkSelfPermission, handed on to the
 * Android framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

    /** Starts the service as a foreground service where the platform has that (API 26+). */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
