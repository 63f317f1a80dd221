/*
 * Callback that reports a selection with the tapped image view and its position.
 */
package com.jalnevik.coincola.view;

import android.widget.ImageView;

public interface OnItemSelectListener {
    void onItemSelect(ImageView imageView,int position);

}
