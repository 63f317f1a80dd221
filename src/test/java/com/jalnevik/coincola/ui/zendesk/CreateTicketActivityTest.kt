package com.jalnevik.coincola.ui.zendesk

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.HelpEndpoints
import com.jalnevik.coincola.waitFor
import com.jalnevik.coincola.view.toast.CustomToast
import com.jalnevik.coincola.view.toast.ToastDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CreateTicketActivityTest {

    private fun toasts() = ShadowDialog.getShownDialogs().filterIsInstance<ToastDialog>()
        .map { it.findViewById<TextView>(R.id.tv_message).text.toString() }

    @Test
    fun aBadEmailIsRefusedOnTheScreenAndAGoodOneSendsTheTicket() {
        CustomToast.cancelAll()
        val activity = Robolectric.buildActivity(CreateTicketActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.subject_input).setText("Create: deposit missing")
        activity.findViewById<EditText>(R.id.comment_input).setText("Sent 0.1 BTC an hour ago")
        activity.findViewById<EditText>(R.id.email_input).setText("me@example")
        val submit = activity.findViewById<TextView>(R.id.submit_button)
        submit.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(activity.getString(R.string.help_input_valid_email)), toasts())
        assertTrue(HelpEndpoints.ticketsBySubject("Create: deposit missing").isEmpty())

        activity.findViewById<EditText>(R.id.email_input).setText("me@example.com")
        submit.performClick()
        waitFor(30_000) { HelpEndpoints.ticketsBySubject("Create: deposit missing").isNotEmpty() && activity.findViewById<EditText>(R.id.subject_input).text.isEmpty() }
        @Suppress("UNCHECKED_CAST")
        val comments = HelpEndpoints.ticketsBySubject("Create: deposit missing")[0]["comments"] as List<Map<String, Any>>
        assertEquals("Sent 0.1 BTC an hour ago", comments[0]["body"])
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
