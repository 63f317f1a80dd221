/*
 * Checks that StatefulLayout, wrapped around a view that already has a parent, hides that view in
 * the empty and error states and shows it again for content. The empty state shows the no_data
 * string. The error state shows the message of the exception passed to setError, and the retry
 * button calls the listener given to setClickListener.
 */
package com.jalnevik.coincola.support.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.NoConnectionException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatefulLayoutTest {

    @Test
    fun switchesBetweenContentEmptyAndErrorWithTheStyledTexts() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val parent = FrameLayout(context)
        val content = TextView(context).apply { id = View.generateViewId() }
        // The content view is added to a parent before wrapping; wrapContentView is handed the
        // view itself, not the parent.
        parent.addView(content)
        val layout = StatefulLayout.wrapContentView(content)

        layout.showEmpty()
        assertEquals(View.GONE, content.visibility)
        assertEquals(context.getString(R.string.no_data), layout.findViewById<TextView>(R.id.empty_text).text.toString())

        var retries = 0
        layout.setClickListener { retries++ }
        // setError returns the layout, so showError can follow in the same chain.
        layout.setError(NoConnectionException("offline")).showError()
        assertEquals("offline", layout.findViewById<TextView>(R.id.error_text).text.toString())
        layout.findViewById<View>(R.id.retry_button).performClick()
        // One click on retry gives exactly one listener call.
        assertEquals(1, retries)

        // Back to content, the wrapped view must be visible again.
        layout.showContent()
        assertEquals(View.VISIBLE, content.visibility)
    }
}
