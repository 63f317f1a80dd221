/*
 * Image button that draws its own bold, centred label while idle and shows a spinning drawable
 * instead while loading. The spinner is the image from the layout if one is set, otherwise a 22dp
 * white SpinnerDrawable. onDraw attaches or removes it as the image on each pass. startLoading and
 * stopLoading flip the flag, redraw, and block clicks while loading.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageButton;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;

public class ProgressButton extends AppCompatImageButton {

    private String text;
    private Drawable spinner;
    private TextPaint textPaint;
    private boolean loading;
    private Rect textBounds;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loading = false;
        // Positions in the ProgressButton styleable: 0 is the text size (default 40 pixels), 1 the
        // colour (default black) and 2 the label.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
        spinner = getDrawable();
        if (spinner == null) {
            spinner = new SpinnerDrawable();
            ((SpinnerDrawable)spinner).setSize(SystemUtils.dip2px(22));
            ((SpinnerDrawable)spinner).setColor(Color.WHITE);
        }
        text = ta.getString(2);
        if (text == null) {
            text = "";
        }
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setColor(ta.getColor(1, Color.BLACK));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ta.getDimension(0, 40f));
        textPaint.setFakeBoldText(true);
        textBounds = new Rect();
        ta.recycle();
    }

    private void toggleSpinner(boolean set) {
        // A spinner that isn't Animatable is never attached or removed, so the image stays as the
        // layout set it.
        if (spinner instanceof Animatable) {
            if (set) {
                setImageDrawable(spinner);
                ((Animatable) spinner).start();
            } else {
                setImageDrawable(null);
                ((Animatable) spinner).stop();
            }
        }
    }

    public void startLoading() {
        if (loading) return;
        loading = true;
        invalidate();
        setClickable(false);
    }

    public void stopLoading() {
        if (!loading) return;
        loading = false;
        invalidate();
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loading) {
            toggleSpinner(true);
        } else {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Halving the width and height in integers gives the centre. Adding half the text
            // height moves the baseline down so the glyphs sit centred. For example, a height of
            // 100 with bounds from -30 to 6 puts the baseline at 50 + 18 = 68.
            canvas.drawText(text, getWidth() / 2, (getHeight() / 2) + (textBounds.bottom - textBounds.top) / 2, textPaint);
            // The image is removed before super.onDraw, which keeps the spinner off the idle
            // button, including the layout image on the first draw.
            toggleSpinner(false);
            spinner.setVisible(false, false);
        }
        // Called last so the spinner image is drawn after the text step.
        super.onDraw(canvas);
    }

    public void setText(CharSequence text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text.toString();
        }
        invalidate();
    }

    public void setText(@StringRes int resId) {
        setText(getContext().getString(resId));
    }
}
