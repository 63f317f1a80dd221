/*
 * Binds an email to a fresh account through InputBindEmailActivity, reading the toasts shown as
 * ToastDialog. An address without "@" is rejected when a code is requested. A valid address then
 * gets a code, which the test reads from SecurityEndpoints. A wrong code leaves the screen open
 * with a toast, and the right one finishes it with RESULT_OK and updates UserSession.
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
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class InputBindEmailActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Collects the message text of every ToastDialog shown so far, so a toast can be found even
     * after later ones have appeared.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    @Test
    fun bindsTheEmailWithTheCodeSentToIt() {
        // BackendStandIn is started before any endpoint is called in this test.
        BackendStandIn.start()
        // The account is signed up with an empty email, so there is no address on it before this
        // screen binds one.
        val token = AccountEndpoints.signUp("pia", "", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val activity = Robolectric.buildActivity(InputBindEmailActivity::class.java,
            InputBindEmailActivity.createIntent(app, true)).setup().get()
        val code = activity.findViewById<View>(R.id.verification_code_view)
        val confirm = activity.findViewById<View>(R.id.btn_confirm)

        activity.findViewById<EditText>(R.id.et_email_address).setText("pia.example.com")
        code.findViewById<View>(R.id.tv_send_code).performClick()
        // An address without "@" is rejected with the help_input_valid_email toast.
        waitFor { toasts().contains(app.getString(R.string.help_input_valid_email)) }
        activity.findViewById<EditText>(R.id.et_email_address).setText("pia@example.com")
        code.findViewById<View>(R.id.tv_send_code).performClick()
        // The code for the valid address is recorded under the token and "EMAIL", and it can be
        // read once sending has gone through.
        waitFor { SecurityEndpoints.lastCode(token, "EMAIL") != null }
        val right = SecurityEndpoints.lastCode(token, "EMAIL")
        // The typed code always differs from the real one: if the real code is 111111 the test
        // types 222222, otherwise it types 111111.
        code.findViewById<EditText>(R.id.et_validate_code).setText(if (right == "111111") "222222" else "111111")
        waitFor { confirm.isEnabled }
        CustomToast.cancelAll() // the invalid-address toast would hold the toast queue (the looper's clock stands still)
        confirm.performClick()
        waitFor { toasts().contains("Wrong verification code") }
        // The wrong code only shows a toast and leaves the activity open for another try.
        assertFalse(activity.isFinishing)

        code.findViewById<EditText>(R.id.et_validate_code).setText(right)
        confirm.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // On success the bound email is stored in UserSession, and its EMAIL_CODE setting reads
        // ON.
        assertEquals("pia@example.com", UserSession.getInstance().email)
        assertEquals("ON", UserSession.getInstance().getString("EMAIL_CODE"))
    }
}
