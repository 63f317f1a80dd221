/*
 * Checks that VerificationCodeView reports each change of the typed code through the flow bound to
 * the activity's lifecycleScope. It also checks that the send button starts the 60-second
 * countdown only when a listener's canSendCode returns true. Idling the main looper lets the
 * collected changes and the first countdown tick run before the assertions. After cancelCountdown,
 * the button offers sending again.
 */
package com.jalnevik.coincola.support.view

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerificationCodeViewTest {

    @Test
    fun reportsTypedCodeAndCountsDownOnlyWhenTheHostAllowsSending() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = VerificationCodeView(activity)
        activity.setContentView(view)
        val codes = ArrayList<String>()
        view.bindValidateCodeChanges(activity.lifecycleScope) { codes.add(it) }
        val input = view.findViewById<EditText>(R.id.et_validate_code)
        // Two edits give two reports, 12 then 123, and nothing is reported for the empty start.
        input.setText("12")
        input.append("3")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("12", "123"), codes)
        assertEquals("123", view.validateCode)

        val send = view.findViewById<TextView>(R.id.tv_send_code)
        // With no listener, nothing answers canSendCode, so the text stays on the send string.
        view.performSendClick() // no listener: nothing starts
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.verification_code_send), send.text.toString())

        view.onVerificationCodeSendListener = object : VerificationCodeView.OnVerificationCodeSendListener {
            override fun canSendCode() = true
        }
        view.performSendClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first tick shows the seconds left, 60.
        assertEquals("60", send.text.toString())
        view.cancelCountdown()
        assertEquals(activity.getString(R.string.register_code_again), send.text.toString())
    }
}
