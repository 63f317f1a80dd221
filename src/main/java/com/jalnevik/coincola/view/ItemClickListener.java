/*
 * Callbacks that report a tap or a long press on an item view and its position.
 */
package com.jalnevik.coincola.view;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);
}
