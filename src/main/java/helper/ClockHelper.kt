package helper

import android.content.Context
import android.content.SharedPreferences
import com.jalnevik.coincola.lib.utils.Utils
import session.UserSession

/**
 * The signed-in user's own preferences, in a prefs file per user: the invite code shared in links,
 * the last coupon seen, the IM notification switches and when the payment-password guide was shown.
 */
object ClockHelper {

    private const val KEY_REFERRAL_CODE = "referral_code"
    private const val KEY_LAST_COUPON_ID = "last_coupon_id"
    private const val KEY_SOUND = "im_sound"
    private const val KEY_VIBRATE = "im_vibrate"
    private const val KEY_NOTIFICATION = "im_notification"
    private const val KEY_LAST_GUIDE_TIME = "last_guide_time"

    private fun prefs(): SharedPreferences =
        Utils.getContext().getSharedPreferences(
            "user_prefs_" + UserSession.getInstance().getUserId(),
            Context.MODE_PRIVATE
        )

    /**
     * The user's invite code, for the share links; null until it is stored.
     */
    fun getReferralCode(): String? = prefs().getString(KEY_REFERRAL_CODE, null)

    fun setReferralCode(code: String?) {
        prefs().edit().putString(KEY_REFERRAL_CODE, code).apply()
    }

    /**
     * The id of the newest coupon the user has seen; a newer first coupon shows the "new" dot.
     */
    fun getServerTime(): Int = prefs().getInt(KEY_LAST_COUPON_ID, 0)

    fun isSoundOn(): Boolean = prefs().getBoolean(KEY_SOUND, true)

    fun setSoundOn(on: Boolean) {
        prefs().edit().putBoolean(KEY_SOUND, on).apply()
    }

    fun isVibrateOn(): Boolean = prefs().getBoolean(KEY_VIBRATE, true)

    fun setVibrateOn(on: Boolean) {
        prefs().edit().putBoolean(KEY_VIBRATE, on).apply()
    }

    fun isNotificationOn(): Boolean = prefs().getBoolean(KEY_NOTIFICATION, true)

    fun setNotificationOn(on: Boolean) {
        prefs().edit().putBoolean(KEY_NOTIFICATION, on).apply()
    }

    /**
     * When the payment-password guide was last shown, in ms; 0 before the first time.
     */
    fun getLastGuideTime(): Long = prefs().getLong(KEY_LAST_GUIDE_TIME, 0L)

    fun setLastGuideTime(time: Long) {
        prefs().edit().putLong(KEY_LAST_GUIDE_TIME, time).apply()
    }
}
