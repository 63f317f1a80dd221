package com.jalnevik.coincola.view.toast

import android.widget.TextView
import androidx.activity.ComponentActivity
import com.jalnevik.coincola.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CustomToastTest {

    private fun shownText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString()

    @Test
    fun showsOneToastAtATimeAndDropsARepeatOfTheLastOne() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        CustomToast.makeText(activity, "first", CustomToast.LENGTH_SHORT).show()
        CustomToast.makeText(activity, "second", CustomToast.LENGTH_SHORT).show()
        val repeat = CustomToast.makeText(activity, "second", CustomToast.LENGTH_LONG).show()
        assertEquals("first", shownText())
        assertFalse(repeat.cancel())

        ShadowLooper.idleMainLooper(CustomToast.SHORT_DURATION_MS.toLong(), TimeUnit.MILLISECONDS)
        assertEquals("second", shownText())

        CustomToast.cancelAll()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
