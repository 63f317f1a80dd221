package guide

import android.content.Context
import com.jalnevik.coincola.lib.utils.Utils

/**
 * One-time guides of the app's screens: whether each has been shown on this device.
 */
object GuideHelper {

    enum class GuideType { PUBLISH }

    private fun prefs() = Utils.getContext().getSharedPreferences("guides", Context.MODE_PRIVATE)

    fun isShown(type: GuideType): Boolean = prefs().getBoolean(type.name, false)

    fun markShown(type: GuideType) {
        prefs().edit().putBoolean(type.name, true).apply()
    }
}
