/*
 * Tests registration by email code under Robolectric. It opens the code screen with an untrimmed,
 * mixed-case email and waits for the screen to show the lower-case address. A code that is too
 * short is rejected locally with a toast. A wrong six-digit code gets the server's refusal and
 * leaves the session signed out. The code the server sent registers the account, signs it in, and
 * after a delay opens the payment-password guide.
 */
package com.jalnevik.coincola.ui.account

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.ui.account.login.VerificationCodeActivity
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.view.toast.CustomToast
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VerificationCodeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Collects the message text of every toast dialog shown so far, in the order they were shown.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    @Test
    fun theCodeTheServerSentRegistersTheAccountAndSignsItIn() {
        val activity = Robolectric.buildActivity(VerificationCodeActivity::class.java,
            VerificationCodeActivity.createIntent(app, " Erin@Example.com", "secret12", "EMAIL")).setup().get()
        // The first code goes out by itself; the account shows as the server writes it.
        waitFor { activity.findViewById<TextView>(R.id.account_text).text.toString() == "erin@example.com" }
        assertTrue(AccountEndpoints.code("erin@example.com") != null)
        val input = activity.findViewById<EditText>(R.id.et_validate_code)
        val submit = activity.findViewById<Button>(R.id.submit)

        input.setText("123")
        submit.performClick()
        // Comparing the whole list shows "123" was refused locally, with no toast before it.
        assertEquals(listOf(app.getString(R.string.please_enter_legitimate_verification_code)), toasts())

        // Clears the toast queue so the next message is not held behind the earlier one.
        CustomToast.cancelAll()
        val code = AccountEndpoints.code("erin@example.com")
        // Picks a value that is certain to differ from the sent code, so the server rejects it.
        input.setText(if (code == "000000") "111111" else "000000")
        submit.performClick()
        waitFor { toasts().contains("Wrong verification code") }
        assertFalse(UserSession.getInstance().isLoggedIn)

        CustomToast.cancelAll()
        input.setText(code)
        submit.performClick()
        waitFor { toasts().contains(app.getString(R.string.register_success)) }
        assertTrue(UserSession.getInstance().isLoggedIn)
        assertTrue(AccountEndpoints.exists("erin@example.com"))
        assertEquals("erin@example.com", UserSession.getInstance().email)
        // Then the payment-password guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(SetPaymentPasswordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
