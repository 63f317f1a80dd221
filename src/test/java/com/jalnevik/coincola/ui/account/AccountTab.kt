package com.jalnevik.coincola.ui.account

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.waitFor
import helper.ClockHelper
import org.robolectric.Robolectric

/**
 * Opens the main screen on the account tab, as a link opens it (page_index 4), and waits until the
 * tab has saved the signed-in user's profile (its invite code is saved last).
 */
internal fun openAccountTab(): MainActivity {
    waitFor { AppConfig.instance.isInitialized() }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.newIntent(Intent(ApplicationProvider.getApplicationContext<Context>(), MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_PAGE_INDEX, 4))
    waitFor { ClockHelper.getReferralCode() != null }
    return controller.get()
}
