/*
 * Stand-in for the support library's menu-item helper that a shrunk build named "g"; the code
 * calls it only to show that a page is loading. Own code: b(item) turns the item's icon (a
 * rotate drawable turns with its level) round and round, a(item) stops it.
 */
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.util.WeakHashMap;

public final class g {

    private static final WeakHashMap<MenuItem, ObjectAnimator> running = new WeakHashMap<>();

    /** Stops the refresh animation. */
    public static void a(MenuItem item) {
        ObjectAnimator animator = running.remove(item);
        if (animator != null) {
            animator.cancel();
            ((Drawable) animator.getTarget()).setLevel(0);
        }
    }

    /** Starts the refresh animation. */
    public static void b(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon == null || running.containsKey(item)) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofInt(icon, "level", 0, 10000);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        running.put(item, animator);
        animator.start();
    }
}
