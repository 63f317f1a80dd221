package com.jalnevik.coincola.view.dialog

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.ui.account.kyc.KycContainerActivity
import com.jalnevik.coincola.ui.account.kyc.KycLevel1Activity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KycGuideDialogTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun verifyOpens(): String {
        CacheManager.instance.clear()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = KycGuideDialog()
        dialog.show(host.supportFragmentManager, "KycGuideDialog")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireDialog().findViewById<View>(R.id.verify_button).performClick()
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        return shadowOf(host).nextStartedActivity.component!!.className
    }

    @Test
    fun verifyOpensTheOverviewOrResumesAStartedLevel1() {
        val token = AccountEndpoints.signUp("kyc3", "kyc3@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        assertEquals(KycContainerActivity::class.java.name, verifyOpens())
        KycEndpoints.task(token)["task_status"] = "DOCUMENT_UPLOADED"
        assertEquals(KycLevel1Activity::class.java.name, verifyOpens())
    }
}
