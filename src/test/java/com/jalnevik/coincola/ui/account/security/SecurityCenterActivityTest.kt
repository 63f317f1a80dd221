/*
 * Opens SecurityCenterActivity as a freshly registered user and checks the status rows it loads
 * from the server. It also checks which screen each row opens, and which email screen the Mine
 * tab's verification sheet opens for each email state. open saves the token before building the
 * activity, and opened reads the next started screen's class.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.ui.account.registerByPhone
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class SecurityCenterActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The default argument signs up a new "sven" account, with an email, on each call that passes
     * no token; callers can pass a token from another kind of registration.
     */
    private fun open(token: String = AccountEndpoints.signUp("sven", "sven@example.com", "secret1")): SecurityCenterActivity {
        BackendStandIn.start()
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        return Robolectric.buildActivity(SecurityCenterActivity::class.java,
            Intent(app, SecurityCenterActivity::class.java)).setup().get()
    }

    /**
     * Consumes the next started intent and gives its class name, or null if nothing was started.
     */
    private fun SecurityCenterActivity.opened(): String? = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun showsTheServersStatesAndOpensEachScreen() {
        val activity = open()
        // Statuses load asynchronously. The email given at sign-up shows as opened, and the wait
        // uses that as the sign that loading is done.
        waitFor { activity.findViewById<TextView>(R.id.tv_email_status).text == app.getString(R.string.security_stage_opened) }
        // With no phone bound, the phone row shows the bind tip.
        assertEquals(app.getString(R.string.user_set_bound_phone_tip), activity.findViewById<TextView>(R.id.tv_phone_status).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.google_unset_indicator).visibility)
        // Loading the statuses also stores each check's state in UserSession under its type.
        assertEquals("ON", UserSession.getInstance().getString("EMAIL_CODE"))

        activity.findViewById<View>(R.id.layout_google_auth).performClick()
        assertEquals(OperationGoogleValidationActivity::class.java.name, activity.opened())
        activity.findViewById<View>(R.id.layout_login_password).performClick()
        assertEquals(LoginPasswordSettingsActivity::class.java.name, activity.opened())
        activity.findViewById<View>(R.id.layout_payment_password).performClick()
        assertEquals(PaymentPasswordSettingsActivity::class.java.name, activity.opened())
    }

    @Test
    fun thePhoneAnAccountRegisteredWithIsBoundWithItsCheckOn() {
        val activity = open(registerByPhone("65", "81234599", "secret12"))
        waitFor { activity.findViewById<TextView>(R.id.tv_phone_status).text == app.getString(R.string.security_stage_opened) }
    }

    @Test
    fun theMineTabsSheetOpensTheEmailScreenForItsState() {
        val activity = open()
        // Builds the sheet's items: the email check in the given state, next to an unbound Google
        // check.
        val items = { status: String -> arrayListOf(SecurityVerificationBean(status, "EMAIL_CODE"),
            SecurityVerificationBean("UNBIND", "GOOGLE_AUTH")) }
        // An unbound email leads to the bind screen, and an email in the "OFF" state leads to the
        // switch screen.
        for ((status, screen) in listOf("UNBIND" to InputBindEmailActivity::class.java,
                "OFF" to SwitchEmailVerifyActivity::class.java)) {
            val sheet = DialogUtils.showSecurityVerification(activity, items(status))
            waitFor { sheet.dialog?.isShowing == true }
            sheet.dialog!!.findViewById<View>(R.id.btn_setting).performClick()
            assertEquals(screen.name, activity.opened())
            // Dismissed so that the next round shows and clicks a new sheet.
            sheet.dismiss()
        }
    }
}
