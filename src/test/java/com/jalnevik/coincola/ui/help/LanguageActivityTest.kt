/*
 * Tests the language choice reached from the settings screen. Picking a language saves it through
 * LocaleUtils, checks its option, restarts MainActivity and sends a language code to
 * CoreEndpoints. Before picking, a fresh account's token is written to the "user_session"
 * preferences so the update goes out for a signed-in session. The app's code "hk" is expected on
 * the server as "zh-HK", while "en" stays "en".
 */
package com.jalnevik.coincola.ui.help

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.SettingActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** Picks the option with [id] on the language screen that the settings screen opens. */
    private fun pick(id: Int): LanguageActivity {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.layout_language).performClick()
        // The language screen is built from the very intent the settings screen started, so it
        // receives whatever settings put in it.
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LanguageActivity::class.java.name, next.component!!.className)
        val activity = Robolectric.buildActivity(LanguageActivity::class.java, next).setup().get()
        activity.findViewById<View>(id).performClick()
        return activity
    }

    @Test
    fun aPickedLanguageIsSavedSentToTheServerAndRestartsTheMainScreen() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("lena", "lena@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // Starting from English makes the first pick a change away from the saved language.
        LocaleUtils.saveLanguage(app, "en")

        val activity = pick(R.id.hk)
        assertEquals("hk", LocaleUtils.getLanguage(app))
        assertTrue(activity.findViewById<CompoundButton>(R.id.hk).isChecked)
        val main: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The server update arrives asynchronously, hence the polling until the mapped code
        // "zh-HK" is recorded.
        waitFor { CoreEndpoints.language() == "zh-HK" }

        // Picking English again checks the way back, and that every pick sends a new update rather
        // than only the first.
        pick(R.id.english)
        assertEquals("en", LocaleUtils.getLanguage(app))
        waitFor { CoreEndpoints.language() == "en" }
    }
}
