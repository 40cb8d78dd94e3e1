package com.ixlerel.dev500880.app698951;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Reference width 360dp (360 px at the default density); starting from 2 columns the target
 * column width is 180 px.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RecyclerView showRecyclerView(int width, ColumnGridLayoutManager manager) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        // The width is in pixels, so 720 means 720 px.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, 100));
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void widthUnknownAtAttach_recalculatedOnceAfterLayout() {
        // The default count 2 is also where the search for a count starts.
        RecyclerView recyclerView = showRecyclerView(720, new ColumnGridLayoutManager(activity, 2));
        // attached before the first layout: width 0, the default count stays until laid out
        assertEquals(0, recyclerView.getWidth());
        assertEquals(2, spanCount(recyclerView));

        // Layout runs only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // 720 / 4 = 180 fits the 180 px target exactly; 5 columns (144) is further off
        assertEquals(720, recyclerView.getWidth());
        assertEquals(4, spanCount(recyclerView));

        // the listener removed itself: a later layout with another width changes nothing
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.width = 1440;
        recyclerView.setLayoutParams(params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1440, recyclerView.getWidth());
        assertEquals(4, spanCount(recyclerView));
    }

    @Test
    public void widthKnownAtAttach_calculatedAtOnce_triesAtMostNineCounts() {
        RecyclerView recyclerView = showRecyclerView(4000, new ColumnGridLayoutManager(activity, 2));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Detached so that a new manager meets a view that already has its width when attached
        // again.
        parent.removeView(recyclerView);

        // a laid-out view keeps its width: a fresh manager is set up on attach, no layout needed
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        parent.addView(recyclerView);
        // the best fit (22 columns of 181 px) lies beyond 2..10: the last count tried wins
        assertEquals(10, spanCount(recyclerView));

        // attached again at the same width: worked out from the default 2 again, not from 10
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(10, spanCount(recyclerView));
    }
}
