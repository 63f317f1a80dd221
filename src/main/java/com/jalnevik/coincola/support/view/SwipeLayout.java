/*
 * Lets the first child be dragged sideways with ViewDragHelper, by a drag from the left or right
 * edge or by touching it directly. On release, a child moved more than half the width settles off
 * screen on that side; any other child settles back. The listener is called when the child's
 * horizontal offset reaches the full width. computeScroll runs the settle animation frame by
 * frame.
 */
package com.jalnevik.coincola.support.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.customview.widget.ViewDragHelper;

/**
 * 可以监听左右2个方向的滑动事件
 *
 */
public class SwipeLayout extends FrameLayout {
    private View contentView;
    private int capturedLeft;
    /**
     * Starts as EDGE_LEFT, so the finish check also passes for drags that did not start at an
     * edge; onEdgeDragStarted changes it.
     */
    private int edgeFlags = ViewDragHelper.EDGE_LEFT;
    private ViewDragHelper dragHelper;
    private OnFinishScrollListener scrollFinishListener;

    public SwipeLayout(@NonNull Context context) {
        super(context);
        initDragHelper();
    }

    public SwipeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public SwipeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    private void initDragHelper() {
        // Sensitivity 2.0 halves the drag helper's touch slop, so drags start after a shorter
        // move.
        dragHelper = ViewDragHelper.create(this, 2.0f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT |
                ViewDragHelper.EDGE_RIGHT);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the content child can be captured by a direct touch.
            return child == contentView;
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            // A range above zero lets the helper capture the child. The vertical position stays 0,
            // because the default vertical clamp returns 0.
            return getMeasuredWidth();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return getMeasuredHeight();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // No clamping: the child follows the finger any distance, and the offset is kept for
            // onViewReleased.
            capturedLeft = left;
            return capturedLeft;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            SwipeLayout.this.edgeFlags = edgeFlags;
            // An edge drag captures the content child even when the touch starts outside it.
            dragHelper.captureChildView(contentView, pointerId);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            if (edgeFlags == ViewDragHelper.EDGE_LEFT ||
                    edgeFlags == ViewDragHelper.EDGE_RIGHT) {
                // Fires on each position change whose offset is at least the width; for example,
                // with a width of 1080, settling to 1080 calls complete().
                if (Math.abs(left) >= getWidth()) {
                    if (null != scrollFinishListener) {
                        scrollFinishListener.complete();
                    }
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            // With a width of 1080, release at 600 settles to 1080. Release at 400 settles back
            // and resets the offset. Exactly 540 also goes back, since the test is strictly
            // greater.
            if(Math.abs(capturedLeft) > getWidth()/2){
                if(capturedLeft > 0){
                    dragHelper.settleCapturedViewAt(getWidth(), 0);
                }else if(capturedLeft < 0){
                    dragHelper.settleCapturedViewAt(-getWidth(),0);
                }
            }else{
                // Goes back to the start padding, not to 0.
                dragHelper.settleCapturedViewAt(getPaddingStart(),0);
                capturedLeft = 0;
            }
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Moves the settling child one frame; true means it is still moving, so another frame is
        // requested.
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first XML child can be dragged; if none was inflated, contentView is null and
        // nothing is captured.
        contentView = getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Always consumes the event so that the rest of the gesture still reaches the drag helper.
        return true;
    }

    public void setOnFinishScroll(OnFinishScrollListener finishScroll) {
        scrollFinishListener = finishScroll;
    }

    public interface OnFinishScrollListener {
        void complete();
    }
}
