package com.jalnevik.coincola.ui.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.model.datastore.AppDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.BiometricLoginActivity
import com.jalnevik.coincola.waitFor
import device.DeviceUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * The prompt and the device key store are the platform's (not under Robolectric): the account's key
 * is made here, and the screen is handed the signature the prompt's success would make.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricLoginActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun sign(key: KeyPair, text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Signature.getInstance("SHA256withECDSA").run { initSign(key.private); update(text.toByteArray()); sign() })

    /** Waits for the prompt the screen opens once its own nonce has come. */
    private fun BiometricLoginActivity.prompted() =
        waitFor { supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null }

    private fun nonce(identifier: String) =
        runBlocking { RetrofitClient.instance.loginRegisterKTApi.getBiometricNonce("LOGIN", identifier)!!.data!!.nonce }

    @Test
    fun theAccountsKeySignsItIn() {
        val token = AccountEndpoints.signUp("bea", "bea@example.com", "secret12")
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        UserSession.getInstance().signIn(token, "bea-id", "bea", "bea@example.com", null, null, false)
        runBlocking {
            val first = nonce("device-bea")
            RetrofitClient.instance.loginRegisterKTApi.turnOnBiometrics(
                Base64.getUrlEncoder().withoutPadding().encodeToString(key.public.encoded), "device-bea",
                sign(key, "device-bea$first"), "LOGIN")
            AppDataStore.saveIdentifier("bea-id", "device-bea")
        }
        UserSession.getInstance().clearSession()
        DeviceUtils.saveLastAccount("EMAIL", "bea@example.com", null, null, "bea-id", null)

        val activity = Robolectric.buildActivity(BiometricLoginActivity::class.java,
            BiometricLoginActivity.createIntent(app, "bea@example.com", "bea-id", "")).setup().get()
        activity.prompted()
        activity.loginWithSignature("device-bea", sign(key, "device-bea" + nonce("device-bea")))
        waitFor { activity.isFinishing }
        assertTrue(UserSession.getInstance().isLoggedIn)
        assertEquals("bea@example.com", UserSession.getInstance().email)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
