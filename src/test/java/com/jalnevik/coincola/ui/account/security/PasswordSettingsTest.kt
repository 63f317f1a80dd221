/*
 * Drives the login and payment password screens under Robolectric. Each test first creates an
 * account through AccountEndpoints and saves its token in the "user_session" preferences, so the
 * screens act as that user. The helpers follow a screen through its started intents: follow clicks
 * a view and builds the activity that the click started. verify fills the old-password screen and
 * returns the intent it fired on success. change completes the new-password screen built from that
 * intent. The assertions then read the stored passwords and biometric keys back from
 * AccountEndpoints by token.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.support.biometric.DeviceKeyStore
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import session.UserSession

/** Changing the login and payment passwords: the old one is checked before the new-password screen, which keeps the new one. */
@RunWith(RobolectricTestRunner::class)
class PasswordSettingsTest {

    /**
     * The application context, used to read preferences, build intents and get system services.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * ShadowDialog keeps every dialog shown during the test, closed ones included, so this list
     * only grows; callers compare counts rather than checking whether a message is present.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    /**
     * Starts BackendStandIn before signing up so the account exists on the server. Every account
     * gets "secret1" as its login password, and the returned token is what the assertions query
     * by.
     */
    private fun signIn(name: String): String {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp(name, "$name@example.com", "secret1")
        // commit() writes the token synchronously, so it is already stored when the next activity
        // is built and reads it.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        return token
    }

