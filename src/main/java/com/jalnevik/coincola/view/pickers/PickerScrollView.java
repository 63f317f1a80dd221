/*
 * A vertical wheel picker draws its list with the selected item at the centre and its neighbours
 * shrinking and fading with distance. Dragging adds to scrollOffset; each time the offset passes
 * half an item spacing, the list is rotated by one, so it behaves as a loop and selectedIndex
 * keeps pointing at the middle slot. On release, a Timer task posts a message every 10 ms to
 * scrollHandler, which walks the offset back to zero and then reports the centre item to the
 * listener. The Timer is created and cancelled together with window attachment. Text sizes come
 * from the measured height, and nothing is drawn until onMeasure has run.
 */
package com.jalnevik.coincola.view.pickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//滚动选择器
public class PickerScrollView extends View {
    /**
     * One item step is minTextSize × 2.8; with minTextSize 25 that is 70 px, and the list rotates
     * once the drag offset passes 35 px.
     */
    public static final float ITEM_SPACING_FACTOR = 2.8f;   // 选择item之间的间隔与最小的字体大小的比例
    public static final float HALF_DIVISOR = 2.0f;          // 计算中点时常用的数字2.0
    /**
     * These defaults are replaced in onMeasure as soon as the view is measured.
     */
    private float maxTextSize = 20;     //最大的字体大小
    private float minTextSize = 10;     //最小的字体大小
    private float maxAlpha = 255;       //最大的透明度
    private float minAlpha = 120;       //最小的透明度
    private int selectedIndex;          //当前选中的item的索引
    private int viewHeight;             //控件的高度
    private int viewWidth;              //控件的宽度
    /**
     * drawItems and drawItem call setAlpha on textPaint before every draw, so only the RGB part of
     * this value shows.
     */
    private int normalColor = 0x333333; //普通color颜色值
    private boolean measured = false;   //是否测量完毕

    private float scrollOffset = 0;     //滑动的偏移量
    private float lastTouchY;           //上一次触摸的Y值
    private Timer timer;                //定时器
    private ScrollTask scrollTask;      //当前正在运行的滚动任务

    private List<PickerItem> items;     //需要显示的item列表
    private Paint textPaint;            //绘制字体画笔
    private Paint selectedPaint;        //绘制选中字体的画笔

    private OnSelectListener selectListener;   //监听item被选中的回调
    /**
     * run() executes on the Timer's background thread and only posts a message, so every change to
     * scrollOffset happens on the handler's thread.
     */
    class ScrollTask extends TimerTask {       //定时滚动任务

