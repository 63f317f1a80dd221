/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it is focused and
 * holds text, and empties the text when a tap ends on that icon. Focus changes and text changes
 * both call setClearIconVisible, which swaps only the right drawable and keeps the other three.
 * The focused flag, set in onFocusChange, gates the text-change path, so text set while unfocused
 * never brings the icon back. afterTextChanged passes the whole text to an optional
 * OnTextChangedListener, and shake plays a horizontal jiggle.
 */
package com.jalnevik.coincola.view.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.AppCompatEditText;

import com.jalnevik.coincola.R;

/**
 * 自定义带清除按钮的EditText
 * 当取消焦点时，隐藏清除按钮
 * 当存在输入内容时，获取焦点将自动显示清除按钮
 */
public class ClearEditText extends AppCompatEditText
        implements View.OnFocusChangeListener, TextWatcher {

    private Drawable clearIcon;
    private boolean focused;

    private OnTextChangedListener listener;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initClearIcon();
    }

    private void initClearIcon() {
        // Index 2 is the right drawable, which may come from the layout attributes. If none is
        // set, the default clear icon is loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.ic_edit_clear);
        }
        // Bounds are needed because setCompoundDrawables, unlike the WithIntrinsicBounds variant,
        // draws each drawable at its own bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        setClearIconVisible(false);
        // The view is its own focus listener. A later setOnFocusChangeListener call replaces it
        // and stops the icon from following focus.
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * CycleInterpolator(shake) swings the 10 px translation forward and back shake times within
     * 1000 ms, so shake() gives 5 swings between -10 and +10 px in one second.
     */
    public static Animation createShakeAnimation(int shake) {
        Animation trans = new TranslateAnimation(0, 10, 0, 0);
        trans.setInterpolator(new CycleInterpolator(shake));
        trans.setDuration(1000);
        return trans;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            listener.onTextChanged(s.toString());
        }
    }

    public void shake() {
        this.startAnimation(createShakeAnimation(5));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focused = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only acts while the icon is attached, so taps in that area while the icon is hidden
            // do nothing.
            if (getCompoundDrawables()[2] != null) {
                // getTotalPaddingRight includes the drawable width, so the hit strip is the icon
                // area. Example: width 300, right padding 10, icon 40 wide → total 50, and any x
                // between 250 and 290 clears the text.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                        && (event.getX() < ((getWidth() - getPaddingRight())));
                if (touchable) {
                    setText("");
                }
            }
        }
        // The event still goes to super, so cursor and focus handling run as usual.
        return super.onTouchEvent(event);
    }

    protected void setClearIconVisible(boolean visible) {
        // Reads the current left, top and bottom drawables back so that only the right one
        // changes.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }
}
