/*
 * A vertical index strip that draws each entry of LETTERS in an equal band of the view's height
 * and reports the letter under the finger. dispatchTouchEvent maps the touch y to a band and
 * stores it in lastIndex. It then notifies the listener and shows the letter in an optional hint
 * TextView, and onDraw highlights that band. Lifting or cancelling the touch clears the highlight
 * and hides the hint.
 */
package com.jalnevik.coincola.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;

public class SideBar extends View {
    private OnTouchingLetterChangedListener letterChangedListener;

    /**
     * 28 entries: "*", A to Z, then "#". The band height and the touch index both follow this
     * length.
     */
    public static String[] LETTERS =
            {"*", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                    "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * -1 means no letter is highlighted.
     */
    private int lastIndex = -1;
    private Paint paint = new Paint();

    private TextView hintView;

    public SideBar(Context context) {
        super(context);
        this.context = context;
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float sourceY = event.getY();
        final int oldChoose = lastIndex;
        final OnTouchingLetterChangedListener listener = letterChangedListener;
        // Band index of the touch. With height 560, each of the 28 bands is 20 px, so y = 95 gives
        // 95 / 560 * 28 = 4.75, truncated to 4, letter D.
        final int c = (int) (sourceY / getHeight() * LETTERS.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastIndex = -1;
                invalidate();
                if (hintView != null) {
                    hintView.setVisibility(INVISIBLE);
                }
                break;

            default:
                // Acts only when the finger enters a new band. An index outside LETTERS, from a
                // finger past either end of the strip, is ignored and keeps the last letter.
                if (oldChoose != c) {
                    if (c >= 0 && c < LETTERS.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(LETTERS[c]);
                        }
                        if (hintView != null) {
                            hintView.setText(LETTERS[c]);
                            hintView.setVisibility(VISIBLE);
                        }
                        lastIndex = c;
                        invalidate();
                    }
                }
                break;
        }
        // Returns true for every event, so the strip keeps receiving the whole gesture, including
        // the up that resets it.
        return true;
    }

    private Context context;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        final int width = getWidth();
        final float singleHeight = height * 1f / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(context.getResources().getColor(R.color.blue_primary));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(SystemUtils.dip2px(12f));
            if (i == lastIndex) {
                paint.setColor(Color.BLUE);
                paint.setFakeBoldText(true);
            }
            // x centres the letter in the width; y is the bottom of band i, used as the text
            // baseline, so letter i sits at (i + 1) * singleHeight.
            float widthX = width / 2 - paint.measureText(LETTERS[i]) / 2;
            float heightY = i * singleHeight + singleHeight;
            canvas.drawText(LETTERS[i], widthX, heightY, paint);
            // reset clears the highlight colour and fake bold, so the next letter starts from the
            // normal style set at the top of the loop.
            paint.reset();
        }

    }


    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.letterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public void setTextView(TextView mTextDialog) {
        hintView = mTextDialog;
    }
}
