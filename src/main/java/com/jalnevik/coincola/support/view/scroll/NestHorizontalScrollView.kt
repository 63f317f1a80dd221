/*
 * A vertical ScrollView that stops claiming a drag once the finger has moved mostly sideways, so
 * children that scroll horizontally keep the gesture. onInterceptTouchEvent adds up the x and y
 * movement since ACTION_DOWN and resets the totals on up or cancel. Cases it does not decide go to
 * ScrollView's own interception, and interceptEnabled can switch interception off.
 */
package com.jalnevik.coincola.support.view.scroll

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ScrollView
import kotlin.math.abs

class NestHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ScrollView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Running totals of absolute movement on each axis since the last ACTION_DOWN; they only grow
     * during a gesture.
     */
    private var horizontalDistance = 0f
    private var verticalDistance = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Total travel in pixels needed before the direction is judged, taken from the system's scaled
     * touch slop.
     */
    var touchSlop = 0
    var interceptEnabled = true

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When disabled the view never intercepts, so children receive every event.
        if (!interceptEnabled) return false
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                verticalDistance = 0f
                horizontalDistance = verticalDistance
                lastY = ev.y
                lastX = ev.x
            }

            MotionEvent.ACTION_CANCEL -> {
                horizontalDistance = 0f
                verticalDistance = horizontalDistance
            }

            MotionEvent.ACTION_UP -> {
                horizontalDistance = 0f
                verticalDistance = horizontalDistance
            }

            MotionEvent.ACTION_MOVE -> {
                val currentX = ev.x
                val currentY = ev.y
                // Absolute steps are summed, so back-and-forth wiggling still adds up. With
                // touchSlop 8, moves of (5,2) then (5,1) total 10 and 3: that passes the slop with
                // horizontal larger, so false is returned.
                val dx = abs(currentX - lastX)
                val dy = abs(currentY - lastY)
                horizontalDistance += dx
                verticalDistance += dy
                lastX = currentX
                lastY = currentY
                // A mainly horizontal drag past the slop is left to the children
                if ((horizontalDistance > touchSlop || verticalDistance > touchSlop) && horizontalDistance > verticalDistance) {
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun setInterceptTouchEvent(enabled: Boolean) {
        interceptEnabled = enabled
    }
}
