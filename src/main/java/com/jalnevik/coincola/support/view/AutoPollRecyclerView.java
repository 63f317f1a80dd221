/*
 * Shows a list that scrolls itself smoothly to its last item once, after the first layout. Hand
 * dragging is blocked, and each visible row fades by its distance from the vertical middle. The
 * list takes every touch itself, so rows get no events, and a short tap becomes a click on the
 * whole view.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevik.coincola.support.ScrollLinearLayoutManager;

public class AutoPollRecyclerView extends RecyclerView {

    private boolean autoStartPending = true; //用來控制首次自動啟動， 這一次執行後就不會再自動啟動，要啟動需手動調用startAutoScroll
    private boolean autoScrolling = false;
    private float downX = 0, downY = 0;

    public AutoPollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new ScrollLinearLayoutManager(getContext()));
    }

    /**
     * 依距離中心的距離給item設定透明度
     * @param view 子元素
     */
    private void applyCenterAlpha(View view, RecyclerView parent) {
        float itemCenter = view.getHeight() * 0.5f;
        float recyclerViewCenter = parent.getHeight() * 0.5f;
        // Worked: with a parent height of 1000 the centre is 500. A 100-high row at y 450 has its
        // middle at 500, so the distance is 0 and alpha is 1. At y 200 the distance is 250 and
        // alpha is 0.5.
        float distance = Math.abs(recyclerViewCenter - itemCenter - view.getY());//距離中點的距離
        float alpha = 1 - distance / recyclerViewCenter;
        view.setAlpha(alpha);
    }

    /**
     * 到底部就結束
     */
    public void startAutoScroll() {
        // Only stopAutoScroll clears autoScrolling, so once a run has started, later calls do
        // nothing until stopAutoScroll is called.
        if (autoScrolling == true) {
            return;
        }
        // With no adapter or no items the flag stays false, so a later call can still start the
        // scroll.
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            autoScrolling = true;
            // 滾到底
            smoothScrollToPosition(getAdapter().getItemCount() - 1);
        }
    }

    public void stopAutoScroll() {
        stopScroll();
        autoScrolling = false;
    }

    /**
     * Returning true sends every gesture to this view's onTouchEvent, so children never receive
     * touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        //禁止滑動
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (autoStartPending) {
            autoStartPending = false;
            // If the adapter is still empty here, the single automatic start is used up without
            // any scrolling.
            startAutoScroll();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Alpha is recomputed for every attached child on each scroll step, so rows fade as they
        // move.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            applyCenterAlpha(child, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN :
                downX = e.getX();
                downY = e.getY();
                break;
            case MotionEvent.ACTION_UP :
                float disX = e.getX() - downX;
                float disY = e.getY() - downY;
                // Movement under 20 pixels on both axes between down and up counts as a tap.
                if (Math.abs(disX) < 20 && Math.abs(disY) < 20) {
                    //允許click
                    performClick();
                }
                break;
        }
        // Every event is consumed without being passed to super, which keeps the list from
        // scrolling by touch.
        return true;
    }
}
