/*
 * Tests biometric login end to end under Robolectric, inside DeviceKeyStore.use, which the guide
 * needs. signInToTheBiometricGuide creates an account through AccountEndpoints and gives it a
 * payment password over the app's Retrofit client. It then clears the session and signs in on the
 * login page, which must open BiometricLoginGuide. passPrompt waits for both the androidx
 * BiometricFragment and a current shadow prompt before reporting success. The test turns biometric
 * login on in the guide and signs out. It then checks that the next login page opens
 * BiometricLoginActivity, which signs the same account back in.
 */
package com.jalnevik.coincola.ui.account

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.support.biometric.DeviceKeyStore
import com.jalnevik.coincola.ui.account.login.BiometricLoginActivity
import com.jalnevik.coincola.ui.account.login.BiometricLoginGuide
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import session.UserSession

/** The screen the login page opened, once it opened one. */
private fun LoginRegisterContainer.opened(): Intent {
    // The intent is kept from inside the wait because nextStartedActivity removes the intent it
    // returns, so reading it a second time would lose it.
    var next: Intent? = null
    waitFor { shadowOf(this).nextStartedActivity?.also { next = it } != null }
    // waitFor only returns once the lambda saw a non-null intent, so next is set here.
    return next!!
}

/**
 * Signs a new account that has a payment password in on the login page with its password; the page
 * then offers biometric login, and the guide it opened is returned. Needs the device key store.
 */
internal fun signInToTheBiometricGuide(name: String): BiometricLoginGuide {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val token = AccountEndpoints.signUp(name, "$name@example.com", "secret12")
    // The token is saved under "user_session" before setPaymentPassword runs, and the session is
    // cleared afterwards, so the login below starts signed out.
    app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
    // The one encrypted value is passed as both arguments of setPaymentPassword.
    val password = AccountEndpoints.encrypt("pay321")
    runBlocking { RetrofitClient.instance.apiService.setPaymentPassword(password, password) }
    UserSession.getInstance().clearSession()

    val login = Robolectric.buildActivity(LoginRegisterContainer::class.java,
        LoginRegisterContainer.createIntent(app, "LOGIN")).setup().get()
    waitFor { login.findViewById<View>(R.id.btn_login) != null }
    // Tab 0 is the email form, whose et_email field is filled next.
    login.findViewById<TabLayout>(R.id.tl_login_type).getTabAt(0)!!.select()
    login.findViewById<EditText>(R.id.et_email).setText("$name@example.com")
    login.findViewById<EditText>(R.id.et_password).setText("secret12")
    login.findViewById<View>(R.id.btn_login).performClick()
    val guide = login.opened()
    // A password login of an account that has a payment password must lead to the guide; any other
    // screen fails here.
    assertEquals(BiometricLoginGuide::class.java.name, guide.component!!.className)
    return Robolectric.buildActivity(BiometricLoginGuide::class.java, guide).setup().get()
}

/** The prompt's success, once the screen has opened its prompt. */
private fun androidx.fragment.app.FragmentActivity.passPrompt() {
    // Both conditions are awaited because a success sent before the shadow has a current prompt
    // would have no session to report to.
    waitFor { supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null
            && ShadowBiometricPrompt.getCurrentPrompt() != null }
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
}

@RunWith(RobolectricTestRunner::class)
class BiometricLoginActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** Turned on in the guide after a password login, biometric login is offered on the next visit to the login page. */
    @Test
    fun theAccountsKeySignsItIn() = DeviceKeyStore.use {
        val guide = signInToTheBiometricGuide("bea")
        guide.findViewById<View>(R.id.open_button).performClick()
        guide.passPrompt()
        // The guide finishes once the prompt has passed and the key is set up.
        waitFor { guide.isFinishing }
        // Signing out here lets the next login page offer biometric login to the account whose key
        // was just saved.
        UserSession.getInstance().clearSession()

        val login = Robolectric.buildActivity(LoginRegisterContainer::class.java,
            LoginRegisterContainer.createIntent(app, "LOGIN")).setup().get()
        // No tap is made: the login page starts BiometricLoginActivity on its own during setup.
        val next = login.opened()
        assertEquals(BiometricLoginActivity::class.java.name, next.component!!.className)
        val activity = Robolectric.buildActivity(BiometricLoginActivity::class.java, next).setup().get()
        activity.passPrompt()
        waitFor { activity.isFinishing }
        assertTrue(UserSession.getInstance().isLoggedIn)
        assertEquals("bea@example.com", UserSession.getInstance().email)
        // RESULT_OK is what tells the caller that the biometric login succeeded.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
