package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevik.coincola.R;

/**
 * A line between the rows of a vertical list, inset from the left and right edges by the spacing.
 * The last row gets no line.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final ColorDrawable divider;
    private int leftSpacing;
    private int rightSpacing;

    /**
     * A one-pixel line in the list divider colour.
     */
    public ListDividerDecoration(Context context) {
        this(1, ContextCompat.getColor(context, R.color.grey_secondary));
    }

    public ListDividerDecoration(int height, @ColorInt int color) {
        this.height = height;
        this.divider = new ColorDrawable(color);
    }

    /**
     * Insets in pixels from the list's left and right padding edges.
     */
    public void setSpacing(int left, int right) {
        leftSpacing = left;
        rightSpacing = right;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft() + leftSpacing;
        int right = parent.getWidth() - parent.getPaddingRight() - rightSpacing;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) continue;
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + height);
            divider.draw(c);
        }
    }
}
