/*
 * Runs the password reset flow for an email account. FindPasswordActivity is opened with an email
 * no account holds and refuses it with a toast dialog. Given the signed-up email, it must start
 * NewPasswordActivity. Submitting the new password opens the CodeInputDialog tagged "auth", which
 * sends an email code; the code recorded by SecurityEndpoints for the token is typed in. The test
 * ends by comparing the stored password for the token with AccountEndpoints.encrypt of the new
 * one.
 */
package com.jalnevik.coincola.ui.account

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.ui.account.security.FindPasswordActivity
import com.jalnevik.coincola.ui.account.security.NewPasswordActivity
import com.jalnevik.coincola.ui.auth.CodeInputDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.jalnevik.coincola.view.toast.ToastDialog

@RunWith(RobolectricTestRunner::class)
class FindPasswordActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aKnownEmailGetsANewPasswordWithItsEmailCode() {
        // Only the token is kept, because it keys the code and password lookups in
        // SecurityEndpoints and AccountEndpoints below.
        val token = AccountEndpoints.signUp("mira", "mira@example.com", "secret12")
        val find = Robolectric.buildActivity(FindPasswordActivity::class.java,
            FindPasswordActivity.newIntentWithEmail(app, "EMAIL", "nobody@example.com")).setup().get()
        waitFor { find.findViewById<View>(R.id.next_button) != null }
        // An email no account holds is refused.
        find.findViewById<View>(R.id.next_button).performClick()
        // The refusal is awaited as a shown ToastDialog, since it comes back from the network call
        // rather than at once.
        waitFor { ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>().isNotEmpty() }
        // A null here shows that the refused email started no screen.
        assertEquals(null, shadowOf(find).peekNextStartedActivity())
        find.findViewById<EditText>(R.id.email_input).setText("mira@example.com")
        find.findViewById<View>(R.id.next_button).performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below still
        // returns it.
        waitFor { shadowOf(find).peekNextStartedActivity() != null }
        val next = shadowOf(find).nextStartedActivity
        assertEquals(NewPasswordActivity::class.java.name, next.component!!.className)

        val activity = Robolectric.buildActivity(NewPasswordActivity::class.java, next).setup().get()
        activity.findViewById<EditText>(R.id.new_password_input).setText("better34")
        activity.findViewById<EditText>(R.id.confirm_password_input).setText("better34")
        activity.findViewById<View>(R.id.submit_button).performClick()
        // The stand-in wants the email code: the two-factor dialog sends and takes it.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("auth") as? CodeInputDialog)?.view != null }
        // The dialog's view is taken only after the wait above saw it created, so requireView does
        // not throw.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("auth") as CodeInputDialog).requireView()
        val code = dialog.findViewById<View>(R.id.email_code)
        code.findViewById<View>(R.id.tv_send_code).performClick()
        // The code is read only once one is recorded for this token on the EMAIL channel, so the
        // text set below is not null.
        waitFor { SecurityEndpoints.lastCode(token, "EMAIL") != null }
        code.findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, "EMAIL"))
        // Waiting for btn_confirm to become enabled keeps the click from landing on a disabled
        // button.
        waitFor { dialog.findViewById<View>(R.id.btn_confirm).isEnabled }
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { activity.isFinishing }
        // The password is compared in its encrypted form, the form AccountEndpoints keeps it in.
        assertEquals(AccountEndpoints.encrypt("better34"), AccountEndpoints.password(token))
    }
}
