/*
 * Callback that reports a tap on an item view and its position.
 */
package com.jalnevik.coincola.view;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);

}
