package guide

import android.content.Context
import android.content.SharedPreferences
import com.jalnevik.coincola.lib.utils.Utils

/**
 * Which one-time highlight guides this device has shown. Each guide has its own flag; the order
 * screen keeps two flags for its appeal and buyer guides, one for each way it shows them.
 */
object GuideStore {

    enum class GuideTag {
        PUBLISH,
        ORDER_HELP_APPEAL,
        BUYER_CHAT_MESSAGE,
        KEY_ORDER_HELP_APPEAL,
        KEY_BUYER_CHAT_MESSAGE
    }

    private fun prefs(): SharedPreferences =
        Utils.getContext().getSharedPreferences("guide", Context.MODE_PRIVATE)

    fun isShown(tag: GuideTag): Boolean = prefs().getBoolean(tag.name, false)

    fun markShown(tag: GuideTag) {
        prefs().edit().putBoolean(tag.name, true).apply()
    }
}
