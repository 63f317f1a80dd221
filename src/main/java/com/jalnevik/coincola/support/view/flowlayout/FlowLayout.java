/*
 * Arranges children left to right in wrapped rows. onMeasure measures each visible child with its
 * margins and starts a new row when the next child would pass the width inside the padding. It
 * then sizes the view from the widest row and the sum of the row heights, unless a mode is
 * EXACTLY. onLayout repeats the same row breaking with the measured sizes, records each row's
 * views, height and width in parallel lists, and places the rows top to bottom, shifting each
 * row's start by the gravity. Children must carry MarginLayoutParams, which the
 * generateLayoutParams overrides supply.
 */
package com.jalnevik.coincola.support.view.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.jalnevik.coincola.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FlowLayout extends ViewGroup {
    private static final String TAG = FlowLayout.class.getSimpleName();
    private static final int GRAVITY_UNSET = -1;
    private static final int GRAVITY_CENTER = 0;
    private static final int GRAVITY_END = 1;

    /**
     * Parallel lists indexed by row and rebuilt on every onLayout. A row's height is its tallest
     * child plus vertical margins; its width is the sum of its child widths plus horizontal
     * margins.
     */
    protected List<List<View>> lines = new ArrayList<>();
    protected List<Integer> lineHeights = new ArrayList<>();
    protected List<Integer> lineWidths = new ArrayList<>();
    private List<View> currentLine = new ArrayList<>();
    /**
     * Row alignment: -1 aligns rows to the start padding, 0 centres them and 1 aligns them to the
     * end.
     */
    private int gravity;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout);
        //读取对齐方式
        this.gravity = typedArray.getInt(1, GRAVITY_UNSET);

        final Locale locale = Locale.getDefault();
        // In a right-to-left locale the alignment is swapped: an unset value becomes end, and any
        // value set in XML becomes unset, which starts each row at the left padding.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(locale) == ViewCompat.LAYOUT_DIRECTION_RTL){
            if (gravity==GRAVITY_UNSET){
                gravity= GRAVITY_END;
            }else {
                gravity= GRAVITY_UNSET;
            }
        }
        typedArray.recycle();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clearing first stops rows from an earlier pass from piling up, since layout can run many
        // times.
        lines.clear();
        lineHeights.clear();
        lineWidths.clear();
        currentLine.clear();

        //父控件的宽度
        int parentWidth = getWidth();

        //子控件的数量
        int childCount = getChildCount();

        //总高度和一行的总宽度，高度为行高，主要用于换行
        int allViewHeight = 0;
        int lineWidthCount = 0;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            //不显示的控件跳过
            if (view.getVisibility() == GONE) {
                continue;
            }

            //当前子view的content宽度和高度
            //测算偏移量为：wrap_content和具体尺寸margin
            final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            //控件需要换行，则分割并记录各个高度和偏移量
            if (width + lineWidthCount + lp.leftMargin + lp.rightMargin > parentWidth - getPaddingLeft() - getPaddingRight()) {
                lineHeights.add(allViewHeight);
                lines.add(currentLine);
                lineWidths.add(lineWidthCount);

                // 记录下一行的初始高度
                allViewHeight = height + lp.topMargin + lp.bottomMargin;

                // 开启记录下一行
                currentLine = new ArrayList<>();
                lineWidthCount = 0;

            }
            lineWidthCount = lineWidthCount + width + lp.leftMargin + lp.rightMargin;
            allViewHeight = Math.max(allViewHeight, height + lp.topMargin + lp.bottomMargin);
            currentLine.add(view);

        }
        // 记录最后一行
        lineHeights.add(allViewHeight);
        lineWidths.add(lineWidthCount);
        lines.add(currentLine);

        //起始位置
        int parentLeft = getPaddingLeft();
        int parentTop = getPaddingTop();

        int lineCount = lines.size();
        for (int i = 0; i < lineCount; i++) {
            currentLine = lines.get(i);
            int lineHeight = lineHeights.get(i);
            int currentLineWidth = lineWidths.get(i);

            // 根据一行的总宽度计算出需要叠加的偏移量，具体见 gravity
            switch (gravity) {
                case GRAVITY_UNSET:
                    parentLeft = getPaddingLeft();
                    break;
                case GRAVITY_CENTER:
                    // Example: width 300, line width 200 and padding 10 on each side give a start x of 50.
                    parentLeft = (parentWidth - getPaddingLeft() - getPaddingRight() - currentLineWidth) / 2 + getPaddingLeft();
                    break;
                case GRAVITY_END:
                    // Example: width 300, line width 200 and padding 10 on each side give 300 -
                    // 200 - 10 = 90. The line list is reversed in place, so the first child ends
                    // up rightmost.
                    parentLeft = parentWidth - currentLineWidth - getPaddingRight();
                    Collections.reverse(currentLine);
                    break;
            }

            int size = currentLine.size();
            for (int j = 0; j < size; j++) {
                View child = currentLine.get(j);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = parentLeft + lp.leftMargin;
                int childTop = parentTop + lp.topMargin;
                int childRight = childLeft + child.getMeasuredWidth();
                int childBottom = childTop + child.getMeasuredHeight();

                child.layout(childLeft, childTop, childRight, childBottom);

                parentLeft += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            // Rows stack with no gap beyond their margins: each row's top is the previous top plus
            // that row's height.
            parentTop += lineHeight;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //父控件的宽度和高度及模式
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        //宽高初始值和子控件的数量
        int totalChildWidth = 0;
        int totalChildHeight = 0;
        int lineWidthCount = 0;
        int lineHeight = 0;

        int number = getChildCount();
        for (int i = 0; i < number; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                // When the last child is gone, the open row would never reach the closing check
                // below, so its width and height are counted here.
                if (i == number - 1) {
                    totalChildWidth = Math.max(lineWidthCount, totalChildWidth);
                    totalChildHeight += lineHeight;
                }
                continue;
            }

            //当前子view的content宽度
            //测算偏移量为：wrap_content和具体尺寸margin
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            //需要换行，则获取当前行的宽度和高度
            if (lineWidthCount + childWidth > parentWidth - getPaddingLeft() - getPaddingRight()) {
                totalChildWidth = Math.max(totalChildWidth, lineWidthCount);
                totalChildHeight += lineHeight;

                //重置下一行的宽度和高度
                lineWidthCount = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidthCount += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }

            //记录最后一行的宽度和高度
            if (i == number - 1) {
                totalChildWidth = Math.max(lineWidthCount, totalChildWidth);
                totalChildHeight += lineHeight;
            }
        }

        //如果不是具体尺寸，则使用子控件的总尺寸加上padding
        if (widthMode != MeasureSpec.EXACTLY) {
            parentWidth = totalChildWidth + getPaddingLeft() + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            parentHeight = totalChildHeight + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(parentWidth, parentHeight);

    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
