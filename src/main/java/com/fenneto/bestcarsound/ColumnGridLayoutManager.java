/*
 * Grid layout manager that recalculates its span count whenever it is attached to a RecyclerView.
 * On tablets it chooses a span from the current one up to eight more, aiming for columns about as
 * wide as the screen width divided by the current span. On other devices it keeps the span. If the
 * view has no width yet, a one-shot global layout listener redoes the calculation after layout.
 * The view is held weakly and cleared on detach.
 */
package com.fenneto.bestcarsound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);
    /**
     * Updated by setSpanCount, so each new calculation starts from the last span applied.
     */
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public GlobalLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so that the listener runs only once per registration.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.view.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView view = recyclerViewRef.get();

        if (view == null) {
            return spanCount;
        }

        if (view.getWidth() == 0) {
            // Not laid out yet; recalculate once the width is known.
            GlobalLayoutListener listener = new GlobalLayoutListener(view);

            view.getViewTreeObserver().addOnGlobalLayoutListener(listener);

            return spanCount;
        } else {
            Context context = view.getContext();

            if (ScreenUtils.isTablet(context)) {
                int viewWidth = view.getWidth();
                // Target column width. Example: screen 1200, span 3, view 1600 gives a target of
                // 400; divisor 3 gives 533 (difference 133), and divisor 4 gives 400 (difference
                // 0) and is kept. Divisor 5 gives 320, whose difference of 80 exceeds the previous
                // 0, so the loop stops and returns 4.
                int minColumnWidth =
                        ScreenUtils.getScreenWidth(context)
                                / spanCount;

                int possibleSpanCount = spanCount;
                int minDifference = Integer.MAX_VALUE;
                int minResult = Integer.MAX_VALUE;

                // Try up to 9 larger span counts and pick the one whose column width
                // is closest to the target, stopping once the difference grows again.
                for (int i = 0; i < 9; i++) {
                    int divisor = spanCount + i;
                    int possibleColumnWidth = viewWidth / divisor;
                    int difference = Math.abs(possibleColumnWidth - minColumnWidth);

                    if (difference < minDifference) {
                        minDifference = difference;
                        possibleSpanCount = divisor;
                    } else if (difference > minResult) {
                        break;
                    }
                    // Holds the previous step's difference, not the minimum, so the loop breaks
                    // the first time the difference rises.
                    minResult = difference;
                }

                return possibleSpanCount;
            } else {
                return spanCount;
            }
        }
    }
}
