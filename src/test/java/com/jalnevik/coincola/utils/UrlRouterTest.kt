package com.jalnevik.coincola.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.utils.UrlRouter.Target
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlRouterTest {

    @Test
    fun parsesAppLinksOfAnyHostAndWebLinks() {
        assertEquals(
            Target.Route("/otc", mapOf("crypto_currency" to "BTC", "ad_type" to "SELL")),
            UrlRouter.parse("cc://coincola.com/otc?crypto_currency=BTC&ad_type=SELL")
        )
        assertEquals(Target.Route("/wallet/deposit", emptyMap()), UrlRouter.parse("cc://router.example/wallet/deposit/"))
        assertEquals(Target.Route("/", emptyMap()), UrlRouter.parse("cc://tradeapp.example"))
        assertEquals(Target.Web("https://support.example/hc/a"), UrlRouter.parse(" https://support.example/hc/a "))
        assertEquals(Target.Web("HTTP://x.example/"), UrlRouter.parse("HTTP://x.example/"))
        assertNull(UrlRouter.parse("tg://resolve?domain=x"))
        assertNull(UrlRouter.parse(""))
        assertNull(UrlRouter.parse(null))
    }

    @Test
    fun builtLinksRouteBackAndUnknownPathsGoToTheCaller() {
        val link = UrlRouter.Builder().path("/otc").param("crypto_currency", "USDT").param("ad_type", null)
            .build().toString()
        assertEquals("cc://app.example/otc?crypto_currency=USDT", link)

        val local = ArrayList<String>()
        UrlRouter.open(ApplicationProvider.getApplicationContext(), "cc://app.example/complain?x=1") { local.add(it) }
        UrlRouter.open(ApplicationProvider.getApplicationContext(), "not a link") { local.add(it) }
        assertEquals(listOf("/complain"), local)
    }

    @Test
    fun webLinksOpenTheWebPage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UrlRouter.open(app, "https://support.example/hc/a")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("https://support.example/hc/a", started.getStringExtra("url"))
    }

    @Test
    fun otcLinksOpenTheOtcTabWithTheirFiltersAndTheOrderChat() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UrlRouter.open(app, "cc://app.example/otc?crypto_currency=USDT&ad_type=BUY")
        val otc = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, otc.component!!.className)
        assertEquals(MainActivity.TAB_OTC, otc.getIntExtra(MainActivity.EXTRA_PAGE_INDEX, -1))
        assertEquals("BUY", otc.getStringExtra("ad_type"))

        UrlRouter.open(app, "cc://app.example/otc/order?chat_id=chat9&fromUserId=u7")
        val order = shadowOf(app).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, order.component!!.className)
        assertEquals("chat9", order.getStringExtra("chat_id"))
        assertEquals("u7", order.getStringExtra("fromUserId"))
    }
}
