/*
 * A single-line TextView that shrinks its font until the text fits its width. Each text change and
 * each width change runs fitTextToWidth. That method measures with a separate TextPaint and always
 * restarts from the size the view had at construction, so shorter text grows back to that size.
 * The chosen pixel size is converted to sp and applied.
 */
package com.jalnevik.coincola.view.text;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalnevik.coincola.lib.utils.SystemUtils;

/**
 * 自适应字号的单行 TextView
 */
public class FitTextView extends AppCompatTextView {

    private Paint paint;
    /**
     * Lower bound in pixels. Text still wider at this size is left to overflow.
     */
    private float minTextSize = 8f;
    private float originalTextSize;

    public FitTextView(Context context) {
        this(context, null);
    }

    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(getGravity() | Gravity.CENTER_VERTICAL);
        setLines(1);
        initPaint();
    }

    private void initPaint() {
        paint = new TextPaint();
        paint.set(this.getPaint());
        // Captured once. Later setTextSize calls from the fitting loop do not change this
        // baseline.
        originalTextSize = this.getTextSize();
    }

    private void fitTextToWidth(String string, int desiredWidth) {
        // Width is 0 before the first layout, so fitting waits until onSizeChanged supplies a real
        // width.
        if (desiredWidth > 0) {
            float size = originalTextSize;
            int availableWidth = desiredWidth - this.getPaddingLeft() - this.getPaddingRight();
            paint.setTextSize(size);
            // Steps down 1 px at a time and stops at the first size that fits. Example: start 40
            // px and text that fits at 32 px leaves size 32. If it reaches 8 or below first, it is
            // clamped to 8.
            while (paint.measureText(string) > availableWidth) {
                size -= 1;
                if (size <= minTextSize) {
                    size = minTextSize;
                    break;
                }
                paint.setTextSize(size);
            }
            // setTextSize(float) takes sp, hence the conversion from the pixel size measured here.
            setTextSize(SystemUtils.px2sp(size));
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Height-only changes skip the refit.
        if (width != oldWidth) {
            fitTextToWidth(this.getText().toString(), width);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        fitTextToWidth(text.toString(), this.getWidth());
        super.onTextChanged(text, start, before, after);
    }

}
