/*
 * Draws a solid strip of fixed colour and height under each visible RecyclerView row.
 * getItemOffsets reserves that height below the row, so the strip fills the gap instead of
 * covering the next row.
 */
package com.jalnevik.coincola.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HelpCenterItemDecoration extends RecyclerView.ItemDecoration {
    private final int dividerHeight;
    private final ColorDrawable dividerDrawable;

    public HelpCenterItemDecoration(@ColorInt int dividerColor, int dividerHeight) {
        dividerDrawable = new ColorDrawable(dividerColor);
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // RecyclerView zeroes outRect before this call, so left, right and top stay 0.
        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child == null) {
                return;
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts below the child's bottom margin. For example, a child ending at 120
            // with margin 8 and height 2 gets a strip from 128 to 130, inset by the list's side
            // padding.
            int bottom = child.getBottom() + layoutParams.bottomMargin;
            int top = bottom + dividerHeight;
            dividerDrawable.setBounds(left, bottom, right, top);
            dividerDrawable.draw(c);
        }
    }
}
