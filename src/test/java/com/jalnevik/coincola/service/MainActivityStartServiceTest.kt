/*
 * Starts MainActivityStartService as the main screen does and checks which popups it offers, while
 * CoreEndpoints publishes the pop images and an APK upgrade. Popup broadcasts are collected into
 * upgrades (single dialog_info extras) and lists (dialog_info_list extras). Each test first waits
 * for any pending pop_images work, enqueues GetPopImagesWorker again under that name so the new
 * pop is fetched, and waits again. After each test, the published popups and the APK are
 * withdrawn.
 */
package com.jalnevik.coincola.service

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.AppTestEnv
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.VersionUpgradeBean
import com.jalnevik.coincola.bean.pops.PopImageBean
import com.jalnevik.coincola.bean.pops.PopupDialogInfoBean
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.service.work.GetPopImagesWorker
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.coupons.CouponsContainerActivity
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Upgrade dialogs taken from the single dialog_info extra, one per broadcast that carries it.
     */
    private val upgrades = mutableListOf<PopupDialogInfoBean>()
    /**
     * Popup lists, one per broadcast; startChecks counts them to know when a run has finished.
     */
    private val lists = mutableListOf<List<PopupDialogInfoBean>>()

    @After
    fun withdrawPopupsAndRelease() {
        // Both pop ids used in this class and the APK are withdrawn, so no test sees what another
        // one published.
        listOf("wallet-news", "coupon-news").forEach { CoreEndpoints.withdrawPop("popups", it) }
        CoreEndpoints.withdrawApk()
    }

    /** Starts the service as the main screen does and waits for its popup list. */
    private fun startChecks() {
        MainActivityStartService.start(app)
        Robolectric.buildService(MainActivityStartService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // A run is over once one more list has arrived than before it began. If none comes within
        // ten seconds the method still returns, and the checks that follow fail.
        val expected = lists.size + 1
        val deadline = System.currentTimeMillis() + 10_000
        while (lists.size < expected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aPopupOnTheHomeTabOpensItsLinkOnATap() {
        CoreEndpoints.publishPop("popups", "coupon-news", "HOMEPAGE", 1, byteArrayOf(8), "cc://app.example/coupon")
        // The Application's own pop_images run is awaited first. With KEEP, a new request is
        // ignored while unfinished work of that name exists.
        AppTestEnv.awaitWork(app, "pop_images")
        WorkManager.getInstance(app).enqueueUniqueWork(
            "pop_images", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(GetPopImagesWorker::class.java)
        )
        AppTestEnv.awaitWork(app, "pop_images")
        waitFor { AppConfig.instance.isInitialized() }
        // Building MainActivity starts MainActivityStartService, and the recorded intent is used
        // to start it by hand.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(MainActivityStartService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The dialog is a fragment tagged PopupDialog; waiting for its view avoids clicking before
        // the view is created.
        waitFor { main.supportFragmentManager.findFragmentByTag("PopupDialog")?.view != null }
        // A tap on the image is expected to follow the coupon link to CouponsContainerActivity.
        main.supportFragmentManager.findFragmentByTag("PopupDialog")!!.requireView().findViewById<View>(R.id.iv_operation_image).performClick()
        assertEquals(CouponsContainerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun upgradeIsOfferedOnceInFourHoursTheNotificationCheckOnceADayThePopupEachStart() {
        CoreEndpoints.publishApk("9.9.9", 999, byteArrayOf(7, 7))
        CoreEndpoints.publishPop("popups", "wallet-news", "WALLET", 1, byteArrayOf(9))
        AppTestEnv.awaitWork(app, "pop_images")
        WorkManager.getInstance(app).enqueueUniqueWork(
            "pop_images", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(GetPopImagesWorker::class.java)
        )
        AppTestEnv.awaitWork(app, "pop_images")
        // With notifications disabled, the first run's list is expected to hold one item of type 3
        // and the second run's none.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        BroadcastUtils.register(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getParcelableExtra<PopupDialogInfoBean>("dialog_info")?.let { upgrades += it }
                intent.getParcelableArrayListExtra<PopupDialogInfoBean>("dialog_info_list")?.let { lists += it }
            }
        }, "broadcast_popup_dialog")

        // Two runs in a row: the upgrade is expected only on the first, and the wallet-news popup
        // on both.
        startChecks()
        startChecks()

        // single() checks that exactly one upgrade dialog was offered across the two runs.
        assertEquals("9.9.9", (upgrades.single().obj as VersionUpgradeBean).version)
        assertEquals(listOf(1, 0), lists.map { list -> list.count { it.type == 3 } })
        // wallet-news appears in every list, so the popup comes back on each start.
        assertTrue(lists.all { list -> list.any { (it.obj as? PopImageBean)?.id == "wallet-news" } })
    }
}
