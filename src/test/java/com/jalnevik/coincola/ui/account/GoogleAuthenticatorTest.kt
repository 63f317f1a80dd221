/*
 * Drives OperationGoogleValidationActivity through a refused bind, a good bind and an unbind. The
 * secret shown in secret_text is turned into the current Google code by SecurityEndpoints.totp.
 * Each request opens a new CodeInputDialog tagged "auth": codeDialog fills it with a freshly sent
 * email code, and confirm finishes it with a Google code. The field last holds the dialog already
 * handled, so each codeDialog call waits for a different one. Outcomes are checked through
 * SecurityEndpoints.googleSecret and the session's GOOGLE_AUTH value.
 */
package com.jalnevik.coincola.ui.account

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.ui.account.security.OperationGoogleValidationActivity
import com.jalnevik.coincola.ui.auth.CodeInputDialog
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
import org.robolectric.shadows.ShadowDialog
import session.UserSession

/** Google Authenticator bind and unbind, each confirmed through the two-factor code dialog. */
@RunWith(RobolectricTestRunner::class)
class GoogleAuthenticatorTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Null until the first dialog is handled; compared by identity, so a new dialog under the same
     * tag counts as new.
     */
    private var last: CodeInputDialog? = null

    /**
     * The message text of every toast dialog shown so far, in the order shown.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    /** The next code dialog the request opens, with the email code sent and entered. */
    private fun FragmentActivity.codeDialog(token: String): View {
        // Requiring a dialog other than last, with its view created, keeps a call from refilling
        // the previous request's dialog if it is still under the tag.
        waitFor { (supportFragmentManager.findFragmentByTag("auth") as? CodeInputDialog)?.let { it !== last && it.view != null } == true }
        val dialog = supportFragmentManager.findFragmentByTag("auth") as CodeInputDialog
        last = dialog
        val email = dialog.requireView().findViewById<View>(R.id.email_code)
        // The previous code is kept so the wait below ends only on a newly sent code, not one left
        // from an earlier dialog.
        val before = SecurityEndpoints.lastCode(token, "EMAIL")
        email.findViewById<View>(R.id.tv_send_code).performClick()
        waitFor { SecurityEndpoints.lastCode(token, "EMAIL").let { it != null && it != before } }
        email.findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, "EMAIL"))
        return dialog.requireView()
    }

    private fun View.confirm(googleCode: String) {
        findViewById<EditText>(R.id.et_google_code).setText(googleCode)
        waitFor { findViewById<View>(R.id.btn_confirm).isEnabled }
        findViewById<View>(R.id.btn_confirm).performClick()
    }

    @Test
    fun bindsAndUnbindsWithTheCodesTheServerAsksFor() {
        BackendStandIn.start()
        CustomToast.cancelAll()
        val token = AccountEndpoints.signUp("gina", "gina@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val activity = Robolectric.buildActivity(OperationGoogleValidationActivity::class.java,
            OperationGoogleValidationActivity.createIntent(app, "UNBIND")).setup().get()
        val secretText = activity.findViewById<TextView>(R.id.secret_text)
        waitFor { secretText.text.isNotEmpty() }
        // For a text such as "Key: ABCD" this gives "ABCD"; a text without ": " would be taken
        // whole.
        val secret = secretText.text.toString().substringAfter(": ")
        // Computed once for the two bind attempts; the unbind computes a fresh code because time
        // has passed by then.
        val totp = SecurityEndpoints.totp(secret, System.currentTimeMillis())

        // A wrong Google code is refused and nothing is bound.
        activity.findViewById<View>(R.id.bind_button).performClick()
        // The wrong code always differs from the right one: if totp is "111111", "222222" is sent,
        // otherwise "111111".
        activity.codeDialog(token).confirm(if (totp == "111111") "222222" else "111111")
        waitFor { "Wrong verification code" in toasts() }
        // A null secret shows that the refused bind stored nothing.
        assertNull(SecurityEndpoints.googleSecret(token))

        activity.findViewById<View>(R.id.bind_button).performClick()
        activity.codeDialog(token).confirm(totp)
        waitFor { activity.findViewById<View>(R.id.bound_content).visibility == View.VISIBLE }
        assertEquals(secret, SecurityEndpoints.googleSecret(token))
        assertEquals("BIND", UserSession.getInstance().getString("GOOGLE_AUTH"))

        // Unchecking the switch starts the unbind request, which opens the next code dialog.
        activity.findViewById<SwitchCompat>(R.id.google_switch).isChecked = false
        activity.codeDialog(token).confirm(SecurityEndpoints.totp(secret, System.currentTimeMillis()))
        // The screen finishing marks the unbind as done before the server and session are checked.
        waitFor { activity.isFinishing }
        assertNull(SecurityEndpoints.googleSecret(token))
        assertTrue(UserSession.getInstance().getString("GOOGLE_AUTH") == "UNBIND")
    }
}