    /** Opens the screen the click started, as the app would. */
    private inline fun <reified T : android.app.Activity> android.app.Activity.follow(id: Int): T {
        findViewById<View>(id).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only screens started after this click.
        val intent = shadowOf(this).nextStartedActivity
        // Fails at once if the click opened some other screen, before that screen gets built under
        // the wrong type.
        assertEquals(T::class.java.name, intent.component?.className)
        // The new screen is built from the intent that was actually started, so any extras the
        // click added reach it.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Enters the old password; the screen it opened once accepted, else null. */
    private fun VerifyOldPasswordActivity.verify(password: String): Intent? {
        // Baseline count of refusals so far. A second wrong try, for example, waits for the count
        // to go from 1 to 2, because an earlier toast is still in the list.
        val refused = toasts().count { it == "Wrong password" }
        findViewById<EditText>(R.id.password_input).setText(password)
        findViewById<View>(R.id.next_button).performClick()
        // Waits for either outcome: an accepted password finishes the screen, and a refused one
        // adds a "Wrong password" toast.
        waitFor { isFinishing || toasts().count { it == "Wrong password" } > refused }
        // A refusal starts no screen, so the result is null; an acceptance yields the intent for
        // the new-password screen.
        return shadowOf(this).nextStartedActivity
    }

    /** Submits the new password on the screen verify opened; returns the screen, once closed. */
    private fun change(next: Intent, password: String): NewPasswordActivity {
        // Built from the intent that verify returned, so the SecurityActionType and OldPassword
        // extras reach the new-password screen.
        val activity = Robolectric.buildActivity(NewPasswordActivity::class.java, next).setup().get()
        activity.findViewById<EditText>(R.id.new_password_input).setText(password)
        // The same text goes in both fields so that the confirmation matches.
        activity.findViewById<EditText>(R.id.confirm_password_input).setText(password)
        activity.findViewById<View>(R.id.submit_button).performClick()
        // The screen finishing is the sign that the submit went through.
        waitFor { activity.isFinishing }
        return activity
    }

    @Test
    fun changingTheLoginPasswordChecksTheOldOne() {
        val token = signIn("olga")
        val settings = Robolectric.buildActivity(LoginPasswordSettingsActivity::class.java,
            Intent(app, LoginPasswordSettingsActivity::class.java)).setup().get()
        val verify = settings.follow<VerifyOldPasswordActivity>(R.id.change_login_password)

        // A wrong old password starts nothing, and the screen stays open for another try.
        assertEquals(null, verify.verify("secret2"))
        assertFalse(verify.isFinishing)
        val next = verify.verify("secret1")!!
        assertEquals(NewPasswordActivity::class.java.name, next.component?.className)
        assertEquals("MODIFY_LOGIN_PASSWORD", next.getStringExtra("SecurityActionType"))
        // The old password is handed on already in the form AccountEndpoints.encrypt gives, so the
        // next screen can send it without asking for it again.
        assertEquals(AccountEndpoints.encrypt("secret1"), next.getStringExtra("OldPassword"))
        // The new password signs the user out, to the login page.
        val changed = change(next, "better34")
        // The server now holds the new password, compared in encrypted form.
        assertEquals(AccountEndpoints.encrypt("better34"), AccountEndpoints.password(token))
        assertFalse(UserSession.getInstance().isLoggedIn)
        // generateSequence drains every screen that the closed activity started, until the queue
        // returns null, since the login page need not be the first one.
        assertTrue(generateSequence { shadowOf(changed).nextStartedActivity }.any { it.component?.className == LoginRegisterContainer::class.java.name })
    }

    @Test
    fun setsThenChangesThePaymentPassword() {
        val token = signIn("paul")
        val settings = Robolectric.buildActivity(PaymentPasswordSettingsActivity::class.java,
            Intent(app, PaymentPasswordSettingsActivity::class.java)).setup()
        // Before a payment password exists, only the "set" entry is offered.
        assertEquals(View.GONE, settings.get().findViewById<View>(R.id.change_payment_password).visibility)

        val set = settings.get().follow<SetPaymentPasswordActivity>(R.id.set_payment_password)
        set.findViewById<EditText>(R.id.et_password).setText("pay123")
        set.findViewById<EditText>(R.id.et_password_again).setText("pay123")
        set.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { set.isFinishing }
        assertEquals(AccountEndpoints.encrypt("pay123"), AccountEndpoints.paymentPassword(token))

        // After the set screen closes, a pause and resume makes the settings screen show the
        // change entry that the assertion below expects.
        settings.pause().resume()
        assertEquals(View.VISIBLE, settings.get().findViewById<View>(R.id.change_payment_password).visibility)
        val verify = settings.get().follow<VerifyOldPasswordActivity>(R.id.change_payment_password)
        // The login password does not pass as the payment password.
        assertEquals(null, verify.verify("secret1"))
        val next = verify.verify("pay123")!!
        assertEquals("MODIFY_PAYMENT_PASSWORD", next.getStringExtra("SecurityActionType"))
        assertEquals(AccountEndpoints.encrypt("pay123"), next.getStringExtra("OldPassword"))
        change(next, "pay456")
        assertEquals(AccountEndpoints.encrypt("pay456"), AccountEndpoints.paymentPassword(token))
    }

    /** A key gone by the time the prompt passes is told: biometric login stays off, and nothing is registered. */
    @Test
    fun aBiometricKeyGoneWhenThePromptPassesLeavesBiometricLoginOff() = DeviceKeyStore.use {
        val token = signIn("otto")
        // Makes the shadow BiometricManager report that the device can authenticate, so the screen
        // offers biometric login.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val settings = Robolectric.buildActivity(LoginPasswordSettingsActivity::class.java,
            Intent(app, LoginPasswordSettingsActivity::class.java)).setup().get()
        val switch = settings.findViewById<CompoundButton>(R.id.biometric_switch)
        // All three conditions must hold before the click; otherwise the click could land on a
        // disabled or hidden switch.
        waitFor { switch.isEnabled && settings.findViewById<View>(R.id.biometric_login).visibility == View.VISIBLE
                && UserSession.getInstance().hasLoginPassword() }
        switch.performClick()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The keys are removed after the prompt is showing but before it succeeds, so the key is
        // missing when the success callback runs.
        DeviceKeyStore.keys.clear()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs the queued success callback on the main looper before the assertions read the
        // result.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(switch.isChecked)
        // The server received no LOGIN biometric key for this account.
        assertFalse(AccountEndpoints.hasBiometricKey(token, "LOGIN"))
    }
}
