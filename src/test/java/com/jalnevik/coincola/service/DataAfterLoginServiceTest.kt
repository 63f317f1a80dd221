/*
 * Starts DataAfterLoginService as the app does and checks two effects in CoreEndpoints. The stored
 * language hk must reach the backend as zh-HK. The backend's wallet fiat currency TWD must be
 * saved in UserDataStore and announced once on broadcast_wallet_currency_change in the
 * CurrencyCode extra. The test polls for both effects for up to ten seconds, idling the main
 * looper on each pass.
 */
package com.jalnevik.coincola.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.stub.server.CoreEndpoints
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.BroadcastUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataAfterLoginServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun signInSetsTheLanguageAndBringsTheWalletCurrency() {
        LocaleUtils.saveLanguage(app, "hk")
        CoreEndpoints.setFiatCurrency("WALLET", "TWD")
        val currencies = mutableListOf<String?>()
        // The receiver collects every CurrencyCode broadcast, so an extra or repeated broadcast
        // shows up in the final check.
        BroadcastUtils.register(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                currencies += intent.getStringExtra("CurrencyCode")
            }
        }, "broadcast_wallet_currency_change")

        DataAfterLoginService.startService(app)
        // Under Robolectric, startService only records the intent, so the service is built from
        // that intent and started by hand.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(DataAfterLoginService::class.java, started).create().startCommand(0, 1)
        // readCurrency is a suspend call, so runBlocking wraps it for use in the loop condition.
        val saved = { runBlocking { UserDataStore.readCurrency("WALLET") } }
        val deadline = System.currentTimeMillis() + 10_000
        // The loop waits for both the broadcast and the saved value, since either may arrive
        // first.
        while ((currencies.isEmpty() || saved() != "TWD") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals("TWD", saved())
        assertEquals(listOf("TWD"), currencies)
        assertEquals("zh-HK", CoreEndpoints.language())
    }
}
