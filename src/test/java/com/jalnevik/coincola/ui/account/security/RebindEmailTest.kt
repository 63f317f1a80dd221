/*
 * Walks an email change through three screens, each started for result by the one before. The
 * switch screen opens the input screen, where a code is sent to the new address. After confirming
 * there, the rebind screen sends a code to the old address and rejects one wrong code before
 * accepting the right one. Codes are read back by token and purpose from
 * SecurityEndpoints.lastCode. Robolectric does not pass results between activities, so the test
 * hands each result back with receiveResult, in reverse order.
 */
package com.jalnevik.coincola.ui.account.security

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.view.toast.ToastDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class RebindEmailTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Messages of every ToastDialog shown so far, closed ones included.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    /**
     * Each screen has its own verification-code view, so the send button and code field are looked
     * up inside it and not on the whole activity.
     */
    private fun Activity.code() = findViewById<View>(R.id.verification_code_view)

    @Test
    fun changesTheEmailWithTheCodesOfTheNewAndTheOldAddress() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("rhea", "rhea@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // The session starts with the old address, which the rebind step sends its code to.
        UserSession.getInstance().setEmail("rhea@example.com")
        val switch = Robolectric.buildActivity(SwitchEmailVerifyActivity::class.java,
            SwitchEmailVerifyActivity.createIntent(app, "ON")).setup().get()
        switch.findViewById<View>(R.id.change_email_button).performClick()
        // The intent is kept, because receiveResult later needs the same intent to match the
        // request.
        val inputIntent = shadowOf(switch).nextStartedActivityForResult.intent
        val input = Robolectric.buildActivity(InputReBindEmailActivity::class.java, inputIntent).setup().get()
        input.findViewById<EditText>(R.id.et_email_address).setText("rhea.new@example.com")
        input.code().findViewById<View>(R.id.tv_send_code).performClick()
        // Sending is asynchronous; the wait ends once the server has recorded a "NEW_EMAIL" code
        // for this token.
        waitFor { SecurityEndpoints.lastCode(token, "NEW_EMAIL") != null }
        input.code().findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, "NEW_EMAIL"))
        // Confirm enables itself asynchronously after the inputs are filled.
        waitFor { input.findViewById<View>(R.id.btn_confirm).isEnabled }
        input.findViewById<View>(R.id.btn_confirm).performClick()
        val rebindIntent = shadowOf(input).nextStartedActivityForResult.intent

        val rebind = Robolectric.buildActivity(RebindEmailActivity::class.java, rebindIntent).setup().get()
        rebind.code().findViewById<View>(R.id.tv_send_code).performClick()
        waitFor { SecurityEndpoints.lastCode(token, "EMAIL") != null }
        val right = SecurityEndpoints.lastCode(token, "EMAIL")
        // Picks a code guaranteed to differ from the right one: "222222" if the right code is
        // "111111", otherwise "111111".
        rebind.code().findViewById<EditText>(R.id.et_validate_code).setText(if (right == "111111") "222222" else "111111")
        waitFor { rebind.findViewById<View>(R.id.rebind_button).isEnabled }
        rebind.findViewById<View>(R.id.rebind_button).performClick()
        // A wrong code brings a toast and leaves the screen open, as the next assertion checks.
        waitFor { toasts().contains("Wrong verification code") }
        assertFalse(rebind.isFinishing)
        rebind.code().findViewById<EditText>(R.id.et_validate_code).setText(right)
        rebind.findViewById<View>(R.id.rebind_button).performClick()
        waitFor { rebind.isFinishing }
        // The rebind screen reports RESULT_OK, and the session already holds the new address
        // before any result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(rebind).resultCode)
        assertEquals("rhea.new@example.com", UserSession.getInstance().email)

        // Each earlier screen finishes once it gets RESULT_OK from the screen it started.
        shadowOf(input).receiveResult(rebindIntent, Activity.RESULT_OK, shadowOf(rebind).resultIntent)
        assertTrue(input.isFinishing)
        shadowOf(switch).receiveResult(inputIntent, Activity.RESULT_OK, shadowOf(input).resultIntent)
        assertTrue(switch.isFinishing)
    }
}
