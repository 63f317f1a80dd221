package com.jalnevik.coincola.utils

import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.view.dialog.KycGuideDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import session.UserSession

/**
 * Opens a screen that needs a signed-in, identity-checked user (publishing an ad): a signed-out
 * user goes to login, one who has not started KYC gets the KYC guide.
 */
object NavigationHelper {

    fun navigate(scope: CoroutineScope, activity: BaseActivity, fm: FragmentManager, intent: Intent) {
        if (!UserSession.getInstance().isLoggedIn()) {
            ActivityNavigator.start(activity, LoginRegisterContainer.createIntent(activity, "LOGIN", null, null))
            return
        }
        scope.launch {
            activity.showLoadingDialog()
            val state = runCatching { CacheManager.instance.getKycState() }
            activity.dismissLoadingDialog()
            state.onSuccess {
                if (it.status == "NONE") KycGuideDialog().show(fm, "KycGuideDialog")
                else ActivityNavigator.start(activity, intent)
            }.onFailure { activity.showToast(it.message) }
        }
    }
}
