/*
 * Draws a white, anti-aliased bubble behind its children. The bubble is a rounded rectangle
 * filling the view except for a bottom band ARROW_HEIGHT pixels tall, plus a curved arrow shape in
 * that band that starts arrowOffset pixels from the left. setArrowPosition stores a horizontal and
 * a vertical choice and requests a redraw. onDraw then mirrors the whole view with negative scale
 * factors to move the arrow to another edge or side, and gives each child the same scale so their
 * content is mirrored back.
 */
package com.jalnevik.coincola.support.view.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FitPopupWindowLayout extends RelativeLayout {
    public static final int ARROW_TOP = 1;
    public static final int ARROW_LEFT = 2;
    public static final int ARROW_RIGHT = 3;
    public static final int ARROW_BOTTOM = 4;
    public static final int ARROW_HEIGHT = 50;
    public static final int ARROW_WIDTH = 50;
    /**
     * 圆角弧度的半径
     */
    private static final int CORNER_RADIUS = 20;
    /**
     * 封闭图形路径
     */
    private Path roundRectPath;
    /**
     * 实心箭头路径
     */
    private Path arrowPath;
    /**
     * 窗口背景绘制工具:实心画笔，抗锯齿
     */
    private Paint fillPaint;
    /**
     * 箭头位置
     **/
    private int arrowHorizontal = ARROW_RIGHT;
    private int arrowVertical = ARROW_BOTTOM;
    /**
     * 相对箭头尖的偏移量
     */
    private int arrowOffset = 20;

    public FitPopupWindowLayout(Context context) {
        this(context, null);
    }

    public FitPopupWindowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitPopupWindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        roundRectPath = new Path();
        arrowPath = new Path();

        //背景画笔:实心
        setBackgroundColor(Color.TRANSPARENT);
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    /**
     * 箭头三阶到贝塞尔曲线 坐标 x,y是三阶贝塞尔曲线的控制点
     */
    private Path buildArrowPath() {
        arrowPath.reset();
        // Example: with a measured height of 200 and an offset of 20, the curve starts at
        // (20,150). Both control points sit at x=20, one of them at y=200 on the bottom edge, and
        // the curve ends at (70,150), so the filled shape bulges down into the 50-pixel band.
        arrowPath.moveTo(arrowOffset, getMeasuredHeight() - ARROW_HEIGHT);
        arrowPath.cubicTo(arrowOffset,
                getMeasuredHeight(),
                arrowOffset,
                getMeasuredHeight() - ARROW_HEIGHT,
                arrowOffset + ARROW_WIDTH,
                getMeasuredHeight() - ARROW_HEIGHT);
        return arrowPath;
    }

    /**
     * 设置箭头位置
     *
     * @param horizontal 水平方向箭头位置
     * @param vertical   垂直方向箭头位置
     * @param xOffset    箭头偏移量
     **/
    public void setArrowPosition(int horizontal, int vertical, int xOffset) {
        arrowHorizontal = horizontal;
        arrowVertical = vertical;
        this.arrowOffset = xOffset;
        invalidate();
    }


    /**
     * 1、建立封闭图形
     * 2、绘制窗体
     */
    @Override
    protected void onDraw(Canvas canvas) {
        roundRectPath.reset();
        //圆角矩形：因为箭头在下方，故实质的图形高度需要减去箭头高度
        RectF roundR = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight() - ARROW_HEIGHT);
        roundRectPath.addRoundRect(roundR, CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW);
        //三角箭头
        roundRectPath.addPath(buildArrowPath());
        //画笔进行绘图
        canvas.drawPath(roundRectPath, fillPaint);
        // A scale of -1 on Y flips the drawn shape top to bottom, so the arrow band ends up at the
        // top; -1 on X makes the arrow offset count from the right edge instead. A pair that
        // matches none of the branches leaves the current scale untouched.
        if (arrowHorizontal == ARROW_RIGHT && arrowVertical == ARROW_TOP) {
            setScaleX(1);
            setScaleY(1);
        } else if (arrowHorizontal == ARROW_RIGHT && arrowVertical == ARROW_BOTTOM) {
            setScaleX(1);
            setScaleY(-1);
            //防止二次上翻
            scaleChildren(1, -1);
        } else if (arrowHorizontal == ARROW_LEFT && arrowVertical == ARROW_TOP) {
            setScaleX(-1);
            setScaleY(1);
            //防止二次镜像
            scaleChildren(-1, 1);
        } else if (arrowHorizontal == ARROW_LEFT && arrowVertical == ARROW_BOTTOM) {
            setScaleX(-1);
            setScaleY(-1);
            //防止二次镜像
            scaleChildren(-1, -1);
        }

    }

    /**
     * Children inherit this view's mirroring, so giving each child the same factor undoes it for
     * them: -1 times -1 restores normal orientation.
     */
    private void scaleChildren(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setScaleX(x);
            getChildAt(i).setScaleY(y);
        }
    }


}
