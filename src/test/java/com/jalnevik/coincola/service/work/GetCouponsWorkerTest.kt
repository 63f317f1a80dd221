/*
 * Checks that GetCouponsWorker fills CouponStore with only the ACTIVE coupons granted on the stub
 * server, ordered by id from highest to lowest. The stub is cleared first so coupons from other
 * tests don't show up. The worker is queued through WorkManager, and the test idles the main
 * looper until the store's value is set or ten seconds pass.
 */
package com.jalnevik.coincola.service.work

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.ui.coupons.CouponStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetCouponsWorkerTest {

    @Test
    fun activeCouponsArriveNewestIdFirst() {
        CoreEndpoints.clearCoupons()
        CoreEndpoints.grantCoupon("9", "ACTIVE")
        CoreEndpoints.grantCoupon("10", "ACTIVE")
        CoreEndpoints.grantCoupon("11", "USED")
        // The expected order is numeric. Compared as strings, 9 would come first, and this id is
        // above Int.MAX_VALUE (2147483647), so it only sorts first as a wider number.
        CoreEndpoints.grantCoupon("4294967296", "ACTIVE") // past what an Int holds
        val app = ApplicationProvider.getApplicationContext<Application>()

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(GetCouponsWorker::class.java))
        // The worker only starts the request; the list comes later from its callback.
        val deadline = System.currentTimeMillis() + 10_000
        while (CouponStore.coupons.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // Coupon 11 is left out because it was granted as USED.
        assertEquals(listOf("4294967296", "10", "9"), CouponStore.coupons.value!!.map { it.coupon_id })
    }
}
