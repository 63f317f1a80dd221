/*
 * Checks what the Application does on start and when the network comes up, reading the results
 * through the work it queues under unique names and the static holders it fills. awaitWork runs
 * the main looper until all work of a name has finished, so each assertion sees the state after
 * the worker ran.
 */
package com.jalnevik.coincola

import android.net.ConnectivityManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.presenter.LogHelper
import com.jalnevik.coincola.stub.server.CoreEndpoints
import device.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ColaApplicationTest {

    private val app = ApplicationProvider.getApplicationContext<ColaApplication>()

    @Test
    fun startBuildsTheGraphOpensTheLogAndLoadsConfigAndModules() {
        assertSame(app, ColaApplication.getApplication())
        assertNotNull(app.androidInjector())
        assertNotNull(LogHelper.xlog)
        // single() also fails unless exactly one work item was queued under config.
        assertEquals(WorkInfo.State.SUCCEEDED, AppTestEnv.awaitWork(app, "config").single().state)
        assertTrue(AppConfig.instance.isInitialized())
        // The hybrid_modules name may hold more than one work item; only the one whose tag ends
        // with InstallModuleWorker is checked.
        val install = AppTestEnv.awaitWork(app, "hybrid_modules").single { info ->
            info.tags.any { it.endsWith("InstallModuleWorker") }
        }
        assertEquals(WorkInfo.State.SUCCEEDED, install.state)
    }

    @Test
    fun networkComingUpFindsTheCountryOfTheAddress() {
        CoreEndpoints.setIpCountry("127.0.0.1", "HK")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Calling onAvailable on every registered callback stands in for a network coming up.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

        AppTestEnv.awaitWork(app, "ip_location")

        val location = ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
            .get(LocationViewModel::class.java)
        assertEquals("HK", location.countryCode.value)
        assertEquals("852", DeviceUtils.getLocation()!!.country_phone_code)
    }
}
