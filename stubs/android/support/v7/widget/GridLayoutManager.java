/*
 * Stand-in for the support library's GridLayoutManager (the served support-v4 r7 has no v7 widgets).
 * Own code, called members only: a RecyclerView.LayoutManager that keeps its span count.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // The support library rejects span counts below 1; this stub keeps any value.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
