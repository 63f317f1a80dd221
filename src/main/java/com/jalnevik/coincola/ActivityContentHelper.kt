package com.jalnevik.coincola

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import com.jalnevik.coincola.lib.utils.Utils

/**
 * Where the app's server is. The API root is the string resource api_base_url; the JVM system
 * property coincola.base_url overrides it, so the tests and a start command can point the app at
 * the backend stand-in.
 * Each BaseActivity also attaches its content view here, once it is set.
 */
object ActivityContentHelper {

    @JvmStatic
    val instance: ActivityContentHelper = this

    /**
     * Keeps the activity's content above the soft keyboard. Screens drawn under a transparent status
     * bar (UltimateBarX) are not resized by adjustResize, so the content is cut to the visible frame
     * while the keyboard covers part of it, and given back its full height when the keyboard hides.
     */
    fun attach(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val child = content.getChildAt(0) ?: return
        val frame = Rect()
        val location = IntArray(2)
        content.viewTreeObserver.addOnGlobalLayoutListener {
            content.getWindowVisibleDisplayFrame(frame)
            content.getLocationOnScreen(location)
            val visible = frame.bottom - location[1]
            val height =
                if (visible in 1 until content.height) visible else ViewGroup.LayoutParams.MATCH_PARENT
            if (child.layoutParams.height != height) {
                child.layoutParams.height = height
                child.requestLayout()
            }
        }
    }

    /**
     * The API root, ending in "/".
     */
    @JvmStatic
    fun baseUrl(): String =
        System.getProperty("coincola.base_url") ?: Utils.getContext().getString(R.string.api_base_url)
}
