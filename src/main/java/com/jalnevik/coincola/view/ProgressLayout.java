package com.jalnevik.coincola.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

public class ProgressLayout extends LinearLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        // A layout with no background is otherwise skipped when drawn, and so is its bar.
        setWillNotDraw(false);
    }

    public ProgressLayout(Context context) {
        super(context);

    }

    public ProgressLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public ProgressLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    public void setPaintColor(@ColorInt int color, int alpha) {
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    /**
     * Neither this nor setProgress redraws; the values are read on the next onDraw.
     */
    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max;
    }

    private float progressValue;
    private float minValue;
    private float maxValue;

    private RectF rect = new RectF();

    /**
     * Draws nothing when progress lies outside the range. The bar covers (progress - min) /
     * (max - min) of the width: with width 200, range 0..1 and progress 0.25 it fills 50 px,
     * anchored left in RTL and right otherwise.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progressValue < minValue || progressValue > maxValue) return;
        int width = this.getWidth();
        float scale = (progressValue - minValue) / (maxValue - minValue);
        int layoutDirection = this.getLayoutDirection();
        if (layoutDirection == LAYOUT_DIRECTION_RTL) {
            rect.set(0, 0, width * scale, getHeight());
        } else {
            rect.set(width * (1 - scale), 0, width, getHeight());
        }
        canvas.drawRect(rect, paint);
    }

    public float getProgress() {
        return progressValue;
    }

    public void setProgress(float progressValue) {
        this.progressValue = progressValue;
    }
}
