/*
 * Header view that inflates a title and a description text from its layout and fills them from XML
 * attributes. It also gives the whole view the theme's selectable background so it shows touch
 * feedback. Callers can later replace either text with a string or a string resource through the
 * setters.
 */
package com.jalnevik.coincola.ui.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.jalnevik.coincola.R;

/**
 * 首页bar的title
 */
public class HomeBlockTitleView extends RelativeLayout {

    private TextView titleView;
    private TextView describeView;

    public HomeBlockTitleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeBlockTitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    /**
     * Turns a missing string attribute into an empty string so setText never receives null.
     */
    private String getStringOrEmpty(TypedArray arr, int index) {
        String style = arr.getString(index);
        if (style == null) {
            style = "";
        }

        return style;
    }

    private void initView(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.home_block_title, this);

        titleView = findViewById(R.id.tv_title);
        describeView = findViewById(R.id.tv_describe);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.HomeBlockTitleView);

        // Styleable index 1 holds the title text
        if (arr.hasValue(1)) {
            String title = getStringOrEmpty(arr, 1);
            titleView.setText(title);
        }

        // Styleable index 0 holds the description text
        if (arr.hasValue(0)) {
            String describe = getStringOrEmpty(arr, 0);
            describeView.setText(describe);
        }
        // Recycled once both text attributes have been read; the array must not be used after
        // this.
        arr.recycle();
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute to a resource id, which is then used to read the actual
        // background drawable.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        // Obtain styles attributes
        int attrsArray[] = new int[]{android.R.attr.selectableItemBackground};
        TypedArray ta = context.getTheme().obtainStyledAttributes(typedValue.resourceId, attrsArray);

        // Retrieve the drawable
        Drawable drawable = ta.getDrawable(0);
        ta.recycle();
        // Set on the whole view, so the touch feedback covers both text rows.
        setBackground(drawable);
    }

    public void setDescribe(CharSequence describe) {
        describeView.setText(describe);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setDescribe(@StringRes int resid) {
        describeView.setText(resid);
    }

    public void setTitle(@StringRes int resid) {
        titleView.setText(resid);
    }
}
