package device

import android.content.Context
import android.content.SharedPreferences
import com.jalnevik.coincola.bean.other.LocationBean
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.cache.HomeConfigCache
import com.jalnevik.coincola.model.network.retrofit.response.others.HomeConfigResponse
import com.jalnevik.coincola.model.network.retrofit.response.others.PopImageConfigResponse
import com.jalnevik.coincola.support.JsonUtils
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * What the app keeps about this device, apart from any account: its id, the install's invite
 * code, the IP location, the popup and splash config, and the times of the start checks. Sign-out
 * does not clear it.
 */
object DeviceUtils {

    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_KEYBOARD_HEIGHT = "keyboard_height"
    private const val KEY_INVITE_CODE = "invite_code"
    private const val KEY_LOCATION = "location"
    private const val KEY_POP_IMAGE_CONFIG = "pop_image_config"
    private const val KEY_SPLASH_INDEX = "splash_index"
    private const val KEY_LAST_UPGRADE_CHECK = "last_upgrade_check_time"
    private const val KEY_LATEST_VERSION = "latest_version"
    private const val KEY_LAST_NOTIFICATION_CHECK = "last_notification_check_time"
    private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
    private const val KEY_VERSION_CODE = "hybrid_version_code"
    private const val KEY_LAST_ACCOUNT = "last_account"

    private fun prefs(): SharedPreferences =
        Utils.getContext().getSharedPreferences("device", Context.MODE_PRIVATE)

    /**
     * A random id made on first use and kept for the life of the install.
     */
    @JvmStatic
    @Synchronized
    fun getDeviceId(): String {
        prefs().getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs().edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /**
     * The invite code the install came with, for the sign-up form.
     */
    @JvmStatic
    fun setInviteCode(code: String) {
        prefs().edit().putString(KEY_INVITE_CODE, code).apply()
    }

    @JvmStatic
    fun saveLocation(bean: LocationBean) {
        prefs().edit().putString(KEY_LOCATION, JsonUtils.toJson(bean)).apply()
    }

    /**
     * The location the server found from this device's IP, or null before the first answer.
     */
    @JvmStatic
    fun getLocation(): LocationBean? = read(KEY_LOCATION, LocationBean::class.java)

    @JvmStatic
    fun getPopImageConfig(): PopImageConfigResponse? = read(KEY_POP_IMAGE_CONFIG, PopImageConfigResponse::class.java)

    @JvmStatic
    fun savePopImageConfig(config: PopImageConfigResponse) {
        prefs().edit().putString(KEY_POP_IMAGE_CONFIG, JsonUtils.toJson(config)).apply()
    }

    /**
     * Forgets what was recorded under a popup's key once the popup is gone from the config.
     */
    @JvmStatic
    fun removePopKey(key: String) {
        prefs().edit().remove(key).apply()
    }

    /**
     * The splash shown last; -1 starts again from the first.
     */
    @JvmStatic
    fun setSplashIndex(index: Int) {
        prefs().edit().putInt(KEY_SPLASH_INDEX, index).apply()
    }

    @JvmStatic
    fun getSplashIndex(): Int = prefs().getInt(KEY_SPLASH_INDEX, -1)

    @JvmStatic
    fun getLastUpgradeCheckTime(): Long = prefs().getLong(KEY_LAST_UPGRADE_CHECK, 0)

    @JvmStatic
    fun setLastUpgradeCheckTime(time: Long) {
        prefs().edit().putLong(KEY_LAST_UPGRADE_CHECK, time).apply()
    }

    /**
     * The newest version name the server offered.
     */
    @JvmStatic
    fun setLatestVersion(version: String) {
        prefs().edit().putString(KEY_LATEST_VERSION, version).apply()
    }

    /**
     * Whether the server offered a version other than the installed one.
     */
    @JvmStatic
    fun hasNewVersion(): Boolean =
        prefs().getString(KEY_LATEST_VERSION, null).let { it != null && it != AppUtils.getVersionName() }

    @JvmStatic
    fun getLastNotificationCheckTime(): Long = prefs().getLong(KEY_LAST_NOTIFICATION_CHECK, 0)

    /**
     * Whether notifications were allowed at the last check, or null before the first one.
     */
    @JvmStatic
    fun getNotificationsEnabledCache(): Boolean? =
        if (prefs().contains(KEY_NOTIFICATIONS_ENABLED)) prefs().getBoolean(KEY_NOTIFICATIONS_ENABLED, false) else null

    /**
     * Records the outcome of the notification check together with its time.
     */
    @JvmStatic
    fun setNotificationsEnabled(enabled: Boolean) {
        prefs().edit()
            .putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled)
            .putLong(KEY_LAST_NOTIFICATION_CHECK, System.currentTimeMillis())
            .apply()
    }

