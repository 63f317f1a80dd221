package region

import android.content.Context
import android.content.SharedPreferences
import com.jalnevik.coincola.lib.utils.Utils

/**
 * The region ("CN", "HK" or "NG") the install is set to once, right after the first sign-up.
 */
object RegionUtils {

    private const val KEY_REGION = "region"

    private fun prefs(): SharedPreferences =
        Utils.getContext().getSharedPreferences("region", Context.MODE_PRIVATE)

    fun needsRegionSetup(): Boolean = prefs().getString(KEY_REGION, null) == null

    fun setRegion(region: String) {
        prefs().edit().putString(KEY_REGION, region).apply()
    }
}
