/*
 * Grid layout manager that, when ScreenUtils allows adaptive columns, may raise the span count
 * above the requested one so that columns measured across the RecyclerView's width stay close to
 * the width the requested count gives across the whole screen. The requested count lives in
 * spanCount through setSpanCount, and computed counts go straight to super.setSpanCount so they
 * never replace the request. Computing needs an attached view with a nonzero width. It runs on
 * attach, and a one-shot global layout listener reruns it once the view has been laid out.
 */
package com.eldevan.burungruak;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it fires only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The computed count goes to the grid alone, so spanCount keeps the count asked for
            // and each recomputation starts from it.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * A weak reference does not keep the view reachable. Detach resets it to empty, and
     * computeSpanCount then returns the request unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Uses the given span count as a lower limit and finds the span count whose column width
     * is closest to the column width that span count gives across the screen width.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }
        // A width of 0 means the view has not been laid out yet, so the requested count is used
        // for now and recomputed after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return newSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {

            int recyclerWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Example: with a screen of 1080, spanCount 2 and a view 1600 wide, the target is 540.
            // Span 2 gives 800 (delta 260), span 3 gives 533 (delta 7, the best), and span 4 gives
            // 400 (delta 140, rising), which stops the loop with a result of 3.
            int initialRequiredColumnWidth = screenWidth / spanCount;

            int bestGuessSpanCount = spanCount;
            int bestGuessTotalDelta = Integer.MAX_VALUE;
            int previousColumnDelta = Integer.MAX_VALUE;

            // Tries at most nine counts, from spanCount to spanCount plus 8, and stops once the
            // delta grows. spanCount must be at least 1, because it is a divisor.
            for (int i = 0; i < 9; i++) {
                int currentSpanCount = spanCount + i;
                int currentColumnWidth = recyclerWidth / currentSpanCount;
                int columnDelta = Math.abs(currentColumnWidth - initialRequiredColumnWidth);

                if (columnDelta < bestGuessTotalDelta) {
                    bestGuessTotalDelta = columnDelta;
                    bestGuessSpanCount = currentSpanCount;
                } else if (columnDelta > previousColumnDelta) {
                    break;
                }
                previousColumnDelta = columnDelta;
            }
            newSpanCount = bestGuessSpanCount;
        } else {
            newSpanCount = spanCount;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
