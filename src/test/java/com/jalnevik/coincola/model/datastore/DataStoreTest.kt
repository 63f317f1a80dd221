/*
 * Checks the stores in model.datastore. Payment providers and countries are cached per key and
 * come back equal to what was saved. UserDataStore keeps settings and one-time flags separate for
 * each signed-in user. signIn only writes user_id into the user_session shared preferences, which
 * UserDataStore is expected to read when choosing whose data to use.
 */
package com.jalnevik.coincola.model.datastore

import android.content.Context
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.lib.utils.Utils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    /**
     * A getter, so each use asks RuntimeEnvironment for the current application instead of keeping
     * one from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Utils.init(context)
    }

    private fun signIn(userId: String) {
        // commit writes synchronously, unlike apply, so the next UserDataStore call already sees
        // the new id.
        context.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit()
    }

    @Test
    fun cachedListsComeBackWhole() = runBlocking {
        val providers = listOf(PaymentProvider("ALIPAY", "Alipay", null, "ONLINE", true))
        PaymentDataStore.savePaymentProviders("OTC_GENERAL", "en", providers)
        assertEquals(providers, PaymentDataStore.getPaymentProviders("OTC_GENERAL", "en"))
        // Another language is a separate key; reading providers for it gives an empty list, not
        // null.
        assertEquals(emptyList<PaymentProvider>(), PaymentDataStore.getPaymentProviders("OTC_GENERAL", "zh"))

        // The group name set after loading is kept, so cached countries come back grouped.
        val countries = listOf(CountryContainer("CN", "China", true, "86", null, "C"))
        CountryCacheStore.saveCountries("KYC_NATIONALITY_en", countries)
        assertEquals(countries, CountryCacheStore.getCountries("KYC_NATIONALITY_en"))
        // Countries behave differently: an unknown key gives null rather than an empty list.
        assertNull(CountryCacheStore.getCountries("KYC_NATIONALITY_zh"))
    }

    @Test
    fun userSettingsAndOneTimeFlagsArePerUser() = runBlocking {
        signIn("u1")
        assertTrue(UserDataStore.isFirstPublish())
        // isFirstPublish is true once per user and false on every later read.
        assertFalse(UserDataStore.isFirstPublish())
        UserDataStore.saveCurrency("WALLET", "CNY")

        signIn("u2")
        assertTrue(UserDataStore.isFirstPublish())
        // u2 starts fresh: its flag is still true, and no wallet currency has been saved for it.
        assertNull(UserDataStore.readCurrency("WALLET"))

        signIn("u1")
        // Back on u1, the currency saved before the switch is still there.
        assertEquals("CNY", UserDataStore.readCurrency("WALLET"))
    }
}
