package com.ixlerel.dev500880.app698951;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens. onCreate sets the window up for the layout's own toolbar, lets the
 * subclass set its layout through the setContentView() hook, and shows Up when a parent screen of
 * this app can be reached; Up then goes to that parent.
 */
public abstract class AndromoActivity extends Activity {

    /** Finds the parent screen: the first of getParentClassNamesArray() that this app declares. */
    public static class ParentNavigationHelper {

        /**
         * True when the activity has a parent screen in this app. style is the screen's layout
         * style ("material"); every screen of this app has that one style, so it does not change
         * the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The style argument plays no part: the answer is only whether findParent finds a
            // screen this app declares.
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            // Names are tried in array order, so the first declared one wins; an empty array gives
            // null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class this app's manifest
                    // does not declare.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next one.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature has to be requested before setContentView(), because the window refuses
        // features once content is added.
        if (isToolbarEnabled()) {
            // The layout's toolbar becomes the action bar, so the window must not make its own.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        if (isToolbarEnabled()) {
            // This runs after setContentView() because R.id.toolbar has to be in the layout that
            // hook set.
            setActionBar(findViewById(R.id.toolbar));
        }
        // getActionBar() can be null when the window has no action bar.
        if (isParentReachable() && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, ParentNavigationHelper.findParent(this));
            // CLEAR_TOP ends the screens above an existing parent in the task instead of stacking
            // a second copy; finish() then ends this one.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Hook for an ad loaded after the screen has started; the ads are off, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Declared for the screens, which override them; nothing in this app reads them.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
