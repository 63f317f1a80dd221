package com.jalnevik.coincola.ui.account

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class SetPaymentPasswordActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds the activity through its own `buildIntent` with `STYLE_GUIDE`, and reads the session
     * token from preferences. Calling it again gives a fresh, independent screen.
     */
    private fun open(): Activity = Robolectric.buildActivity(
        SetPaymentPasswordActivity::class.java,
        SetPaymentPasswordActivity.buildIntent(app, SetPaymentPasswordActivity.STYLE_GUIDE)
    ).setup().get()

    /**
     * Fills both fields, then idles the main looper so the posted validation runs before the
     * caller checks the button or the errors.
     */
    private fun Activity.enter(password: String, again: String) {
        findViewById<EditText>(R.id.et_password).setText(password)
        findViewById<EditText>(R.id.et_password_again).setText(again)
        shadowOf(Looper.getMainLooper()).idle()
    }


    @Test
    fun setsThePaymentPasswordOnceBothEntriesMatch() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("dora", "dora@example.com", "secret1")
        // Only the token is stored, so the screen works from the server account and not from a
        // cached nickname.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val activity = open()
        val confirm = activity.findViewById<Button>(R.id.btn_confirm)

        // "pay123" and "pay124" differ by one character, which is enough to trigger the mismatch
        // error on the confirm layout.
        activity.enter("pay123", "pay124")
        assertFalse(confirm.isEnabled)
        assertEquals(app.getString(R.string.register_password_inconformity_toast),
            activity.findViewById<TextInputLayout>(R.id.password_confirm_layout).error)

        activity.enter("pay123", "pay123")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(AccountEndpoints.encrypt("pay123"), AccountEndpoints.paymentPassword(token))
        assertTrue(UserSession.getInstance().hasPaymentPassword())

        // A second one is refused: the screen says why and stays.
        val again = open()
        again.enter("other9", "other9")
        CustomToast.cancelAll() // the toast queue shows one at a time: no earlier toast ahead of the refusal
        again.findViewById<Button>(R.id.btn_confirm).performClick()
        // The refusal appears as a dialog-based toast. The test waits for the latest dialog's
        // message to match the server's text.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message)?.text?.toString() == "A payment password is set already" }
        assertFalse(again.isFinishing)
        // A null result intent shows the screen never called `setResult` for the refused attempt.
        assertNull(shadowOf(again).resultIntent)
        // The stored password is still the one from the first attempt.
        assertEquals(AccountEndpoints.encrypt("pay123"), AccountEndpoints.paymentPassword(token))
    }
}
