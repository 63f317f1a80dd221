/*
 * Row with a record icon and a mm:ss time text, built in code from styled attributes. Through
 * ITimeViewBase it returns the maximum time set with setTime and writes the current time on
 * setProgress. show and hide toggle visibility, and hide also resets the text to the zero time.
 */
package com.jalnevik.coincola.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.SystemUtils;
import com.jalnevik.coincola.lib.utils.TimeUtil;
import com.jalnevik.coincola.lib.utils.timer.ITimeViewBase;

public class RecordTimeView extends LinearLayout implements ITimeViewBase {

    private ImageView icon;
    private TextView timeText;
    /**
     * Zero until setTime is called; getMaxTime widens it to long.
     */
    private int maxTime;

    public RecordTimeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTimeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RecordTimeView);

        icon = new ImageView(getContext());
        // Positions in the RecordTimeView styleable: 2 is the icon, 1 the text colour and 0 the
        // text size.
        icon.setImageResource(ta.getResourceId(2, R.drawable.record_state_background));
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        timeText = new TextView(getContext());
        timeText.setTextColor(ta.getColor(1, Color.WHITE));
        // getDimension returns pixels, so the size is set in pixel units, and the 18sp default is
        // converted with the display metrics to match.
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics())));
        // 10dp on both sides separates the text from the icon and from the edge.
        timeText.setPadding(SystemUtils.dip2px(10), 0, SystemUtils.dip2px(10), 0);
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ta.recycle();
    }

    /**
     * 獲取最大錄製時間
     * @return 最大錄製時間
     */
    @Override
    public long getMaxTime() {
        return maxTime;
    }

    /**
     * 隱藏時間控件
     */
    @Override
    public void hide() {
        setVisibility(GONE);
        // Resetting on hide means the next show starts from the zero time rather than the last
        // value shown.
        timeText.setText(TimeUtil.format(0, "mm:ss"));
    }

    /**
     * 更新顯示的錄製時間
     *
     * @param currentTime 目前錄製時間
     */
    @Override
    public void setProgress(long currentTime) {
        timeText.setText(TimeUtil.format(currentTime, "mm:ss"));
    }

    public void setTime(int time) {
        maxTime = time;
    }

    /**
     * 顯示時間控件
     */
    @Override
    public void show() {
        setVisibility(VISIBLE);
    }
}
