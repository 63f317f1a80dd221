/*
 * Draws a round-capped arc of 270 degrees inside the bounds and turns it by redrawing itself.
 * While running, each draw advances the start angle by 12 degrees and calls invalidateSelf, so the
 * next frame comes from the host's redraw. start sets the flag and asks for the first frame; stop
 * only clears it, and the loop ends at the next draw.
 */
package com.jalnevik.coincola.support.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A three-quarter ring that turns while started.
 */
public class SpinnerDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * -1 until setSize is called; an intrinsic size of -1 means the drawable has none.
     */
    private int size = -1;
    private float angle;
    private boolean running;

    public SpinnerDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Intrinsic width and height in pixels.
     */
    public void setSize(int size) {
        this.size = size;
        // Stroke is a tenth of the size and at least 1 px: size 48 gives 4.8 px.
        paint.setStrokeWidth(Math.max(1f, size / 10f));
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        // The stroke is centred on the oval, so the diameter loses one stroke width to stay inside
        // the bounds; 48 px bounds with a 4.8 px stroke give a 43.2 px circle.
        float d = Math.min(b.width(), b.height()) - paint.getStrokeWidth();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        oval.set(cx - d / 2, cy - d / 2, cx + d / 2, cy + d / 2);
        canvas.drawArc(oval, angle, 270, false, paint);
        if (running) {
            // Wraps at 360, so 348 plus 12 gives 0.
            angle = (angle + 12) % 360;
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
