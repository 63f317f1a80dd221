/*
 * Lays a translucent black layer over the activity's whole window, cuts a hole shaped by each
 * shown item over its view, and places each item's tip layout beside it. show adds the layer to
 * the decor view with the first item or all items, next swaps in the following item, and remove
 * takes the layer off and runs the callback. Hole and tip positions are worked out from the views'
 * window positions on every layout and draw.
 */
package com.jalnevik.coincola.lib.widget.highlight

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.jalnevik.coincola.lib.widget.highlight.position.OnPosCallback
import com.jalnevik.coincola.lib.widget.highlight.shape.HighlightShape

/**
 * A first-visit guide: a dark layer over the whole window with holes over the highlighted views, and a tip layout
 * beside each. With [enableNext] the highlights are shown one at a time ([next]), otherwise all at once.
 */
class HighLight(private val context: Context) {

    private class Item(val view: View, @LayoutRes val tipLayout: Int, val pos: OnPosCallback, val shape: HighlightShape)

    private val items = ArrayList<Item>()
    private var autoRemove = true
    private var intercept = true
    private var nextMode = false
    /**
     * Index of the item shown in next mode, reset to 0 by each show.
     */
    private var current = 0
    /**
     * Non-null from show until remove, so a second show or remove does nothing.
     */
    private var layer: GuideLayer? = null
    private var onRemove: (() -> Unit)? = null

    /**
     * A tap on the layer removes the guide.
     */
    fun autoRemove(autoRemove: Boolean): HighLight = apply { this.autoRemove = autoRemove }

    /**
     * The layer takes the touches; false lets them reach the views below.
     */
    fun intercept(intercept: Boolean): HighLight = apply { this.intercept = intercept }

    fun enableNext(): HighLight = apply { nextMode = true }

    /**
     * Highlights the view with [shape] and shows [tipLayout] at [pos]; a null view is skipped.
     */
    fun addHighLight(view: View?, @LayoutRes tipLayout: Int, pos: OnPosCallback, shape: HighlightShape): HighLight {
        if (view != null) items.add(Item(view, tipLayout, pos, shape))
        return this
    }

    fun setOnRemoveCallback(callback: () -> Unit): HighLight = apply { onRemove = callback }

    fun show(): HighLight {
        if (layer != null || items.isEmpty()) return this
        val decor = activity().window.decorView as ViewGroup
        current = 0
        layer = GuideLayer().also {
            decor.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.showItems(if (nextMode) items.subList(0, 1) else items)
        }
        return this
    }

    fun isShowing(): Boolean = layer != null

    /**
     * With three items, true while current is 0 or 1 and false at 2; always false outside next
     * mode, where next just closes the guide.
     */
    fun hasNext(): Boolean = nextMode && current < items.size - 1

    /**
     * Moves to the next highlight; past the last one the guide is removed.
     */
    fun next() {
        val layer = layer ?: return
        if (!hasNext()) {
            remove()
            return
        }
        current++
        layer.showItems(items.subList(current, current + 1))
    }

    fun remove() {
        val layer = layer ?: return
        (layer.parent as? ViewGroup)?.removeView(layer)
        // Cleared before the callback runs, so the callback can call show again.
        this.layer = null
        onRemove?.invoke()
    }

    private fun activity(): Activity {
        var c = context
        // Unwraps wrapper contexts down to an Activity; the cast throws if the chain ends at a
        // context that is not one.
        while (c !is Activity && c is ContextWrapper) c = c.baseContext
        return c as Activity
    }

    @SuppressLint("ViewConstructor")
    private inner class GuideLayer : FrameLayout(context) {

        private val shown = ArrayList<Pair<Item, View>>()
        private val maskPaint = Paint().apply { color = MASK_COLOR }
        private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        private val rect = RectF()
        private val point = PointF()
        private val location = IntArray(2)

        init {
            // A FrameLayout skips onDraw unless this is cleared, and the mask is drawn there.
            setWillNotDraw(false)
            // The CLEAR holes need the view's own offscreen buffer; drawn straight to the window
            // they would erase to black instead of showing the views below.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            // intercept is read once here, so changing it after show leaves this layer as it is;
            // autoRemove is read at each tap.
            if (intercept) {
                isClickable = true
                setOnClickListener { if (autoRemove) remove() }
            }
        }

        fun showItems(list: List<Item>) {
            shown.forEach { removeView(it.second) }
            shown.clear()
            list.forEach { item ->
                val tip = LayoutInflater.from(context).inflate(item.tipLayout, this, false)
                addView(tip)
                shown.add(item to tip)
            }
            invalidate()
        }

        private fun rectOf(view: View, out: RectF) {
            // Both positions are in window coordinates, so the difference is the view's place in
            // this layer: a layer at (0, 80) and a view at (40, 200) sized 100 by 50 give (40,
            // 120, 140, 170).
            getLocationInWindow(location)
            val x = location[0]
            val y = location[1]
            view.getLocationInWindow(location)
            out.set(
                (location[0] - x).toFloat(), (location[1] - y).toFloat(),
                (location[0] - x + view.width).toFloat(), (location[1] - y + view.height).toFloat()
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // FrameLayout places the measured tips by its own rules first; the loop then moves
            // each to the corner its position callback gives.
            super.onLayout(changed, left, top, right, bottom)
            shown.forEach { (item, tip) ->
                rectOf(item.view, rect)
                item.pos.getPos(rect, tip.measuredWidth, tip.measuredHeight, point)
                val x = point.x.toInt()
                val y = point.y.toInt()
                tip.layout(x, y, x + tip.measuredWidth, y + tip.measuredHeight)
            }
        }

        override fun onDraw(canvas: Canvas) {
            // Children are drawn after onDraw, so the tips sit on top of this mask.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
            shown.forEach { (item, _) ->
                rectOf(item.view, rect)
                item.shape.draw(canvas, rect, holePaint)
            }
        }
    }

    private companion object {
        /**
         * Alpha 0xCC is 204 of 255, about 80% opaque black.
         */
        const val MASK_COLOR = 0xCC000000.toInt()
    }
}
