/*
 * Checks CouponBinder against server-side coupon and order data. A signed-in user's order is
 * offered coupons in several states, and the binder's query and bind calls are judged by the
 * LiveData results they post. Each query carries a parameters hash that its response echoes, so
 * offered() waits for its own answer. Bind results are gathered by a forever observer, and bind()
 * reads them by count. The binding is also read back from the order detail and rendered with
 * CouponDialogHelper.
 */
package com.jalnevik.coincola.ui.coupons

import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.coupon.SceneCouponResponse
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The seller's coupon on an order, as the order screen queries, shows and binds it. */
@RunWith(RobolectricTestRunner::class)
class CouponBinderTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Returns the ids of the coupons offered for the trade. hash must differ from the previous
     * call's, because waitFor accepts the first Success whose parametersHash equals it; reusing a
     * value would return the old list at once.
     */
    private fun offered(binder: CouponBinder, tradeId: String, hash: Int): List<String> {
        binder.querySceneCoupons(null, null, null, tradeId, hash, false)
        waitFor { (binder.sceneCouponResult().value as? Resource.Success)?.data?.parametersHash == hash }
        return (binder.sceneCouponResult().value as Resource.Success<SceneCouponResponse>).data.coupons.map { it.id }
    }

    /**
     * Every Resource that bindCouponResult posts, in arrival order.
     */
    private val bindings = mutableListOf<Resource<Unit>>()

    /**
     * Notes the count before the call and waits until one more result arrives, so a result posted
     * before this binding is never returned.
     */
    private fun bind(binder: CouponBinder, action: String, tradeId: String, couponId: String?): Resource<Unit> {
        val before = bindings.size
        binder.setCouponBinding(action, tradeId, couponId)
        waitFor { bindings.size > before }
        return bindings.last()
    }

    @Test
    fun theSellerPicksAnOtcCouponForTheOrder() {
        val token = AccountEndpoints.signUp("sue", "sue@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // A placed order between the signed-in user and bob: SELL, 100 USDT at 14.2.
        val tradeId = OrderListEndpoints.addTrade(AccountEndpoints.id(token), "bob", "SELL", "USDT", "100", "14.2", "PLACED_ORDER", System.currentTimeMillis())
        // Four coupons. c1 has no scene and c2 has the OTC scene; c3 is for EXCHANGE and c4 is
        // already USED. So only c1 and c2 are offered at first.
        CoreEndpoints.clearCoupons()
        CoreEndpoints.grantCoupon("c1", "ACTIVE", mapOf("coupon_type" to "AWARD", "award_amount" to "5", "award_crypto_currency" to "USDT"))
        CoreEndpoints.grantCoupon("c2", "ACTIVE", mapOf("coupon_type" to "DISCOUNT", "award_discount" to "20", "scene" to "OTC"))
        CoreEndpoints.grantCoupon("c3", "ACTIVE", mapOf("coupon_type" to "AWARD", "scene" to "EXCHANGE"))
        CoreEndpoints.grantCoupon("c4", "USED", mapOf("coupon_type" to "AWARD"))
        val binder = CouponBinder()
        // observeForever needs no lifecycle owner, so results are collected for the whole test.
        binder.bindCouponResult().observeForever { bindings += it }

        assertEquals(listOf("c1", "c2"), offered(binder, tradeId, 1))
        assertEquals(Resource.Success(Unit), bind(binder, "BIND", tradeId, "c2"))
        // Once on the order, the coupon is no longer offered, and shows on the seller's side of the trade.
        assertEquals(listOf("c1"), offered(binder, tradeId, 2))
        val trade = runBlocking { RetrofitClient.instance.request { it.getOrderDetailByOrderId(tradeId) }!! }.getOrThrow()
        // Renders the seller's coupon as the order screen would. c2 is a DISCOUNT of 20, shown as
        // Fee discount 20.
        val label = TextView(app).also { CouponDialogHelper.bindCoupon(it, SceneCouponBean.conversion(trade.seller.coupon)) }
        assertEquals("Fee discount 20", label.text.toString())
        // Another coupon replaces it, and the first is free again; a coupon used elsewhere is refused.
        assertEquals(Resource.Success(Unit), bind(binder, "BIND", tradeId, "c1"))
        assertEquals(listOf("c2"), offered(binder, tradeId, 3))
        // c4 is USED, so the bind is refused with an Error that names it.
        assertEquals(Resource.Error("Coupon c4 cannot be used"), bind(binder, "BIND", tradeId, "c4"))
        // UNBIND takes no coupon id. After it, both c1 and c2 are offered again.
        assertEquals(Resource.Success(Unit), bind(binder, "UNBIND", tradeId, null))
        assertEquals(listOf("c1", "c2"), offered(binder, tradeId, 4))
    }
}
