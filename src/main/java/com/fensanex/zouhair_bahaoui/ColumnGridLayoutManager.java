package com.fensanex.zouhair_bahaoui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends GridLayoutManager to compute the span count to best fit the width of the containing
 * RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int currentSpanCount;
    /**
     * The count given to the constructor, from which every computation starts.
     */
    protected final int defaultSpanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;


    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
        defaultSpanCount = spans;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * On tablets, picks the span count whose column width comes closest to the screen width
     * divided by the default span count; otherwise returns the default.
     */
    protected final int computeSpanCount(int spanCountDefault) {
        // spanCountDefault must be above zero, since it is used as a divisor.
        int spanCountOut = spanCountDefault;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountOut;
        }
        // A width of 0 means the view has not been laid out yet; the default is returned now and
        // recomputed after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView)
            );
        }
        else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                int width = recyclerView.getWidth();
                int maxGridWidth = ScreenUtils.getScreenWidth(context);
                int minColumnWidth = maxGridWidth / spanCountDefault;
                int nextDifference, difference = Integer.MAX_VALUE;
                // Tries from the default up to default + 8 and stops once the difference grows.
                // Example: screen 1200, default 3, width 1600 gives differences 133, 0, 80, so 4
                // is chosen.
                for (int s = 0; s < 9; s++) {
                    int spans = spanCountDefault + s;
                    nextDifference = Math.abs((width / spans) - minColumnWidth);
                    if (nextDifference < difference) {
                        spanCountOut = spans;
                        difference = nextDifference;
                    } else if (nextDifference > difference) {
                        break;
                    }
                }
            }
            else {
                recyclerView.getWidth();
            }
        }
        return spanCountOut;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the constructor's count, so a count computed earlier does not grow on each
        // attach.
        int spanCount = computeSpanCount(defaultSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Drops the view so that later computations return the default unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        currentSpanCount = spanCount;
    }


    /**
     * Recomputes the span count once the RecyclerView has been laid out, then removes itself.
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so that it runs only once.
            // Before Jelly Bean, only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()
                    ).setSpanCount(computeSpanCount(defaultSpanCount)
            );
        }
    }

}
