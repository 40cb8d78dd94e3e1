/*
 * Stand-in for the support library's ContextCompat (the served support-v4 r7 has none). Own code:
 * hands the permission check on to the Context.
 */
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
