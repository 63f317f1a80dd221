/*
 * Shows one child view per item of a BaseAdapter inside a plain LinearLayout. It reuses its
 * existing children as convert views. setAdapter registers one DataSetObserver, so every change or
 * invalidation of the adapter calls rebuildChildViews. That method trims extra children, offers
 * each remaining child to getView and inserts any newly made view with a click listener and the
 * theme's selectable background. Clicks reach an AdapterView.OnItemClickListener with a null
 * parent view.
 */
package com.jalnevik.coincola.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class TickerListView extends LinearLayout {

    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private DataSetObserver dataSetObserver;

    public TickerListView(@NonNull Context context) {
        super(context);
    }

    public TickerListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TickerListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SensorsDataInstrumented
    private void dispatchItemClick(int itemPosition, View itemView) {
        if (onItemClickListener != null) {
            // The parent argument is null because this layout is not an AdapterView. Listeners
            // must rely on the position and id only.
            onItemClickListener.onItemClick(null, itemView, itemPosition, adapter.getItemId(itemPosition));
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(itemView);
    }

    private void rebuildChildViews() {
        if (adapter == null) {
            removeAllViews();
            return;
        }

        // 多余的子View数量（当前子View数减去适配器数目）
        int newChildCount = getChildCount() - adapter.getCount();
        if (newChildCount > 0) {
            // 删除从下标为getCount()开始，连续的newChildCount个实体
            removeViews(adapter.getCount(), newChildCount);
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            // 获取可复用的子View，可能为null
            View child = getChildAt(i);
            // 从适配器获取需要添加的View实体
            View newChild = adapter.getView(i, child, this);
            // A view already in this layout was reused and keeps its listener and background. Only
            // new views get them, and they take the place of the child at this index.
            if (indexOfChild(newChild) < 0) {
                int position = i;
                // The index is captured when the view is added. A reused view keeps this listener,
                // which stays correct only while the adapter returns the same child at the same
                // index.
                newChild.setOnClickListener(v -> dispatchItemClick(position, v));
                setSelectableItemBackground(newChild);
                // An existing child at this index is replaced. Without one, i equals the child
                // count and the view is appended.
                if (child != null) removeViewAt(i);
                addView(newChild, i);
            }
        }
    }

    /**
     * 通过使用attr属性中的字段来实现说明的点击效果
     */
    private void setSelectableItemBackground(@NonNull View view) {
        TypedValue typedValue = new TypedValue();
        // The theme attribute is resolved to a resource id first, and the drawable is then read
        // from that resource.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        int[] attribute = new int[]{android.R.attr.selectableItemBackground};
        TypedArray array = getContext().getTheme().obtainStyledAttributes(
                typedValue.resourceId, attribute);
        view.setBackground(array.getDrawable(0));
        array.recycle();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * The same observer instance is reused across adapters, taken off the previous one. Passing null
     * removes all children.
     */
    public void setAdapter(@Nullable BaseAdapter adapter) {
        if (this.adapter != null && dataSetObserver != null) {
            // Unregistering first stops the old adapter from rebuilding this view after the
            // switch.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            // Children are built before registering, so the view shows the current data even if no
            // change ever fires.
            rebuildChildViews();
            if (dataSetObserver == null) {
                dataSetObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        rebuildChildViews();
                    }

                    @Override
                    public void onInvalidated() {
                        rebuildChildViews();
                    }
                };
            }
            adapter.registerDataSetObserver(dataSetObserver);
        } else {
            // Dropping the observer means the next adapter gets a newly created one.
            dataSetObserver = null;
            rebuildChildViews();
        }
    }

    public void setOnItemClickListener(@Nullable AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
