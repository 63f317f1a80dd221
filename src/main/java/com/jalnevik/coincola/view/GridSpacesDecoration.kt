/*
 * Gives every RecyclerView item the same fixed spacing: the horizontal value on left and right,
 * the vertical value on top and bottom.
 */
package com.jalnevik.coincola.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Note that the arguments come vertical first, then horizontal.
 */
class GridSpacesDecoration(vertical: Int, horizontal: Int) :
    RecyclerView.ItemDecoration() {
    private val horizontalSpacing: Int
    private val verticalSpacing: Int
    fun getHorizontalSpacing(): Int {
        return horizontalSpacing
    }

    fun getVerticalSpacing(): Int {
        return verticalSpacing
    }

    init {
        this.horizontalSpacing = horizontal
        this.verticalSpacing = vertical
    }

    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Neighbouring items each add their own offset, so with 8 the gap between two items is 16
        // while outer edges get 8.
        outRect.left = this.horizontalSpacing
        outRect.right = this.horizontalSpacing
        outRect.top = this.verticalSpacing
        outRect.bottom = this.verticalSpacing
    }
}
