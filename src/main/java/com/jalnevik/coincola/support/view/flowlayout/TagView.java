/*
 * A frame container that tracks a checked flag and reports it through the drawable state, so
 * state-list backgrounds and colours can style a selected tag. setChecked refreshes the drawable
 * state only when the flag actually changes, and toggle goes through it.
 */
package com.jalnevik.coincola.support.view.flowlayout;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * 标签控件，继承自FrameLayout，实现Checkable
 **/
public class TagView extends FrameLayout implements Checkable {


    public TagView(Context context) {
        super(context);
    }

    /**
     * 获取TagView中的内容控件,这里只获取第一个
     *
     * @return View
     */
    public View getTagView() {
        return getChildAt(0);
    }

    /**
     * 选中状态，默认false
     */
    private boolean checked;

    /**
     * 选中时候的样式
     */
    private static final int[] CHECKED_STATE = {
            android.R.attr.state_checked
    };

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
