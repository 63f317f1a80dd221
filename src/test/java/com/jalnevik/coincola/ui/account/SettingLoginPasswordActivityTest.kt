package com.jalnevik.coincola.ui.account

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.ui.account.security.SettingLoginPasswordActivity
import com.jalnevik.coincola.ui.auth.CodeInputDialog
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingLoginPasswordActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun setsTheLoginPasswordAfterTheEmailCode() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("lena", "lena@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val activity = Robolectric.buildActivity(SettingLoginPasswordActivity::class.java,
            Intent(app, SettingLoginPasswordActivity::class.java)).setup().get()
        val submit = activity.findViewById<View>(R.id.btn_submit)
        // A local helper, because it needs the `activity` built in this test. Idling the looper
        // lets the posted validation update the error and the button.
        fun enter(password: String, again: String) {
            activity.findViewById<EditText>(R.id.et_password).setText(password)
            activity.findViewById<EditText>(R.id.et_password_again).setText(again)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Both entries match, yet the error still shows. So "ab1" fails a rule other than
        // equality, and the error lands on the first field's layout.
        enter("ab1", "ab1")
        assertEquals(app.getString(R.string.register_password_not_matches),
            activity.findViewById<TextInputLayout>(R.id.password_input_layout).error)
        assertFalse(submit.isEnabled)

        enter("newpass1", "newpass1")
        submit.performClick()
        // The dialog is added asynchronously, so the test waits until the fragment exists and has
        // inflated its view.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("auth") as? CodeInputDialog)?.view != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("auth") as CodeInputDialog).requireView()
        val email = dialog.findViewById<View>(R.id.email_code)
        email.findViewById<View>(R.id.tv_send_code).performClick()
        waitFor { SecurityEndpoints.lastCode(token, "EMAIL") != null }
        email.findViewById<EditText>(R.id.et_validate_code).setText(SecurityEndpoints.lastCode(token, "EMAIL"))
        // Confirm becomes enabled only after the dialog accepts the typed code, so the click waits
        // for it.
        waitFor { dialog.findViewById<View>(R.id.btn_confirm).isEnabled }
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { activity.isFinishing }
        assertEquals(AccountEndpoints.encrypt("newpass1"), AccountEndpoints.password(token))
    }
}
