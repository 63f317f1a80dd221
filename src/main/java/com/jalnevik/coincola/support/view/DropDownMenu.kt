/*
 * A vertical layout holding a row of equal-width tab labels above a frame of menu views, of which
 * at most one is shown. setMenu pairs titles and views by index, a tab click toggles its menu
 * through open and close, and openTab records the open index or -1, which setTabText relies on.
 */
package com.jalnevik.coincola.support.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnevik.coincola.R

/**
 * A row of filter tabs; a tap opens the tab's menu view below the row (a second tap, or close,
 * shuts it). setTabText relabels the open tab.
 */
class DropDownMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val tabs = LinearLayout(context)
    private val menus = FrameLayout(context)
    /**
     * -1 when no menu is open; otherwise the index shared by the tab and its menu view.
     */
    private var openTab = -1

    init {
        orientation = VERTICAL
        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        menus.visibility = View.GONE
        addView(menus, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setMenu(titles: List<String>, views: List<View>) {
        tabs.removeAllViews()
        menus.removeAllViews()
        // Zero width with weight 1 splits the row evenly between the tabs; the padding is in
        // pixels.
        titles.forEachIndexed { index, title ->
            tabs.addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setTextColor(context.getColorStateList(R.color.spinner_option_text))
                setOnClickListener { if (openTab == index) close() else open(index) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        views.forEach { view ->
            view.visibility = View.GONE
            menus.addView(view, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        menus.setBackgroundColor(Color.WHITE)
    }

    fun setTabText(text: String) {
        (tabs.getChildAt(openTab) as? TextView)?.text = text
    }

    private fun open(index: Int) {
        // tabs.getChildAt(i) is read for each menu index, so there must be at least as many titles
        // as views.
        for (i in 0 until menus.childCount) {
            menus.getChildAt(i).visibility = if (i == index) View.VISIBLE else View.GONE
            tabs.getChildAt(i).isSelected = i == index
        }
        menus.visibility = View.VISIBLE
        openTab = index
    }

    fun close() {
        // The guard keeps getChildAt away from -1 when nothing is open.
        if (openTab >= 0) tabs.getChildAt(openTab).isSelected = false
        menus.visibility = View.GONE
        openTab = -1
    }
}
