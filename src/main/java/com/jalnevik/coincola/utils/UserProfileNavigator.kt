package com.jalnevik.coincola.utils

import android.content.Context
import com.jalnevik.coincola.ui.personal.PersonalActivity

/**
 * Opens a user's profile page (one's own or another user's) from a chat or a ledger entry.
 */
class UserProfileNavigator private constructor() {

    /**
     * [conversationId] names the chat the profile was opened from; the profile page does not use it.
     */
    fun openUserProfile(context: Context, userId: String?, conversationId: String?) {
        if (userId.isNullOrEmpty()) return
        ActivityNavigator.start(context, PersonalActivity.newIntent(context, userId))
    }

    companion object {
        @JvmStatic
        val instance: UserProfileNavigator by lazy { UserProfileNavigator() }
    }
}
