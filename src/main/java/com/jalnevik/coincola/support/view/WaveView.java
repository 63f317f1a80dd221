/*
 * A custom view that redraws itself every animation frame while shown, shifting the phase of a
 * sine curve each time and filling the area below it.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalnevik.coincola.R;

/**
 * Loading indicator: a filled sine wave that drifts sideways while the view is shown.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.blue_primary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        // The wave spans a third of the height around the middle line; at h 120 it runs from 40 to
        // 80.
        float amplitude = h / 6f;
        path.reset();
        path.moveTo(0, h);
        // One full sine period across the width, sampled every 4 px; the last sample may fall
        // short of w, and the path then drops to the bottom-right corner.
        for (int x = 0; x <= w; x += 4) {
            double angle = 2 * Math.PI * x / w + phase;
            path.lineTo(x, (float) (h / 2f + amplitude * Math.sin(angle)));
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
        // Each frame shifts the curve by 0.15 radians; the next frame is requested only while the
        // view is shown.
        phase += 0.15f;
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
