/*
 * Walks the phone security flow from SecurityCenterActivity. First it binds a Singapore number
 * with an SMS code and sees a wrong code refused. It then moves to a new number through
 * ChangePhoneBindActivity, VerifyOldPhoneActivity and ReBindPhoneActivity, using codes on the SMS
 * channel for the old number and NEW_SMS for the new one. next opens each screen from the intent
 * the previous one started for a result, and enterCode types in the code SecurityEndpoints
 * recorded for the token and channel. At the end, receiveResult hands each result back up the
 * chain of separately built activities.
 */
package com.jalnevik.coincola.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.ui.account.security.ChangePhoneBindActivity
import com.jalnevik.coincola.ui.account.security.OperationPhoneValidationActivity
import com.jalnevik.coincola.ui.account.security.ReBindPhoneActivity
import com.jalnevik.coincola.ui.account.security.SecurityCenterActivity
import com.jalnevik.coincola.ui.account.security.VerifyOldPhoneActivity
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.UserSession
import java.time.Duration

/** From the security center: binding a phone, then moving the account to another phone with the codes of both. */
@RunWith(RobolectricTestRunner::class)
class PhoneBindingTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps the code view's send button, waits for the sent toast and enters the code the stand-in issued on channel. */
    private fun Activity.enterCode(codeView: Int, token: String, channel: String) {
        CustomToast.cancelAll()
        // Counting the toasts before the tap lets the wait look only at toasts shown after it.
        val sent = toasts().size
        findViewById<View>(codeView).findViewById<View>(R.id.tv_sms_code).performClick()
        // Only a toast beginning with the registered_code text ends the wait, e.g. "Verification
        // code sent to 81234567".
        waitFor { toasts().drop(sent).any { it.startsWith(getString(R.string.registered_code)) } }
        findViewById<View>(codeView).findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, channel))
    }

    /** Opens the screen the activity started for a result. */
    private fun <T : Activity> Activity.next(type: Class<T>): T {
        // nextStartedActivityForResult removes the intent it returns, so each call checks and
        // opens exactly one screen.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        return Robolectric.buildActivity(type, started.intent).setup().get()
    }

    @Test
    fun bindsAPhoneThenRebindsToAnother() {
        BackendStandIn.start()
        CustomToast.cancelAll()
        val token = AccountEndpoints.signUp("pete", "pete@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val center = Robolectric.buildActivity(SecurityCenterActivity::class.java,
            Intent(app, SecurityCenterActivity::class.java)).setup().get()
        // The account was signed up by email, so the email row showing opened means the center has
        // loaded the profile.
        waitFor { center.text(R.id.tv_email_status) == app.getString(R.string.security_stage_opened) }
        center.findViewById<View>(R.id.layout_phone).performClick()
        val bind = center.next(OperationPhoneValidationActivity::class.java)
        // The country code comes from the area-code picker.
        bind.findViewById<View>(R.id.country_code_text).performClick()
        // The picker's intent is answered directly with a CountryContainer for area code 65, which
        // the screen shows as "+65".
        shadowOf(bind).receiveResult(shadowOf(bind).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("country_area_code", CountryContainer("SG", "Singapore", area_code = "65")))
        assertEquals("+65", bind.text(R.id.country_code_text))
        bind.findViewById<EditText>(R.id.phone_input).setText("81234567")
        bind.enterCode(R.id.code_view, token, "SMS")
        assertTrue("Verification code sent to 81234567" in toasts())
        val code = bind.findViewById<EditText>(R.id.et_validate_code)
        // The right code is saved from the field before the field is overwritten with a wrong one.
        val right = code.text.toString()

        // A wrong code is refused and nothing is bound.
        code.setText(if (right == "111111") "222222" else "111111")
        CustomToast.cancelAll()
        bind.findViewById<View>(R.id.bind_button).performClick()
        waitFor { "Wrong verification code" in toasts() }
        assertNull(SecurityEndpoints.phone(token))

        code.setText(right)
        bind.findViewById<View>(R.id.bind_button).performClick()
        waitFor { bind.findViewById<View>(R.id.bound_layout).visibility == View.VISIBLE }
        // The stored phone joins area code and number with a space, e.g. "65 81234567".
        assertEquals("65 81234567", SecurityEndpoints.phone(token))
        assertEquals("81234567", bind.text(R.id.mobile_text))

        // After the Mine tab has reloaded the profile, back in the security center the phone check is on, and the
        // phone row opens the bound phone.
        openAccountTab()
        // Returning the bind screen's result to the center makes it refresh its rows from the
        // profile just reloaded by the account tab.
        shadowOf(center).receiveResult(bind.intent, Activity.RESULT_CANCELED, null)
        waitFor { center.text(R.id.tv_phone_status) == app.getString(R.string.security_stage_opened) }
        center.findViewById<View>(R.id.layout_phone).performClick()
        val bound = center.next(OperationPhoneValidationActivity::class.java)
        assertEquals("81234567", bound.text(R.id.mobile_text))
        bound.findViewById<View>(R.id.change_phone_button).performClick()
        val change = bound.next(ChangePhoneBindActivity::class.java)
        change.findViewById<View>(R.id.change_button).performClick()
        val verify = change.next(VerifyOldPhoneActivity::class.java)
        // The old number is checked with a code sent on the SMS channel.
        verify.enterCode(R.id.code_input, token, "SMS")
        verify.findViewById<View>(R.id.next_button).performClick()
        // The next press waits on the server's answer before starting the rebind screen, so the
        // wait comes before next takes the intent.
        waitFor { shadowOf(verify).peekNextStartedActivityForResult() != null }
        val rebind = verify.next(ReBindPhoneActivity::class.java)
        // The rebind screen starts with the country code already bound, +65.
        assertEquals("+65", rebind.text(R.id.country_code_text))
        rebind.findViewById<EditText>(R.id.phone_input).setText("98765432")
        // The new number's code is issued on the NEW_SMS channel, separate from the old number's.
        rebind.enterCode(R.id.code_view, token, "NEW_SMS")
        rebind.findViewById<View>(R.id.confirm_button).performClick()
        // The screen closes 800 ms after the server's answer.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rebind.isFinishing }
        assertEquals("65 98765432", SecurityEndpoints.phone(token))
        // The session's mobile is updated as well as the server's record, holding the bare number
        // without area code.
        assertEquals("98765432", UserSession.getInstance().mobile)

        // The new number travels back to the phone screen, which shows it.
        shadowOf(verify).receiveResult(rebind.intent, Activity.RESULT_OK, shadowOf(rebind).resultIntent)
        shadowOf(change).receiveResult(verify.intent, Activity.RESULT_OK, shadowOf(verify).resultIntent)
        shadowOf(bound).receiveResult(change.intent, Activity.RESULT_OK, shadowOf(change).resultIntent)
        assertEquals("98765432", bound.text(R.id.mobile_text))
    }
}
