package com.jalnevik.coincola

import android.app.Activity
import android.graphics.Rect
import android.net.Uri
import android.view.ViewGroup
import com.jalnevik.coincola.lib.utils.Utils

/**
 * Where the app's server is. The API root is the string resource api_base_url; the JVM system
 * property coincola.base_url overrides it, so the tests and a start command can point the app at
 * the backend stand-in. The web pages and the hosts the app trusts follow from the same root.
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

    /**
     * The root of the app's web pages ("w/..."), ending in "/": they are served under the API root.
     */
    @JvmStatic
    fun getWebBaseUrl(): String = baseUrl()

    /**
     * The host of the app's own server, which gets the user's token with each page.
     */
    @JvmStatic
    fun isAppHost(host: String?): Boolean = host != null && host.equals(Uri.parse(baseUrl()).host, ignoreCase = true)

    /**
     * The app's host or one of its subdomains: the pages that may call the JS bridge.
     */
    @JvmStatic
    fun isTrustedHost(host: String?): Boolean {
        val appHost = Uri.parse(baseUrl()).host ?: return false
        return isAppHost(host) || host != null && host.endsWith(".$appHost", ignoreCase = true)
    }
}
