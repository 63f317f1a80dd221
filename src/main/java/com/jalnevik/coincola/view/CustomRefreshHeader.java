/*
 * Supplies a pull-to-refresh header for the SmartRefreshLayout library, which drives it through
 * the RefreshHeader callbacks. initView inflates layout_refresh_header into this view and keeps
 * the text and Lottie view that the callbacks later change. As the drag moves, onMoving picks the
 * pull or loading clip by how far the header is pulled. onStateChanged sets the prompt for each
 * refresh state, and onFinish shows the success or failure text before the header closes.
 */
package com.jalnevik.coincola.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.jalnevik.coincola.R;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

/**
 * Refresh header built from layout_refresh_header. Only onFinish, onMoving and onStateChanged
 * change its text and Lottie animation; the other callbacks are left empty.
 */
public class CustomRefreshHeader extends ConstraintLayout implements RefreshHeader {
    private TextView headerText;
    private LottieAnimationView animationView;

    public CustomRefreshHeader(Context context) {
        super(context);
        initView(context);
    }

    public CustomRefreshHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomRefreshHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Each constructor calls this, so headerText and animationView are set before any callback
     * reads them. The view is inflated with no parent, so its root layout params are dropped; the
     * MATCH_PARENT params below make it fill the header.
     */
    private void initView(Context context) {
        View headerView = LayoutInflater.from(context).inflate(R.layout.layout_refresh_header, null);
        headerText = headerView.findViewById(R.id.header_text);
        animationView = headerView.findViewById(R.id.animation_view);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(ContextCompat.getColor(context, R.color.grey_primary));
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header move together with the content as it is dragged.
        return SpinnerStyle.Translate;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int footerHeight) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Horizontal drag is not supported, matching the empty onHorizontalDrag above.
        return false;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        if (success) {
            headerText.setText(R.string.srl_header_finish);
        } else {
            headerText.setText(R.string.srl_header_failed);
        }
        // The returned 400 is the delay in milliseconds the refresh layout waits, with the finish
        // or failure text showing, before it closes the header.
        return 400;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // percent is the drag distance over the header height, so 1 marks the refresh trigger
        // point: at 0.8 the pull clip is set, at 1.2 the loading clip.
        if (percent <= 1) {
            animationView.setAnimation(R.raw.refresh_pull);
        } else {
            animationView.setAnimation(R.raw.refresh_loading);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public boolean autoOpen(int duration, float dragRate, boolean animationOnly) {
        return false;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, RefreshState newState) {
        // None shares the pulling text, so the header shows it again for the next drag after a
        // refresh closes. Refreshing uses the footer's loading string. Any other state keeps the
        // current text.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                headerText.setText(R.string.srl_header_pulling);
                break;
            case ReleaseToRefresh:
                headerText.setText(R.string.srl_header_release);
                break;
            case Refreshing:
                headerText.setText(R.string.srl_footer_loading);
                break;
            case RefreshFinish:
                headerText.setText(R.string.srl_header_finish);
                break;
            default:
                break;
        }
    }
}
