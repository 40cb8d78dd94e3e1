/*
 * Stand-in for the support library's menu-item helper that a shrunk build named "g"; the code
 * calls it only to show that a page is loading. Own code: b(item) puts the framework's
 * indeterminate ProgressBar in the item's place as its action view, so a spinner stands where
 * the item's word stood; a(item) takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

    /** Stops the refresh animation. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the refresh animation. */
    public static void b(MenuItem item) {
        if (item.getActionView() != null) {
            return;
        }
        // A MenuItem does not give its context: the menu inflates a framework layout with it, and
        // the spinner is made with the context of that view. The Holo spinner is drawn from images
        // and shows from its first frame; the Material one starts as an empty arc.
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext(), null, 0, android.R.style.Widget_Holo_ProgressBar));
    }
}
