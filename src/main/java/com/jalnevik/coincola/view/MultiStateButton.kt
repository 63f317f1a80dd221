/*
 * Shows an icon and a label that step through a list of ButtonState entries, moving one entry
 * forward per click and wrapping from the last entry to the first. The init block reads sizes,
 * colour, font, layout mode and a starting index from XML, builds the two child views and arranges
 * them with rebuildLayout. Callers then supply entries with setStates. Every state change goes
 * through applyState, which updates both children and notifies the listener, whether it comes from
 * a click, setState or setStates.
 */
package com.jalnevik.coincola.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.DimenUtils

class MultiStateButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        const val LAYOUT_ICON_LEFT = 0
        const val LAYOUT_ICON_TOP = 1
        const val LAYOUT_ICON_RIGHT = 2
        const val LAYOUT_ICON_BOTTOM = 3
    }

    private lateinit var iconView: ImageView
    private lateinit var labelView: TextView

    private var states: List<ButtonState> = emptyList()
    /**
     * Set from XML in init before any states exist, so it only takes effect when setStates
     * reapplies it.
     */
    private var currentIndex = 0
    private var layoutMode = LAYOUT_ICON_TOP

    private var iconSize: Int = 0
    private var textSize: Float = 0f
    private var textColor: Int = 0
    private var spacing: Int = 0
    private var fontFamily: String? = null

    private var stateChangeListener: ((Int) -> Unit)? = null

    val currentState: Int
        get() = currentIndex

    fun setOnStateChangeListener(listener: (Int) -> Unit) {
        stateChangeListener = listener
    }

    /**
     * Indexes out of range are ignored without a callback, and so is any index while no states are
     * set.
     */
    fun setState(index: Int) {
        if (index in states.indices) {
            applyState(index)
        }
    }

    fun setStates(states: List<ButtonState>) {
        this.states = states
        if (states.isNotEmpty()) {
            // Reapplies the kept index, which may come from the XML attribute; an index outside
            // the new list falls back to the first state.
            applyState(if (currentIndex in states.indices) currentIndex else 0)
        }
    }

    private fun selectNext() {
        if (states.isEmpty()) return
        // Wraps around: with three states, index 2 moves to (2 + 1) % 3 = 0.
        val nextIndex = (currentIndex + 1) % states.size
        applyState(nextIndex)
    }

    /**
     * The spacing margin goes on whichever child is added first, so it sits between the two
     * children. A layout mode outside the four constants leaves the button with no children.
     */
    private fun rebuildLayout() {
        removeAllViews()
        when (layoutMode) {
            LAYOUT_ICON_LEFT -> {
                orientation = HORIZONTAL
                // The cast works because init gave both children LinearLayout params, and addView
                // keeps params that are already set.
                addView(iconView)
                (iconView.layoutParams as LayoutParams).marginEnd = spacing
                addView(labelView)
            }
            LAYOUT_ICON_TOP -> {
                orientation = VERTICAL
                addView(iconView)
                (iconView.layoutParams as LayoutParams).bottomMargin = spacing
                addView(labelView)
            }
            LAYOUT_ICON_RIGHT -> {
                orientation = HORIZONTAL
                addView(labelView)
                (labelView.layoutParams as LayoutParams).marginEnd = spacing
                addView(iconView)
            }
            LAYOUT_ICON_BOTTOM -> {
                orientation = VERTICAL
                addView(labelView)
                (labelView.layoutParams as LayoutParams).bottomMargin = spacing
                addView(iconView)
            }
        }
    }

    private fun applyState(stateIndex: Int) {
        if (states.isEmpty()) return
        currentIndex = stateIndex
        val state = states[currentIndex]
        iconView.setImageDrawable(state.icon)
        labelView.text = state.text
        // The listener fires even when the index is unchanged, for example when setStates
        // reapplies the current state.
        stateChangeListener?.invoke(currentIndex)
    }

    /**
     * Runs after all the property initializers above, so the values read from XML here are not
     * overwritten by the declared defaults.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        context.obtainStyledAttributes(attrs, R.styleable.MultiStateButton).apply {
            // Attributes are read by styleable index, and a missing attribute keeps the default
            // given.
            iconSize = getDimensionPixelSize(2, DimenUtils.dp(24f).toInt())
            textSize = getDimension(6, 12f)
            textColor = getColor(5, Color.WHITE)
            layoutMode = getInt(1, LAYOUT_ICON_TOP)
            currentIndex = getInt(3, 0)
            spacing = getDimensionPixelSize(4, 0)
            fontFamily = getString(0)
            recycle()
        }

        iconView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
        }

        labelView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The dimension is already in pixels, so it is applied as a pixel size; the fallback
            // of 12 is likewise 12 pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(textColor)
            if (fontFamily != null) {
                typeface = Typeface.create(fontFamily, Typeface.NORMAL)
            }
        }

        // Must come after both children exist, because it adds them to this layout.
        rebuildLayout()
        setOnClickListener {
            selectNext()
        }
    }
}
