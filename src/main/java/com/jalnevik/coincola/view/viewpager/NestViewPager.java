/*
 * A ViewPager that sizes its height to its tallest child. onMeasure measures each attached child
 * with the pager's width spec and an unspecified height, takes the largest measured height and
 * forces it as an exact height before the normal ViewPager measuring. Only pages currently
 * attached count, so the height can change as paging adds or removes children.
 */
package com.jalnevik.coincola.view.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * 当子 View 的高度不一样时，用来自适应高度的 view pager
 */
public class NestViewPager extends ViewPager {

    public NestViewPager(@NonNull Context context) {
        super(context);
    }

    public NestViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // UNSPECIFIED lets each child report its full content height. Children of 200 and 350
            // px give a pager 350 px tall, and no children give 0.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int measuredHeight = child.getMeasuredHeight();
            if (measuredHeight > height) {
                height = measuredHeight;
            }
        }
        // Replaces the incoming height spec, so a match_parent or fixed height from the layout is
        // overridden.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
