/*
 * Makes each holder the click and long-click listener of its own item view. Both events go to an
 * optional ItemClickListener with the holder's adapter position.
 */
package com.jalnevik.coincola.support.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevik.coincola.view.ItemClickListener;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Description: RecyclerViewHolder基类
 */
public class RecyclerViewBaseHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {
    private ItemClickListener itemClickListener = null;

    public RecyclerViewBaseHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        if (this.itemClickListener != null) {
            // getBindingAdapterPosition can return RecyclerView.NO_POSITION (-1), for example for
            // an item just removed. Listeners should check for it before indexing data.
            this.itemClickListener.onItemClick(v, this.getBindingAdapterPosition());
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemLongClick(v, this.getBindingAdapterPosition());
        }
        // Returning true consumes the long press even with no listener, so no click follows it.
        return true;
    }
}
