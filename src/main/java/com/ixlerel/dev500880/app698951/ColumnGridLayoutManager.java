package com.ixlerel.dev500880.app698951;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@code GridLayoutManager} that adapts its number of columns to the width of the attached
 * {@code RecyclerView} so that column widths stay close to a reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak reference to the attached {@code RecyclerView}, used by {@code calculateSpanCount()}
     * without keeping the view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The span count last set via {@code setSpanCount()}.
     */
    protected int spanCount;

    /**
     * The span count given at construction, used as the base for {@code calculateSpanCount()}.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Calculates the number of columns whose width best matches the reference column width
     * (reference width divided by the default span count), trying up to 9 span counts starting
     * at the default.
     *
     * @param defaultSpanCount the span count used when no right-sizing can be done
     * @return the selected number of columns
     */
    protected final int calculateSpanCount(int defaultSpanCount) {

        // No attached view means no width to measure, so the given count is kept.
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // not laid out yet: recalculate once the layout is done
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // Zero width means the view is not laid out; the listener reruns this calculation once
            // a width exists.
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        int selectedSpanCount = defaultSpanCount;

        if (!ScreenUtils.isAdaptiveLayout(context)) {
            // Non-adaptive layouts always keep the default count.
            return defaultSpanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        // Example: reference width 1200 and default 3 gives a target column width of 400.
        final int defaultColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
        int potentialSpanCount = defaultSpanCount;
        int minWidthDelta = Integer.MAX_VALUE;
        int previousWidthDelta = Integer.MAX_VALUE;
        // Tries defaultSpanCount through defaultSpanCount + 8; e.g. width 1600 with target 400
        // checks 533, 400, … and picks 4, then stops once the delta grows.
        for (int i = 0; i < 9; ++i, ++potentialSpanCount) {
            final int columnWidth = recyclerViewWidth / potentialSpanCount;
            final int currentWidthDelta = Math.abs(columnWidth - defaultColumnWidth);
            if (currentWidthDelta < minWidthDelta) {
                minWidthDelta = currentWidthDelta;
                selectedSpanCount = potentialSpanCount;
            } else if (currentWidthDelta > previousWidthDelta) {
                return selectedSpanCount;
            }
            previousWidthDelta = currentWidthDelta;
        }
        return selectedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes from the default count, so repeated attaches at one width give one result.
        setSpanCount(calculateSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Detach the weakly referenced recyclerView again
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recalculates the span count once the {@code RecyclerView} has been laid out and its width
     * is known, then removes itself.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener was deprecated in API 16 in favour of
            // removeOnGlobalLayoutListener; removing first keeps this a one-shot recalculation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Casting assumes the view still uses a GridLayoutManager; any other layout manager
            // throws ClassCastException.
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.defaultSpanCount));
        }
    }
}
