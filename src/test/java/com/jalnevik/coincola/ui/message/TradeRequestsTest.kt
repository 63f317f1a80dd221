/*
 * Exercises the order chat's trade moves through RetrofitClient.request against the endpoints that
 * BackendStandIn.start brings up. Before each test, bob signs up as buyer and sue as seller. Each
 * test seeds a trade at a given stage through OrderListEndpoints. It then checks either the stage
 * in the successful response or the code carried by an ApiResponseException. The acting user
 * changes only through signIn, so where signIn sits relative to the calls decides which user each
 * call is made as.
 */
package com.jalnevik.coincola.ui.message

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.ApiResponse
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.stub.server.OrderListEndpoints
import com.jalnevik.coincola.support.PasswordEncryptor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** The order chat's trade moves, sent as the order screen sends them (RetrofitClient.request). */
@RunWith(RobolectricTestRunner::class)
class TradeRequestsTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var buyer: String
    private lateinit var seller: String
    /**
     * Looked up from the signed-up token on each access, so it follows whatever buyer holds after
     * users() runs.
     */
    private val bobId get() = AccountEndpoints.id(buyer)
    private val sueId get() = AccountEndpoints.id(seller)

    @Before
    fun users() {
        // Starts the endpoints and clears trades left by an earlier test before the new users sign
        // up.
        BackendStandIn.start()
        OrderListEndpoints.clear()
        buyer = signUp("bob")
        seller = signUp("sue")
    }

    /**
     * commit() writes synchronously, so the next call already sees the new token.
     */
    private fun signIn(token: String) =
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()

    /** bob buys from sue. */
    private fun trade(stage: String) =
        OrderListEndpoints.addTrade(bobId, sueId, "BUY", "USDT", "100", "14.2", stage, System.currentTimeMillis())

    /**
     * Runs one request to completion on the test thread. The !! requires request to return a
     * Result, and refusal reads its failure side.
     */
    private fun <T> call(block: suspend ApiService.(ApiService) -> ApiResponse<T>) =
        runBlocking { RetrofitClient.instance.request(block)!! }

    /**
     * The cast fails the test on a success or any other exception type, instead of returning a
     * code.
     */
    private fun Result<*>.refusal() = (exceptionOrNull() as ApiResponseException).getResponseCode()

    @Test
    fun onlyTheBuyerMarksAPlacedOrderPaid() {
        // A fresh trade: bob buys 100 USDT from sue.
        val id = trade("PLACED_ORDER")
        signIn(seller)
        // sue is the seller, so marking the order paid is refused with 4003.
        assertEquals(4003, call { PaidTradeCoroutine.run(it, id) }.refusal())
        signIn(buyer)
        // The same order, marked paid by bob, moves to BUYER_PAID.
        assertEquals(Stage.BUYER_PAID, call { PaidTradeCoroutine.run(it, id) }.getOrThrow().stage)
        // A cancelled order cannot be paid.
        val cancelled = trade("CLOSED")
        // bob is still signed in, so this 4004 comes from the CLOSED stage, not from the user.
        assertEquals(4004, call { PaidTradeCoroutine.run(it, cancelled) }.refusal())
    }

    @Test
    fun theSellerReleasesWithThePaymentPassword() {
        val id = trade("BUYER_PAID")
        signIn(seller)
        val password = PasswordEncryptor.encrypt("246810".toCharArray())
        // The encrypted password is passed as both arguments.
        call { setPaymentPassword(password, password) }.getOrThrow()

        val wrong = call { ReleaseCoinCoroutine.run(it, id, "135790") }
        // A wrong password fails with a message rather than a coded refusal.
        assertEquals("Wrong payment password", wrong.exceptionOrNull()!!.message)
        assertEquals(Stage.SELLER_CONFIRMED, call { ReleaseCoinCoroutine.run(it, id, "246810") }.getOrThrow().stage)
        // Released once, it cannot be released again.
        assertEquals(4004, call { ReleaseCoinCoroutine.run(it, id, "246810") }.refusal())
    }

    @Test
    fun theSellerReleasesWithABiometricSignatureOverAFreshNonce() {
        val id = trade("BUYER_PAID")
        signIn(seller)
        val password = PasswordEncryptor.encrypt("246810".toCharArray())
        call { setPaymentPassword(password, password) }.getOrThrow()
        // A 256-bit EC key pair for the device. Its public half is sent as URL-safe Base64 without
        // padding.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val pub = Base64.getUrlEncoder().withoutPadding().encodeToString(key.public.encoded)
        runBlocking {
            val nonce = BiometricNonceFetcher.fetch("device-1").getOrThrow().nonce
            // Turning on biometrics signs the device id joined directly to a nonce fetched just
            // before.
            RetrofitClient.instance.loginRegisterKTApi.turnOnBiometrics(pub, "device-1", sign(key, "device-1$nonce"), "PAYMENT", password)
        }

        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val forged = runBlocking { BiometricNonceFetcher.fetch("device-1").getOrThrow().nonce }
        // A signature from another key over a valid nonce is refused with 1208.
        assertEquals(1208, call { ConfirmTradeFromBioRequest(id, "device-1", sign(other, "device-1$forged"))(it) }.refusal())

        // A new nonce is fetched for the real release rather than reusing an earlier one.
        val nonce = runBlocking { BiometricNonceFetcher.fetch("device-1").getOrThrow().nonce }
        val released = call { ConfirmTradeFromBioRequest(id, "device-1", sign(key, "device-1$nonce"))(it) }
        assertEquals(Stage.SELLER_CONFIRMED, released.getOrThrow().stage)
    }

    /**
     * SHA256withECDSA over the text's UTF-8 bytes (toByteArray's default), encoded like the public
     * key.
     */
    private fun sign(key: KeyPair, text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Signature.getInstance("SHA256withECDSA").run { initSign(key.private); update(text.toByteArray()); sign() })

    @Test
    fun onlyAClosedOrderRestarts() {
        signIn(buyer)
        val closed = trade("CLOSED")
        // Restarting a closed order puts it back at PLACED_ORDER. A trade still at BUYER_PAID is
        // refused with 4004.
        assertEquals(Stage.PLACED_ORDER, call { RestartTradeRequest(closed)(it) }.getOrThrow().stage)
        assertEquals(4004, call { RestartTradeRequest(trade("BUYER_PAID"))(it) }.refusal())
    }
}
