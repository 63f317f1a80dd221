package storage

import android.content.Context
import android.content.SharedPreferences
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.utils.InputValidator
import session.UserSession

/**
 * The contact info a visitor who is not signed in gives before a support chat, kept so that later
 * chats skip the form.
 */
object VisitorInfoStore {

    private const val KEY_VISITOR_INFO = "visitor_info"

    private fun prefs(): SharedPreferences =
        Utils.getContext().getSharedPreferences("visitor_info", Context.MODE_PRIVATE)

    @JvmStatic
    fun getVisitorInfo(): String? = prefs().getString(KEY_VISITOR_INFO, null)

    @JvmStatic
    fun saveVisitorInfo(info: String) {
        prefs().edit().putString(KEY_VISITOR_INFO, info).apply()
    }

    /**
     * The email to answer a support ticket at: the signed-in user's, else the visitor's contact
     * info when that is an email address; null when there is neither.
     */
    @JvmStatic
    fun getEmail(): String? {
        val session = UserSession.getInstance()
        if (session.isLoggedIn && session.email.isNotEmpty()) return session.email
        return getVisitorInfo()?.trim()?.takeIf { InputValidator.isEmailValid(it) }
    }
}