    /**
     * The app version code whose bundled hybrid modules were last installed.
     */
    @JvmStatic
    fun savedVersionCode(): Int = prefs().getInt(KEY_VERSION_CODE, 0)

    @JvmStatic
    fun saveVersionCode(code: Int) {
        prefs().edit().putInt(KEY_VERSION_CODE, code).apply()
    }

    /**
     * The home screen's config loaded last (HomeConfigCache), or null before any.
     */
    @JvmStatic
    fun getHomeConfig(): HomeConfigResponse? = runBlocking { HomeConfigCache.instance.getHomeConfig() }

    /**
     * The invite code the install came with, or null.
     */
    @JvmStatic
    fun pendingInviteCode(): String? = prefs().getString(KEY_INVITE_CODE, null)

    /**
     * Keeps the account signed in last, for the sign-in page to offer again: its type (EMAIL,
     * MOBILE), the email or mobile, the area and country codes, its id and avatar.
     */
    @JvmStatic
    fun saveLastAccount(type: String?, account: String?, areaCode: String?, countryCode: String?, id: String, avatar: String?) {
        prefs().edit().putString("${KEY_LAST_ACCOUNT}_type", type).putString(KEY_LAST_ACCOUNT, account)
            .putString("${KEY_LAST_ACCOUNT}_area_code", areaCode).putString("${KEY_LAST_ACCOUNT}_country_code", countryCode)
            .putString("${KEY_LAST_ACCOUNT}_id", id).putString("${KEY_LAST_ACCOUNT}_avatar", avatar).apply()
    }

    @JvmStatic
    fun getLastLoginType(): String? = prefs().getString("${KEY_LAST_ACCOUNT}_type", null)

    @JvmStatic
    fun getLastAccount(): String? = prefs().getString(KEY_LAST_ACCOUNT, null)

    @JvmStatic
    fun getLastAreaCode(): String? = prefs().getString("${KEY_LAST_ACCOUNT}_area_code", null)

    @JvmStatic
    fun getLastCountryCode(): String? = prefs().getString("${KEY_LAST_ACCOUNT}_country_code", null)

    /** The last account's id; empty before any sign-in. */
    @JvmStatic
    fun getLastAccountId(): String = prefs().getString("${KEY_LAST_ACCOUNT}_id", null) ?: ""

    @JvmStatic
    fun getLastAccountAvatar(): String = prefs().getString("${KEY_LAST_ACCOUNT}_avatar", null) ?: ""

    private fun <T> read(key: String, type: Class<T>): T? =
        prefs().getString(key, null)?.let { JsonUtils.mapper.readValue(it, type) }

    /**
     * The soft keyboard's height last measured on the order screen, which sizes its panels; 0 until measured.
     */
    fun saveHeight(height: Int) {
        prefs().edit().putInt(KEY_KEYBOARD_HEIGHT, height).apply()
    }

    fun getFixedHeight(): Int = prefs().getInt(KEY_KEYBOARD_HEIGHT, 0)
}
