package com.jalnevik.coincola.ui.account

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.SocialEndpoints
import com.jalnevik.coincola.ui.account.trusted.TrustManageActivity
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrustManageActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun eachTabListsItsUsers() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("tina", "tina@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        listOf("tm1" to "Ava", "tm2" to "Ben", "tm3" to "Cid", "tm4" to "Dee").forEach { (id, name) ->
            SocialEndpoints.addUser(id, name, 3)
        }
        val api = RetrofitClient.instance.userApi
        api.setTrustUser("tm1").blockingGet()
        api.setTrustUser("tm2").blockingGet()
        SocialEndpoints.addTruster("tm3")
        api.setBlockUser("tm4").blockingGet()

        val activity = Robolectric.buildActivity(TrustManageActivity::class.java,
            Intent(app, TrustManageActivity::class.java)).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Reads the names from the rows the page's `RecyclerView` has laid out. `childCount`
        // covers only rendered children, so the waits below let the list fill first.
        fun names(page: Int): List<String> {
            val list = (pager.adapter as FragmentTitlePagerAdapter).getItem(page).requireView()
                .findViewById<RecyclerView>(R.id.recycler_view)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
        }
        waitFor { names(0).isNotEmpty() }
        // The first tab may list other users too, so the check keeps only the four added here and
        // expects the trusted two.
        assertEquals(listOf("Ava", "Ben"), names(0).filter { it in setOf("Ava", "Ben", "Cid", "Dee") })
        pager.currentItem = 1
        waitFor { names(1).isNotEmpty() }
        // The second tab is compared unfiltered, so it must hold exactly "Cid".
        assertEquals(listOf("Cid"), names(1))
        pager.currentItem = 2
        waitFor { names(2).isNotEmpty() }
        // The third tab is filtered like the first and must hold only the blocked user.
        assertEquals(listOf("Dee"), names(2).filter { it in setOf("Ava", "Ben", "Cid", "Dee") })
    }
}
