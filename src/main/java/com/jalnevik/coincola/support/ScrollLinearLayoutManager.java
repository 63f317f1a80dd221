/*
 * Makes smooth scrolling to a position run at a fixed, density-scaled pace. It does this by
 * handing each request to a LinearSmoothScroller that overrides only the speed and takes its
 * direction from this manager.
 */
package com.jalnevik.coincola.support;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Description: 自定义平滑滑动速度的LinearLayoutManager
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {
    private static final float SPEED_CONSTANT = 7500;

    public ScrollLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // LinearSmoothScroller reads this as milliseconds per pixel, so a larger constant
                // gives a slower scroll. For example, at 480 dpi this returns 7500 / 480 = 15.625
                // ms for each pixel.
                return SPEED_CONSTANT / displayMetrics.densityDpi;
            }

            @Nullable
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // The direction comes from the layout manager, so the scroll follows its
                // orientation and reverse-layout settings.
                return ScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
