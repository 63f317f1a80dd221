/*
 * Checks that binding an email asks for the code of the phone already bound to the account. The
 * test signs up with an empty email, then binds a phone directly through RetrofitClient with a
 * code taken from SecurityEndpoints. Next it fills the email-binding screen, which starts
 * SecurityBindTwoFAActivity for result. There the SMS field shows, the Google code field is
 * hidden, and submit stays disabled until a code is typed. The result is handed back by hand,
 * after which the session holds the new email.
 */
package com.jalnevik.coincola.ui.account.security

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.ui.account.openAccountTab
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class SecurityBindTwoFAActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun bindingAnEmailAsksForTheBoundPhonesCode() {
        BackendStandIn.start()
        // An empty email means the account starts with no email bound.
        val token = AccountEndpoints.signUp("nils", "", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        openAccountTab()
        val api = RetrofitClient.instance
        // blockingGet runs each call synchronously, so the phone is bound before any screen is
        // built.
        api.loginRegisterApi.post2faSmsCode("65", "81234560", "BINDING_MOBILE").blockingGet()
        // The bind call proves the SMS code through the X-SMS-CODE header, taken from the code the
        // server recorded for this token.
        api.securityApi.bindPhone("65", "81234560", mapOf("X-SMS-CODE" to SecurityEndpoints.lastCode(token, "SMS")!!), 0)
            .blockingGet()
        val bind = Robolectric.buildActivity(InputBindEmailActivity::class.java,
            InputBindEmailActivity.createIntent(app, true)).setup().get()
        val code = bind.findViewById<View>(R.id.verification_code_view)
        bind.findViewById<EditText>(R.id.et_email_address).setText("nils@example.com")
        code.findViewById<View>(R.id.tv_send_code).performClick()
        waitFor { SecurityEndpoints.lastCode(token, "EMAIL") != null }
        code.findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, "EMAIL"))
        waitFor { bind.findViewById<View>(R.id.btn_confirm).isEnabled }
        bind.findViewById<View>(R.id.btn_confirm).performClick()
        // Confirm leads to the second check asynchronously, so the test waits for the
        // started-for-result intent before taking it.
        waitFor { shadowOf(bind).peekNextStartedActivityForResult() != null }
        val twoFaIntent = shadowOf(bind).nextStartedActivityForResult.intent

        val twoFa = Robolectric.buildActivity(SecurityBindTwoFAActivity::class.java, twoFaIntent).setup().get()
        val sms = twoFa.findViewById<View>(R.id.sms_code)
        val submit = twoFa.findViewById<View>(R.id.btn_submit)
        assertEquals(View.VISIBLE, sms.visibility)
        assertEquals(View.GONE, twoFa.findViewById<View>(R.id.et_google_code).visibility)
        // Submit is disabled until a code has been entered.
        assertFalse(submit.isEnabled)
        sms.findViewById<View>(R.id.tv_send_code).performClick()
        waitFor { SecurityEndpoints.lastCode(token, "SMS") != null }
        sms.findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, "SMS"))
        waitFor { submit.isEnabled }
        submit.performClick()
        // Submitting with a filled code finishes the screen during the click itself, with no wait
        // needed.
        assertTrue(twoFa.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(twoFa).resultCode)

        // Robolectric does not deliver results between activities, so the result is passed to the
        // binding screen by hand; the binding screen then completes and finishes.
        shadowOf(bind).receiveResult(twoFaIntent, Activity.RESULT_OK, shadowOf(twoFa).resultIntent)
        waitFor { bind.isFinishing }
        assertEquals("nils@example.com", UserSession.getInstance().email)
    }
}
