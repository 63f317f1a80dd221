/*
 * Checks the send button of SmsCodeInputLayout. With no phone number, a send reports
 * STATE_PHONE_MISSING. With one, it reports STATE_IDLE and starts a countdown, and a send during
 * the countdown reports STATE_COUNTING without restarting it. The phone provider reads the local
 * var, so changing phone between clicks changes what the layout sees.
 */
package com.jalnevik.coincola.support

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.SmsCodeInputLayout.SmsCodeStateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsCodeInputLayoutTest {

    @Test
    fun sendAsksForThePhoneThenCountsDownAndRefusesASecondSend() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val layout = SmsCodeInputLayout(activity)
        val states = ArrayList<Int>()
        var phone: String? = null
        layout.setCodeClickListener { states.add(it) }
        layout.setPhoneNumberProvider { phone }

        // phone is still null here, so this click yields STATE_PHONE_MISSING.
        layout.performSendClick()
        phone = "13800000000"
        layout.performSendClick()
        val send = layout.findViewById<TextView>(R.id.tv_sms_code)
        val counting = activity.getString(R.string.verification_countdown_fomat, "60")
        val deadline = System.currentTimeMillis() + 5_000 // the first tick comes from Rx's timer thread
        // Waits until the button shows the countdown format with 60, its first value. There is no
        // sleep, so the loop keeps idling the looper until the tick arrives.
        while (send.text.toString() != counting && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This third click comes during the countdown and must only report STATE_COUNTING.
        layout.performSendClick()

        assertEquals(listOf(SmsCodeStateListener.STATE_PHONE_MISSING, SmsCodeStateListener.STATE_IDLE,
            SmsCodeStateListener.STATE_COUNTING), states)
        assertEquals(counting, send.text.toString())
        // Setting STATE_COUNTING directly must also leave the button disabled.
        layout.setSendState(SmsCodeStateListener.STATE_COUNTING)
        assertFalse(send.isEnabled)
    }
}
