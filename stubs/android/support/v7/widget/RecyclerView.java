/*
 * Stand-in for the support library's RecyclerView (the served support-v4 r7 has no v7 widgets).
 * Own code, called members only: a ViewGroup that holds its LayoutManager and tells it when the
 * view is attached to or detached from a window (set it before attaching). It lays out no children.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        // Unlike the support library, swapping managers while attached notifies neither the old
        // nor the new one.
        layoutManager = layout;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Places items in a RecyclerView; told when its view is attached to or detached from a window. */
    public abstract static class LayoutManager {

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    /** Keeps item views for reuse; handed to the LayoutManager on detach. */
    public static final class Recycler {
    }
}
