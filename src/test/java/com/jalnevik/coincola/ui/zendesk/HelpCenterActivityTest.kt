package com.jalnevik.coincola.ui.zendesk

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.HelpEndpoints
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpCenterActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theHotIssuesFollowTheMoreSupportLinkAndASearchOpensTheHelpCenterPage() {
        HelpEndpoints.setHotIssues(LocaleUtils.getApiLanguage(),
            linkedMapOf("Deposits" to "https://help-center.example/deposits", "Trades" to "https://help-center.example/trades"),
            mapOf(), "https://help-center.example/hc")
        val activity = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor(30_000) { (list.adapter?.itemCount ?: 0) == 3 }

        val search = activity.findViewById<EditText>(R.id.search_input)
        search.setText("fee")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertTrue(page.extras.toString(), page.extras!!.keySet().any { "/search?query=fee" in page.extras!!.get(it).toString() })
    }
}
