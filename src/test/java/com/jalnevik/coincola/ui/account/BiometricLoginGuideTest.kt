/*
 * Covers two ways the biometric guide can fail, each run inside DeviceKeyStore.use after
 * signInToTheBiometricGuide has reached the guide. The first test makes the shadow
 * BiometricManager report that nothing is enrolled. It then follows the guide's confirm sheet to
 * the system enrolment screen. The second clears the key store after the prompt opens but before
 * it succeeds, and checks that the guide stays open.
 */
package com.jalnevik.coincola.ui.account

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.biometric.DeviceKeyStore
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricLoginGuideTest {

    @Test
    fun withNothingEnrolledOpeningLeadsToTheSystemsEnrolment() = DeviceKeyStore.use {
        val activity = signInToTheBiometricGuide("gil")
        // The authenticator type is changed after the guide is up, so only the tap on open_button
        // sees nothing enrolled.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
            .setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)

        activity.findViewById<Button>(R.id.open_button).performClick()
        // Idling the main looper lets the sheet's fragment transaction commit before the sheet is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("TipsConfirmBottomSheet") as ConfirmBottomSheet
        sheet.requireView().findViewById<View>(R.id.positive).performClick()

        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(activity).nextStartedActivity.action)
    }

    /** A key gone by the time the prompt passes is told, and the guide stays for another try. */
    @Test
    fun aKeyGoneWhenThePromptPassesLeavesTheGuideOpen() = DeviceKeyStore.use {
        val activity = signInToTheBiometricGuide("gus")
        activity.findViewById<Button>(R.id.open_button).performClick()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The keys are cleared after the prompt is shown but before its success, so the key is
        // missing just when the success callback needs it.
        DeviceKeyStore.keys.clear()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(activity.isFinishing)
    }
}