        Handler handler;
        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }

    }

    /**
     * Each tick moves the offset 2 px towards zero, whatever its sign. An offset of 30 reaches the
     * snap threshold after 14 ticks, about 140 ms at the 10 ms period.
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The snap threshold equals the step size, so the offset cannot jump past zero. The
            // listener is notified only when a running task ends, which happens once per settle.
            if (Math.abs(scrollOffset) < 2) {
                scrollOffset = 0;
                if(scrollTask != null){
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                // 每次滚动减小偏移量
                scrollOffset -= scrollOffset / (float)Math.abs(scrollOffset) * 2.0f;
            }
            invalidate();
        }

    };

    public PickerScrollView(Context context) {
        super(context);
        initPaints();
    }

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled Timer cannot be rescheduled; onDetachedFromWindow drops it, so a new one is
        // created here.
        if (timer == null) {
            timer = new Timer();
        }
        // 重新附加时继续未完成的回弹
        if (scrollOffset != 0 && scrollTask == null) {
            scrollTask = new ScrollTask(scrollHandler);
            timer.schedule(scrollTask, 0, 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the Timer itself also ends its background thread once the view leaves the
        // window.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!measured){
            return;
        }
        drawItems(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a 400 px tall view, maxTextSize is 50 and minTextSize is 25.
        viewHeight = getMeasuredHeight();   //获取控件高度
        viewWidth = getMeasuredWidth();     //获取控件宽度
        // 根据控件高度设置字体
        maxTextSize = viewHeight / 8.0f;
        minTextSize = maxTextSize / 2.0f;
        measured = true;
        invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            // 手指触摸按下事件
            case MotionEvent.ACTION_DOWN :
                onTouchDown(event);
                break;
            // 手指移动事件
            case MotionEvent.ACTION_MOVE :
                onTouchMove(event);
                break;
            // 手指离开事件
            case MotionEvent.ACTION_UP :
                onTouchUp(event);
                break;
        }

        // Returning true for every event keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        if(scrollTask != null){ // 如果正在滚动则暂停
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        // Example with a 70 px step: a 40 px downward drag exceeds 35, so the last item moves to
        // the front and the offset becomes -30. The new centre item is drawn 30 px above the
        // middle, which keeps it under the finger.
        scrollOffset += event.getY() - lastTouchY;
        // 向下滑动第一个显示的就是往上第一个项目
        if (scrollOffset > minTextSize * ITEM_SPACING_FACTOR / HALF_DIVISOR) {
            moveLastToFront();
            scrollOffset -= minTextSize * ITEM_SPACING_FACTOR;
        }
        // 向上滑动 第一个显示的就是往下第一个项目
        else if(scrollOffset < - minTextSize * ITEM_SPACING_FACTOR / HALF_DIVISOR) {
            moveFirstToEnd();
            scrollOffset += minTextSize * ITEM_SPACING_FACTOR;
        }
        lastTouchY = event.getY();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        // A tap without movement just zeroes the offset; no settle runs and the listener is not
        // called.
        if (Math.abs(scrollOffset) < 0.0001) {   //滑动偏移量很小则表示选中当前项目
            scrollOffset = 0;
            return;
        }
        // Any earlier task is cancelled first, so only one task ever drives the handler.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // 启动定时器 间隔为10毫秒
        scrollTask = new ScrollTask(scrollHandler);
        timer.schedule(scrollTask, 0, 10);
    }

    private void drawItems(Canvas canvas) {
        if (items == null || items.size() == 0) {
            return;
        }

        // A quarter of the height is the distance at which computeScale reaches zero, so text that
        // far from the centre is drawn at minimum size and alpha.
        float boxMarginY = viewHeight / 4.0f;       // 将View分为四等份，两侧的item字体会依次减小
        int drawItemLevel = 1;                      // 当前要绘制item距离中间item的层数
        final float scale = computeScale(boxMarginY, scrollOffset);
        float curTextSize =  minTextSize + (maxTextSize - minTextSize) * scale;
        textPaint.setTextSize(curTextSize);
        textPaint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        float startX = (float) (viewWidth / HALF_DIVISOR);
        float startY = (float) (viewHeight / HALF_DIVISOR + scrollOffset);

        // FontMetrics top is negative and bottom positive; subtracting their average moves the
        // baseline so the glyphs are centred on startY.
        startY -= ((Paint.FontMetricsInt)textPaint.getFontMetricsInt()).bottom / HALF_DIVISOR + ((Paint.FontMetricsInt)textPaint.getFontMetricsInt()).top / HALF_DIVISOR;
        selectedPaint.setTextSize(curTextSize);
        selectedPaint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));

        canvas.drawText(items.get(selectedIndex).getText(), startX, startY, selectedPaint);

        // Every item above and below the centre is drawn, including items far off-screen.
        while (selectedIndex - drawItemLevel >= 0) {  // 往上绘制
            drawItem(canvas, drawItemLevel, Direction.UP);
            ++drawItemLevel;
        }
        drawItemLevel = 1;
        while (selectedIndex + drawItemLevel < items.size()) {  // 往下绘制
            drawItem(canvas, drawItemLevel, Direction.DOWN);
            ++ drawItemLevel;
        }
    }

    private enum Direction{
        UP(-1), DOWN(1);
        Direction(int dir){
            this.dir = dir;
        }
        int dir;
    }

    private void drawItem(Canvas canvas, int drawItemLevel, Direction direction) {
        // 当前item离中间的距离越远，字体越小，绘制距离为最小字体的2.8倍
        float offSet = scrollOffset * direction.dir + ITEM_SPACING_FACTOR * minTextSize * drawItemLevel;
        // 根据当前绘制的偏移量来绘制字体的大小和位置
        float scale = computeScale(viewHeight / 4.0f, offSet);
        float curTextSize = minTextSize + (maxTextSize - minTextSize) * scale;
        textPaint.setTextSize(curTextSize);
        textPaint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        float startY = (float) (viewHeight / HALF_DIVISOR + (offSet * direction.dir));
        // 居中显示
        startY -= ((Paint.FontMetricsInt)textPaint.getFontMetricsInt()).bottom / HALF_DIVISOR + ((Paint.FontMetricsInt)textPaint.getFontMetricsInt()).top / HALF_DIVISOR;

        // The index matches the drawing direction, so items before selectedIndex appear above the
        // centre.
        int itemIdx = selectedIndex + direction.dir * drawItemLevel;
        canvas.drawText(items.get(itemIdx).getText(), (float) (viewWidth / HALF_DIVISOR), startY,
                textPaint);

    }


    private void initPaints() {
        timer = new Timer();
        items = new ArrayList<>();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(normalColor);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setColor(Color.parseColor("#2f82c8"));
    }

    private void moveFirstToEnd() {
        if (items.size() > 0) {
            PickerItem firstItem = items.get(0);
            items.remove(0);
            items.add(firstItem);
        }
    }

    private void moveLastToFront() {
        if (items.size() > 0) {
            PickerItem lastItem = items.get(items.size() - 1);
            items.remove(items.size() - 1);
            items.add(0, lastItem);
        }
    }

    private float computeScale(float maxOffset, float offset) {
        // The scale is 1 at the centre, falls off with the square of the distance, and is clamped
        // at 0 beyond maxOffset.
        float scale = (float) (1.0 - Math.pow((offset) / maxOffset, 2));
        if (scale < 0) {
            scale = 0;
        }
        return scale;
    }

    private void notifySelected() {
        if (selectListener != null) {
            selectListener.onItemSelected(items.get(selectedIndex));
        }
    }

    public PickerItem getSelectPickers(){
        // Returns null when the list is shorter than the index, for example an empty list with
        // index 0.
        if(items == null || items.size() <= selectedIndex){
            return null;
        }
        return items.get(selectedIndex);
    }

    /**
     * The list is stored as given, not copied, so dragging and setSelected reorder the caller's
     * list. The centre index is size / 2, so 5 items give index 2 and 4 items also give index 2.
     */
    public void setData(List<PickerItem> userDataPickers) {
        items = userDataPickers;
        selectedIndex = items.size() / 2;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public interface OnSelectListener {
        public void onItemSelected(PickerItem item);
    }

    /**
     * Rotates the list so that the requested item lands on the middle index. For [a,b,c,d,e],
     * setSelected(4) gives a distance of -2; two first-to-end moves produce [c,d,e,a,b] with
     * selectedIndex 2, which is e.
     */
    public void setSelected(int selected) {
        selectedIndex = selected;
        int distance = items.size() / 2 - selectedIndex;
        if (distance < 0) {
            for (int i = 0; i < -distance; i++) {
                moveFirstToEnd();
                selectedIndex--;
            }
        } else if (distance > 0) {
            for (int i = 0; i < distance; i++) {
                moveLastToFront();
                selectedIndex++;
            }
        }
        invalidate();
    }

}
