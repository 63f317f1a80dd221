/*
 * Describes one layout inflation request: a key, a layout resource and an optional parent. It also
 * holds mutable flags for whether inflation is running and whether it was cancelled, and the view
 * produced once inflation is done.
 */
package com.jalnevik.coincola.bean.other;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

public class AsyncInflateItem {
    public final String key;//唯一标识
    public final int layoutResId;
    public final ViewGroup parentView;
    public boolean isInflating() {
        return inflating;
    }

    public void setInflating(boolean inflating) {
        this.inflating = inflating;
    }

    private boolean inflating = false;

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancellation only goes one way: no method sets the flag back to false.
     */
    public void setCanceled() {
        this.canceled = true;
    }

    private boolean canceled = false;

    //被填充生成的view
    public View inflatedView;

    public AsyncInflateItem(String key, int layoutResId) {
        this.key = key;
        this.layoutResId = layoutResId;
        this.parentView = null;
    }

    public AsyncInflateItem(String key, @LayoutRes int layoutResId, ViewGroup parentView) {
        this.key = key;
        this.layoutResId = layoutResId;
        this.parentView = parentView;
    }
}
