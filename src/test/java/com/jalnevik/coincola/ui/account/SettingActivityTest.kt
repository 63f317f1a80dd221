package com.jalnevik.coincola.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.stub.server.SecurityEndpoints
import com.jalnevik.coincola.ui.account.login.vm.BiometricLoginViewModel
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.waitFor
import helper.ClockHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theSwitchAndTheWalletCurrencyReachTheServerAndSignOutEndsTheSession() {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp("acctSet1", "acctset1@example.com", "secret1")
        // Signs in straight through the session object with the server's id and nickname. The null
        // arguments leave the other profile fields empty.
        UserSession.getInstance().signIn(token, AccountEndpoints.id(token), "acctSet1", null, null, null, true)
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()

        // The switch keeps what the server answers, off then on again.
        val switch = settings.findViewById<CompoundButton>(R.id.switch_notification)
        // Each click flips the switch, and the first click is expected to turn it off. The wait
        // for each round needs both the server's flag and `ClockHelper`'s local flag to agree.
        for (on in listOf(false, true)) {
            switch.performClick()
            waitFor { AccountEndpoints.notification(token, "EXCHANGE_MARKET") == on && ClockHelper.isNotificationOn() == on }
        }

        settings.findViewById<View>(R.id.layout_currency).performClick()
        // The currency row opens a chooser for a result. Its "SceneType" extra tells the chooser
        // which setting it is choosing for.
        val chooser = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals("WALLET", chooser.getStringExtra("SceneType"))
        // Feeds back the result the chooser would return, so the screen's result handling runs
        // without launching the chooser.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
            Intent().putExtra(CurrencyChooseActivity.EXTRA_CURRENCY, CurrencyBean("EUR", "Euro")))
        assertEquals("EUR", settings.findViewById<TextView>(R.id.text_wallet_currency).text.toString())
        waitFor { runBlocking { RetrofitClient.instance.userApi.getCurrency("WALLET") }!!.data!!.currency == "EUR" }
        assertEquals("EUR", runBlocking { UserDataStore.readCurrency("WALLET") })

        var stored = false
        // Stores a chat for the first account. The callback sets the flag once the write finishes,
        // so the later null check is meaningful.
        ImCache.instance.saveConversation(Conversation().apply { id = "acctSet1-chat" }) { stored = true }
        waitFor { stored }

        // The account is verified and has a phone bound, which sign-out keeps for it.
        KycEndpoints.setLevel1(token, "SUCCESS")
        RetrofitClient.instance.loginRegisterApi.post2faSmsCode("65", "81234561", "BINDING_MOBILE").blockingGet()
        RetrofitClient.instance.securityApi.bindPhone("65", "81234561", mapOf("X-SMS-CODE" to SecurityEndpoints.lastCode(token, "SMS")!!), 0).blockingGet()

        settings.findViewById<View>(R.id.button_sign_out).performClick()
        // Both checks run right after the click, so the local sign-out is expected to happen
        // synchronously.
        assertFalse(UserSession.getInstance().isLoggedIn)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layout_account).visibility)
        // The server hears of it five seconds later.
        waitFor { !AccountEndpoints.hasToken(token) }
        // The next account sees none of the signed-out one's chats.
        val next = AccountEndpoints.signUp("acctSet2", "acctset2@example.com", "secret1")
        UserSession.getInstance().signIn(next, AccountEndpoints.id(next), "acctSet2", null, null, null, true)
        // The conversation id belongs to the first account, so a null here means its cache did not
        // carry over to the next account.
        assertNull(runBlocking { ImCache.instance.getConversation("acctSet1-chat") })
        // Signed in again with its password, the first account is still verified and its phone still bound.
        runBlocking { BiometricLoginViewModel(ImRepository()).login(null, null, "acctset1@example.com", "secret1", "EMAIL", listOf()).first() }
        assertEquals("VERIFIED", runBlocking { RetrofitClient.instance.apiService.getProfile() }.data!!.user.authentication.verification_stage)
        // `single` requires exactly one "SMS_CODE" entry in the security status list.
        assertEquals("ON", runBlocking { RetrofitClient.instance.apiService.getUserSecurityStatus() }.data!!.single { it.type == "SMS_CODE" }.status)
    }
}
